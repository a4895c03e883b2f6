/*
 * Holds the cached composable lambdas for the Christmas tree screen. Each property wraps one
 * singleton lambda class through composableLambdaInstance, with a fixed group key and tracking set
 * to false. Because this is a Kotlin object, all nineteen wrappers are built once, on first
 * access, and every caller reuses the same instances. Each key passed here equals the key its
 * class passes to traceEventStart; for example, lambda_14 and $6 both use -928580846.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas of ChristmasTreeMain, each registered under its group key.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ChristmasTreeMainKt` {
    /**
     * Property numbers do not follow class suffixes. lambda_1 wraps $1, and lambda_2 to lambda_9
     * wrap $12 to $19. lambda_10 to lambda_13 wrap $2 to $5. lambda_14 to lambda_17 wrap $6 to $9.
     * lambda_18 and lambda_19 wrap $10 and $11.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(330529540, false, `ComposableSingletons$ChristmasTreeMainKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-537388567, false, `ComposableSingletons$ChristmasTreeMainKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1852016292, false, `ComposableSingletons$ChristmasTreeMainKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(213249555, false, `ComposableSingletons$ChristmasTreeMainKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(576064724, false, `ComposableSingletons$ChristmasTreeMainKt$15`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(938879893, false, `ComposableSingletons$ChristmasTreeMainKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(164007626, false, `ComposableSingletons$ChristmasTreeMainKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2129298284, false, `ComposableSingletons$ChristmasTreeMainKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(182625379, false, `ComposableSingletons$ChristmasTreeMainKt$19`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1724974276, false, `ComposableSingletons$ChristmasTreeMainKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(672349502, false, `ComposableSingletons$ChristmasTreeMainKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-76289896, false, `ComposableSingletons$ChristmasTreeMainKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1643824779, false, `ComposableSingletons$ChristmasTreeMainKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Wraps the energy-to-improve hint text. Changing this key without changing the key in $6
     * would make the trace label and the group key disagree.
     */
    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-928580846, false, `ComposableSingletons$ChristmasTreeMainKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Wraps the shared-tree switching hint from $7 under key 647057033.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(647057033, false, `ComposableSingletons$ChristmasTreeMainKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Wraps the personal-tree switching hint from $8 under key -307355830.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-307355830, false, `ComposableSingletons$ChristmasTreeMainKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Wraps the server-tree hint from $9. The key 563919297 must stay equal to the one $9 traces.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(563919297, false, `ComposableSingletons$ChristmasTreeMainKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(411248878, false, `ComposableSingletons$ChristmasTreeMainKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1897967640, false, `ComposableSingletons$ChristmasTreeMainKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
}
