/*
 * Cancels the export coroutine stored in slot 0, doing nothing if it is null.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import kotlinx.coroutines.Job

fun cancelExportJob(jobHolder: Array<Job?>) {
    jobHolder[0]?.cancel()
}
