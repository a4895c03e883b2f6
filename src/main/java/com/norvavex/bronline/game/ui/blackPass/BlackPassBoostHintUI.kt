/*
 * Shows a Black Pass boost hint as a full-screen dimmed overlay over a centered card that holds a
 * title with the days left, a close icon, a picture beside a body text, and a boost button sitting
 * across the card's bottom edge. The stateful entry point reads the season timer from
 * BlackPassMainViewModel and turns the exit and boost clicks into flag writes on
 * DonateMainViewModel. The stateless content composable takes only callbacks and a day count, so
 * the two previews can render it with fixed data. Placement is done with ConstraintLayout
 * references and a vertical guideline at half width that splits the picture column from the text
 * column.
 */
package com.norvavex.bronline.game.ui.blackPass

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.resources.StringResourceCompose
import com.norvavex.bronline.game.core.extension.dpToPx
import com.norvavex.bronline.game.core.extension.pxToDp
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassMainViewModel
import com.norvavex.bronline.game.gui.donate.viewModel.DonateMainViewModel
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient
import com.norvavex.bronline.game.ui.widget.other.FakeDialog
import com.norvavex.bronline.game.ui.widget.other.GradientSphere

@Composable
fun BlackPassBoostHintUI(
    blackPassMainViewModel: BlackPassMainViewModel,
    donateMainViewModel: DonateMainViewModel
) {
    // collectAsState subscribes to the seasonTimes flow, so this composable recomposes whenever
    // the timer emits; only its days field is passed down.
    val timerTime = blackPassMainViewModel.seasonTimes.collectAsState().value

    // Exit clears showBoostLevelsHintBPView, while boost only sets showLastChanceBPBoostView and
    // leaves the hint flag as it is.
    BlackPassBoostHintContent(
        onExitClick = {
            donateMainViewModel.showBoostLevelsHintBPView = false
        },
        onBoostClick = {
            donateMainViewModel.showLastChanceBPBoostView = true
        },
        daysLeft = timerTime.days
    )
}

@Composable
@Preview(
    apiLevel = 33,
    device = "spec:id=reference_phone,shape=Normal,width=640,height=360,unit=dp,dpi=420"
)
/**
 * Landscape phone preview at 640x360 dp, using the default no-op callbacks and a fixed value of 14
 * days.
 */
fun PreviewFullScreenFakeDialog() {
    BlackPassBoostHintContent(
        daysLeft = 14
    )
}

@Composable
@Preview(
    apiLevel = 28,
    device = "spec:id=reference_tablet,shape=Normal,width=2000,height=1200,unit=dp,dpi=420"
)
/**
 * Tablet-sized preview at 2000x1200 dp, with the same fixed 14 days, for checking how the
 * sdp-based sizes scale.
 */
fun PreviewTable() {
    BlackPassBoostHintContent(
        daysLeft = 14
    )
}

/**
 * The modifier parameter is applied only to the GradientSphere inside the backdrop, not to the
 * root ConstraintLayout.
 */
