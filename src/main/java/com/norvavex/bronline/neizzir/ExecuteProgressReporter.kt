/*
 * Forwards progress updates for one category and request to KolsonCustomBridge.publish, always
 * marked as executing.
 */
package com.norvavex.bronline.neizzir

internal class ExecuteProgressReporter(
    private val category: String,
    private val request: Long
) : (String, Int, Int) -> Unit {
    override fun invoke(status: String, done: Int, total: Int) {
        KolsonCustomBridge.publish(
            category, request, status,
            executing = true, done = done, total = total
        )
    }
}
