/*
 * Holds one shared composable lambda that fills a pager page with a fixed info panel. The lambda
 * is created once under a fixed integer key, so every reference reuses the same instance. When
 * invoked, it builds two Russian texts, converts each with htmlTextToAnnotatedString, and hands
 * them to PanelInfoContent together with null and 1.0f.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.ui.panelinfo.PanelInfoContent

internal object `ComposableSingletons$HorizontalPagerBlockKt` {
    /**
     * The page index is received but never read, so every page shows identical content.
     */
    val `lambda$_341014809`: @Composable (Int) -> Unit = composableLambdaInstance(
        -341014809,
        false
    ) @Composable { page: Int ->
        PanelInfoContent(
            null,
            ("Каждый час по карте разбрасываются подарки, которые можно собрать.\n\n" +
                    "Только это не так просто, ведь все любят подарки.\n\n" +
                    "Как только Вы увидите что подарки были разбросаны по карте, сразу отправляйтесь на поиски и найдите их первым как можно больше. "
                    ).htmlTextToAnnotatedString(),
            1.0f,
            ("Собирать и открывать подарки, которые появляются\n" +
                    "по всей карте раз в час.\n" +
                    "- Играть в снежки c другими игроками\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Ближайшее место игры\n" +
                    "в снежки)\n" +
                    "- Выигрывать в мини-играх\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Мини игры) Проходить сюжетный квест\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Пройти квест)\n" +
                    "- Выполнять ежедневные задания у Cиняка\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Синяк | Ежедневные задания)\n" +
                    "- Собирать и открывать подарки, которые появляются\n" +
                    "по всей карте раз в час.\n" +
                    "- Играть в снежки c другими игроками\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Ближайшее место игры\n" +
                    "в снежки)\n" +
                    "- Выигрывать в мини-играх\n" +
                    "(Меню - Навигатор - Новый Год 2024 - Мини игры)"
                    ).htmlTextToAnnotatedString()
        )
    } as @Composable (Int) -> Unit
}
