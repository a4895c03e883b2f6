/*
 * Thin wrappers over Firebase Crashlytics: breadcrumb logs, optionally prefixed as "tag: message",
 * and non-fatal exception reports.
 */
package com.norvavex.bronline.game.core.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun crashlyticsLog(message: String, tag: String? = null) =
    FirebaseCrashlytics.getInstance().log(if (tag == null) message else "$tag: $message")

fun crashlyticsRecordNewException(message: String) =
    FirebaseCrashlytics.getInstance().recordException(Exception(message))

fun crashlyticsException(throwable: Throwable) = FirebaseCrashlytics.getInstance().recordException(throwable)
