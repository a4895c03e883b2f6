/*
 * Shows the hint about switching to a personal Christmas tree, as centred text, from one shared
 * INSTANCE. The generic invoke converts its two arguments and forwards them to the typed
 * composable invoke. When the changed flags and the composer allow it, that invoke skips to the
 * end of its group. Otherwise it emits a styled Text between optional trace start and end calls.
 */
package com.norvavex.bronline.game.ui.christmastree;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.style.TextAlign;

import com.norvavex.bronline.game.theme.TypographyStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.Nullable;

public final class ComposableSingletons$ChristmasTreeMainKt$8 extends Lambda implements Function2 {
    /**
     * lambda_16 wraps this instance under key -307355830, and the same number appears in this
     * body's traceEventStart call.
     */
    public static final ComposableSingletons$ChristmasTreeMainKt$8 INSTANCE = new ComposableSingletons$ChristmasTreeMainKt$8();

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((Composer) composerArg, ((Number) changedArg).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(@Nullable Composer composer, int changed) {
        // Skips only when both conditions hold. For example, changed 2 with getSkipping false
        // still draws the text, because the composer is not in skipping mode.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-307355830, changed, -1,
                        "com.norvavex.bronline.game.ui.christmastree.ComposableSingletons$ChristmasTreeMainKt.lambda-16.<anonymous> (ChristmasTreeMain.kt:1015)");
            }
            // Loads the personal-tree hint through stringResource and hands it to Text with
            // Modifier.Companion. The style comes from TypographyStyle with centred alignment.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(com.norvavex.bronline.R.string.christmas_tree_hint_switching_to_a_personal_tree,
                    composer, 6), Modifier.Companion, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 2, 0,
                    null,
                    TypographyStyle.INSTANCE.montserratMedium9spOr7ssp_67j0QOw(0L,
                    TextAlign.Companion.getCenter_e0LSkKk(), 0L, 0.0F, composer, 24576, 13), composer, 48, 3072, 57340);
            // Ends the trace section that the matching check above opened.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ChristmasTreeMainKt$8() {
        super(2);
    }
}