@Composable
fun BlackPassBoostHintContent(
    modifier: Modifier = Modifier,
    onExitClick: () -> Unit = {},
    onBoostClick: () -> Unit = {},
    daysLeft: Int
) {
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    val screenWidth = configuration.screenWidthDp.dp
    // For a screen that is W px wide, xCenter is -W and xForRadiusShadow is -W + W/2 = -W/2, which
    // shifts the sphere left by half the screen width.
    val xCenter = 0 - screenWidth.dpToPx()
    val xForRadiusShadow = xCenter + screenWidth.dpToPx() / 2

    // The border width and card corner radius are shared by the card's background and border
    // shapes so that their outlines match.
    val borderWidth = 0.5f.dp
    val cornerRadius = 20.dp
    // Used only to clip the center picture.
    val pictureCornerRadius = 10.dp
    // Создаем ConstraintLayout как корень
    ConstraintLayout {

        // Destructures six references from createRefs; each one is bound by exactly one
        // constrainAs below and linked to by the others.
        val (
            dialogBackdrop,
            contentBox,
            titleBox,
            buttonBoost,
            centerImage,
            bodyText
        ) = createRefs()

        // Создаем вертикальный guideline в центре экрана
        val screenCenter = createGuidelineFromStart(0.5f)

        // 3. Затемняющий фон диалога
        FakeDialog(
            color = colorResource(id = R.color.color_E60C0D11),
            modifier = Modifier.constrainAs(dialogBackdrop) {
                // Pinning all four edges to the parent makes the backdrop span the whole layout;
                // it is declared first, so it is drawn beneath the card.
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            }
        ) {
            Box (
                contentAlignment = Alignment.Center,
            ) {
                // The sphere is offset down by one full screen height, and the x offset is
                // converted back from px to dp after truncation to Int; tapping it calls
                // onExitClick.
                GradientSphere(
                    radiusOfGradientCircle = 2500f,
                    modifier = modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxSize()
                        .offset(x = xForRadiusShadow.toInt().pxToDp(), y = screenHeight)
                        .clickable(
                            onClick = {
                                onExitClick.invoke()
                            }
                        )
                )
            }
        }

        // 2. Фон диалога в центре
        Box(
            modifier = Modifier
                .fillMaxWidth(0.75f)
                .fillMaxHeight(0.7f)
                .background(
                    colorResource(id = R.color.dark_bg_smi_dialog_43),
                    shape = RoundedCornerShape(cornerRadius)
                )
                .border(
                    border = BorderStroke(borderWidth, Color.White),
                    shape = RoundedCornerShape(cornerRadius)
                )
                .constrainAs(contentBox) {
                    // Linking all four sides centers the card, while its size comes from the 75%
                    // width and 70% height fractions applied earlier in the chain.
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
        )

        // 4. Заголовок
        Box(
            modifier = Modifier
                .constrainAs(titleBox) {
                    // fillToConstraints stretches the title row across the card's width, so the
                    // close icon's TopEnd alignment lands at the card's right edge.
                    top.linkTo(contentBox.top)
                    start.linkTo(contentBox.start)
                    end.linkTo(contentBox.end)
                    width = Dimension.fillToConstraints
                }
                .padding(top = dimensionResource(id = R.dimen._15sdp))
        ) {
            // The title string is formatted with daysLeft, so it changes as the season timer
            // recomposes the screen.
            Text(
                modifier = Modifier
                    .paddingFromBaseline(top = dimensionResource(id = R.dimen._15sdp))
                    .align(Alignment.Center),
                text = StringResourceCompose.bpBoostHintTitle(daysLeft = daysLeft),
                style = TypographyStyle.montserratBold16spOr13ssp(),
            )

            // The close icon is inset 10sdp from the end and calls the same onExitClick as the
            // backdrop sphere.
            ClickAnimateBlock(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = dimensionResource(id = R.dimen._10sdp)),
                onClick = onExitClick
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_close),
                    contentDescription = null
                )
            }
        }


        // 5. Центр
        Image(
            painter = painterResource(id = R.drawable.ic_bp_boost_hint),
            contentDescription = null,
            modifier = Modifier
                .constrainAs(centerImage) {
                    // Vertically the picture sits between the title bottom and the button top;
                    // horizontally it runs from the card start to the half-width guideline.
                    top.linkTo(titleBox.bottom)
                    bottom.linkTo(buttonBoost.top)
                    start.linkTo(contentBox.start)
                    end.linkTo(screenCenter)
                    // Dimension.percent is measured against the parent ConstraintLayout, not the
                    // card, so the picture is 35% of the whole layout in each direction.
                    width = Dimension.percent(0.35f)
                    height = Dimension.percent(0.35f)
                }
                .clip(RoundedCornerShape(pictureCornerRadius)),
            contentScale = ContentScale.FillBounds,
        )

        // Builds the Muller Bold family from a font resource for the body text only.
        val myFont = FontFamily(Font(R.font.muller_bold))
        // The body text is linked to the picture's top and bottom so it centers on it vertically;
        // its font size reuses the numeric dp value of _12ssp as sp, so a resolved 14dp becomes
        // 14.sp.
        Text(
            modifier = Modifier.constrainAs(bodyText) {
                // The text fills the right column, from the guideline to the card end, at the same
                // 35% size as the picture, which keeps the two columns symmetric.
                start.linkTo(screenCenter)
                end.linkTo(contentBox.end)
                bottom.linkTo(centerImage.bottom)
                top.linkTo(centerImage.top)
                width = Dimension.percent(0.35f)
                height = Dimension.percent(0.35f)
            },
            style = TextStyle(
                color = Color.White,
                fontSize = dimensionResource(id = R.dimen._12ssp).value.sp,
                fontFamily = myFont,
            ),
            text = StringResourceCompose.bpBoostHintText(),
        )

        // 6. Кнопка
        MainButtonGradient(
            modifier = Modifier
                .width(dimensionResource(id = R.dimen._215sdp))
                .height(dimensionResource(id = R.dimen._49sdp))
                .constrainAs(buttonBoost) {
                    // Linking both top and bottom to the card's bottom centers the button on that
                    // edge, so half of its 49sdp height hangs below the card.
                    top.linkTo(contentBox.bottom)
                    bottom.linkTo(contentBox.bottom)
                    start.linkTo(contentBox.start)
                    end.linkTo(contentBox.end)
                },
            style = TypographyStyle.montserratBold24spOr18ssp(offset = Offset(0f, 0f), blurRadius = 0f),
            text = stringResource(id = R.string.black_pass_boost_text_button).uppercase(),
            onClick = onBoostClick
        )
    }
}
