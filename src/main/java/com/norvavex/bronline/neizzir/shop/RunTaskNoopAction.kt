/*
 * Callback that does nothing when invoked.
 */
package com.norvavex.bronline.neizzir.shop

private object RunTaskNoopAction : () -> Unit {
    override fun invoke() = Unit
}
