package com.norvavex.bronline.neizzir.activities.main.game

private fun interface InstallerMandatoryCheck : (ByteArray) -> Boolean {
    class init : InstallerMandatoryCheck {
        override fun invoke(bytes: ByteArray): Boolean = true
    }
}
