/*
 * Shows the hint about switching to a shared Christmas tree, as centred text, from one shared
 * INSTANCE. The untyped invoke casts the composer and unboxes the changed flags before calling the
 * typed invoke. The typed invoke skips its group when nothing forces a redraw. Otherwise it opens
 * an optional trace section, emits a Text styled by TypographyStyle, and closes the section.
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

public final class ComposableSingletons$ChristmasTreeMainKt$7 extends Lambda implements Function2 {
    /**
     * lambda_15 wraps this instance under key 647057033, the key this body also passes to
     * traceEventStart.
     */
    public static final ComposableSingletons$ChristmasTreeMainKt$7 INSTANCE = new ComposableSingletons$ChristmasTreeMainKt$7();

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((Composer) composerArg, ((Number) changedArg).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(@Nullable Composer composer, int changed) {
        // With changed 2 and a skipping composer the group is skipped. With changed 6, 6 & 0xb = 2
        // as well, so it is skipped too. With changed 1 the result is 1 and the text is emitted.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(647057033, changed, -1,
                        "com.norvavex.bronline.game.ui.christmastree.ComposableSingletons$ChristmasTreeMainKt.lambda-15.<anonymous> (ChristmasTreeMain.kt:998)");
            }
            // Passes Modifier.Companion explicitly, with the flag values 48 and 57340 that go with
            // it. The style is the centred TypographyStyle one shared by all four hint texts.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(com.norvavex.bronline.R.string.christmas_tree_hint_switching_to_a_shared_tree,
                    composer, 6), Modifier.Companion, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 2, 0,
                    null,
                    TypographyStyle.INSTANCE.montserratMedium9spOr7ssp_67j0QOw(0L,
                    TextAlign.Companion.getCenter_e0LSkKk(), 0L, 0.0F, composer, 24576, 13), composer, 48, 3072, 57340);
            // Closes the trace section, under the same check as the opening call.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ChristmasTreeMainKt$7() {
        super(2);
    }
}
