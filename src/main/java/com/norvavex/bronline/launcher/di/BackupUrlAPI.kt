package com.norvavex.bronline.launcher.di

import javax.inject.Qualifier

/** Marks the catalogue [com.norvavex.bronline.launcher.network.Api] of the backup server. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class BackupUrlAPI
