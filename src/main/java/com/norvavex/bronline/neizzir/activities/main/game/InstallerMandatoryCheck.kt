/*
 * A byte-array check that accepts every input and returns true whatever the content.
 */
package com.norvavex.bronline.neizzir.activities.main.game

internal fun interface InstallerMandatoryCheck : (ByteArray) -> Boolean {
    class init : InstallerMandatoryCheck {
        override fun invoke(bytes: ByteArray): Boolean = true
    }
}
