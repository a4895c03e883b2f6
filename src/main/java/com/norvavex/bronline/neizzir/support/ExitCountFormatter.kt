/*
 * Formats a map entry as "key × value", for example ("exit", 3) gives "exit × 3".
 */
package com.norvavex.bronline.neizzir.support

internal object ExitCountFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Int>) = "${entry.key} × ${entry.value}"
}
