package com.norvavex.bronline.game.gui.providers

import javax.inject.Qualifier

/** Marks the coroutine dispatcher for I/O work. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoDispatcher
