/*
 * Adapts setDesignInfoProvider to a semantics lambda: when invoked on a receiver, it registers the
 * given Measurer as that node's design-info provider.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

class DesignInfoSemantics(
    private val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.setDesignInfoProvider(measurer)
    }
}
