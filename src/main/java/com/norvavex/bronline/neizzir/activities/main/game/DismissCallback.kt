/*
 * Adapts a plain lambda into a DismissCallback, and invoking it simply runs that lambda.
 */
package com.norvavex.bronline.neizzir.activities.main.game

internal fun interface DismissCallback : () -> Unit {
    class init(private val onDismiss: () -> Unit) : DismissCallback {
        override fun invoke() {
            onDismiss.invoke()
        }
    }
}
