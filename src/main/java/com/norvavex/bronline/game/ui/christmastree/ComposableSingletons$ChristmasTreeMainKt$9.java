/*
 * Shows the hint describing the server Christmas tree, as centred text, from one shared INSTANCE.
 * The two-argument generic invoke unboxes the changed flags and forwards them with the composer to
 * the typed invoke. The typed invoke skips its group when allowed. Otherwise it loads the string
 * resource and emits a Text styled by TypographyStyle, traced only while a trace is running.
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

public final class ComposableSingletons$ChristmasTreeMainKt$9 extends Lambda implements Function2 {
    /**
     * lambda_17 wraps this instance under key 563919297, which matches the key given to
     * traceEventStart below.
     */
    public static final ComposableSingletons$ChristmasTreeMainKt$9 INSTANCE = new ComposableSingletons$ChristmasTreeMainKt$9();

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((Composer) composerArg, ((Number) changedArg).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(@Nullable Composer composer, int changed) {
        // For example, changed 10 gives 10 & 0xb = 10, not 2, so the text is emitted even while
        // the composer is skipping.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(563919297, changed, -1,
                        "com.norvavex.bronline.game.ui.christmastree.ComposableSingletons$ChristmasTreeMainKt.lambda-17.<anonymous> (ChristmasTreeMain.kt:1031)");
            }
            // Uses the server-tree string and otherwise the same arguments as the shared-tree and
            // personal-tree hints, including Modifier.Companion and centred alignment.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(com.norvavex.bronline.R.string.christmas_tree_hint_server_christmas_tree,
                    composer, 6), Modifier.Companion, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 2, 0,
                    null,
                    TypographyStyle.INSTANCE.montserratMedium9spOr7ssp_67j0QOw(0L,
                    TextAlign.Companion.getCenter_e0LSkKk(), 0L, 0.0F, composer, 24576, 13), composer, 48, 3072, 57340);
            // Closes the optional trace section, guarded the same way as its start.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ChristmasTreeMainKt$9() {
        super(2);
    }
}
