package com.norvavex.bronline.game.ui.calendar

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

/**
 * Semantics block that registers the provided measurer as the layout's design info provider.
 */
internal class CalendarPrizeItemDesignInfo(
    private val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    
    /**
     * Exposes the measurer through semantics so that ConstraintLayout design tooling can read the
     * resolved layout.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.setDesignInfoProvider(measurer)
    }
}
