/*
 * Shows a full-screen dimmed overlay that lists the prizes for each tree level in a horizontally
 * scrolling row, under a centered title, with a close control in the top-left corner.
 * ChristmasTreeLevelPrizesUi wraps the content in FakeDialog. ChristmasTreeLevelPrizesContent does
 * the layout: it scrolls the row once toward the current level and highlights the level that
 * follows it. One energy value, the energy left for the next level, is handed to every item, and a
 * tap on the close control goes back to the caller through onCloseClick. A preview renders the
 * content with sample levels.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.christmastree.model.GiftPrizeModel
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.other.FakeDialog

/**
 * Pivot fractions of zero on both axes put the click animation's transform origin at the top-left
 * corner of the back control, the same corner it is aligned to in the Box.
 */
private const val BTN_BACK_PIVOT_FRACTION_X = 0f
private const val BTN_BACK_PIVOT_FRACTION_Y = 0f
@Composable
fun ChristmasTreeLevelPrizesUi(
    modifier: Modifier = Modifier,
    currentLevel: Int,
    energyLeftForNextLevel: Int,
    levelPrizes: List<GiftPrizeModel> = emptyList(),
    onCloseClick: () -> Unit
) {
    // The caller's modifier goes to the inner content, not to FakeDialog, so it sizes and
    // decorates the layout that sits inside the black80 backdrop.
    FakeDialog(
        containerColor = colorResource(R.color.black80),
        content = {
            ChristmasTreeLevelPrizesContent(
                modifier = modifier,
                currentLevel = currentLevel,
                energyLeftForNextLevel = energyLeftForNextLevel,
                levelPrizes = levelPrizes,
                onCloseClick = onCloseClick
            )
        }
    )
}

@Composable
fun ChristmasTreeLevelPrizesContent(
    modifier: Modifier = Modifier,
    currentLevel: Int,
    energyLeftForNextLevel: Int,
    levelPrizes: List<GiftPrizeModel> = emptyList(),
    onCloseClick: () -> Unit
) {
    // Created here so that the one-time scroll effect below and the LazyRow share the same scroll
    // position.
    val listState = rememberLazyListState()

    // Scroll to the current level once, on first composition
    LaunchedEffect(Unit) {
        // Item indexes are zero-based and levels start at 1, so level L sits at index L - 1 when
        // the list is ordered by level with no gaps; currentLevel 2 scrolls to index 1, and a tree
        // of level 0 stays at the first item. Keyed on Unit, this runs only once, and a later
        // change of currentLevel does not scroll again.
        listState.animateScrollToItem((currentLevel - 1).coerceAtLeast(0))
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Aligned to the top-left of the Box independently of the column, and its visible content
        // comes from ChristmasTreeLevelPrizesUiComposables.lambda1.
        ClickAnimateBlock(
            modifier = Modifier.align(Alignment.TopStart),
            transformOrigin = TransformOrigin(BTN_BACK_PIVOT_FRACTION_X, BTN_BACK_PIVOT_FRACTION_Y),
            onClick = onCloseClick,
            content = {
                ChristmasTreeLevelPrizesUiComposables.lambda1()
            }
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // The title spans the full width with centered text and has resource-based padding
            // above and below, while the column centers the title and row vertically as a group.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = dimensionResource(id = R.dimen._20sdp),
                        bottom = dimensionResource(id = R.dimen._30sdp)
                    ),
                text = stringResource(id = R.string.christmas_tree_prizes_title),
                textAlign = TextAlign.Center,
                style = TypographyStyle.montserratBold48spOr42ssp()
            )
            LazyRow(
                modifier = Modifier,
                state = listState,
            ) {
                // The active item is the level just after currentLevel. With currentLevel 2, only
                // the item whose level is 3 is active, and if no item has that level, none is
                // highlighted.
                items(levelPrizes) { item ->
                    val isLevelActive = item.level == currentLevel + 1
                    // Every item gets the same energyLeftForNextLevel as
                    // currentEnergyLeftForLevel, while maxEnergyToReceive, progress and the
                    // received flag come from each item's own model.
                    ChristmasTreeLevelPrizesItem(
                        level = item.level,
                        isActive = isLevelActive,
                        ifReceived = item.ifReceived,
                        maxEnergyToReceive = item.energy,
                        currentEnergyLeftForLevel = energyLeftForNextLevel,
                        progress = item.progress,
                        prize = item.prizeName
                    )
                }
            }
        }
    }
}

/**
 * Renders on a landscape reference phone of 844 by 390 dp at 420 dpi.
 */
@Preview(
    apiLevel = 33,
    device = "spec:id=reference_phone,shape=Normal,width=844,height=390,unit=dp,dpi=420"
)
@Composable
fun PreviewChristmasTreeLevelPrizesUi() {
    // With currentLevel 2, the preview scrolls to index 1 and highlights level 3 of five sample
    // levels. Levels 1 and 2 are received with full progress, and the prize names range from one
    // word to a long phrase.
    ChristmasTreeLevelPrizesContent(
        modifier = Modifier.background(Color.Gray),
        currentLevel = 2,
        energyLeftForNextLevel = 100,
        levelPrizes = listOf(
            GiftPrizeModel(level = 1, ifReceived = true, energy = 0, progress = 1f, prizeName = "pam param pam pam"),
            GiftPrizeModel(level = 2, ifReceived = true, energy = 0, progress = 1f, prizeName = "pam param pam pam"),
            GiftPrizeModel(level = 3, ifReceived = false, energy = 1000, progress = 0.2f, prizeName = "pam param pam pam pam param pam pam pam param pam pam pam param pam pam"),
            GiftPrizeModel(level = 4, ifReceived = false, energy = 20000, progress = 0f, prizeName = "pam"),
            GiftPrizeModel(level = 5, ifReceived = false, energy = 30000, progress = 0f, prizeName = "pam param pam pam pam param pam pam"),
        ),
        onCloseClick = {  }
    )
}
