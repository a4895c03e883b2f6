/*
 * Shows the Christmas tree hint about energy needed to improve, as centred text. It is a
 * composable with no parameters, and one shared INSTANCE of it exists. The generic invoke unboxes
 * the composer and the changed flags, then passes them to the typed invoke. The typed invoke
 * either skips its group or emits a Text whose style comes from TypographyStyle, with optional
 * trace events around it.
 */
package com.norvavex.bronline.game.ui.christmastree;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.style.TextAlign;

import com.norvavex.bronline.game.theme.TypographyStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.Nullable;

public final class ComposableSingletons$ChristmasTreeMainKt$6 extends Lambda implements Function2 {
    /**
     * lambda_14 in ComposableSingletons$ChristmasTreeMainKt wraps this instance under group key
     * -928580846, the same key this body passes to traceEventStart.
     */
    public static final ComposableSingletons$ChristmasTreeMainKt$6 INSTANCE = new ComposableSingletons$ChristmasTreeMainKt$6();

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((Composer) composerArg, ((Number) changedArg).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(@Nullable Composer composer, int changed) {
        // For example, changed 2 gives 2 & 0xb = 2, so nothing is emitted if the composer is
        // skipping; changed 3 gives 3, so the text is drawn.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-928580846, changed, -1,
                        "com.norvavex.bronline.game.ui.christmastree.ComposableSingletons$ChristmasTreeMainKt.lambda-14.<anonymous> (ChristmasTreeMain.kt:983)");
            }
            // Passes null in the modifier slot where the sibling hints pass Modifier.Companion,
            // and its trailing flag values differ to match.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(com.norvavex.bronline.R.string.christmas_tree_hint_energy_to_improve,
                    composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 2, 0, null,
                    TypographyStyle.INSTANCE.montserratMedium9spOr7ssp_67j0QOw(0L,
                    TextAlign.Companion.getCenter_e0LSkKk(), 0L, 0.0F, composer, 24576, 13), composer, 0, 3072, 57342);
            // Ends the trace section opened above, only while tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ChristmasTreeMainKt$6() {
        super(2);
    }
}
