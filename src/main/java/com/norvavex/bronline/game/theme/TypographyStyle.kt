/*
 * Builds Compose TextStyles for the game screens from a few font families. Every public function
 * picks a family, a weight and an italic flag, and hands them to the private style builder
 * together with a size and a black shadow. Fixed styles choose their size by screen width through
 * phoneOrTablet, while the CustomSp styles read theirs from a dimension resource through customSp.
 * The functions are composable because both size helpers read the configuration or resources
 * during composition.
 */
package com.norvavex.bronline.game.theme

import androidx.annotation.DimenRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.norvavex.bronline.R

/**
 * A smallest width of 600 dp or more counts as a tablet; 599 dp is still a phone.
 */
private const val TABLET_MIN_WIDTH_DP = 600

/**
 * The game screens' text styles. "NspOrMssp" is N sp on a phone and the scalable size _Mssp on a
 * tablet; "CustomSp" takes the size from a dimension ([minimumSizeRes], the least size a
 * shrinking text may take, leaves the style's size as it is). The families fall back to the fonts the app ships.
 */
object TypographyStyle {

    /**
     * Only the bold and extra bold files are declared. Compose matches any other weight asked of
     * this family to one of these two fonts.
     */
    private val montserrat = FontFamily(
        Font(R.font.montserrat_bold, FontWeight.Bold),
        Font(R.font.montserrat_extra_bold, FontWeight.ExtraBold),
    )
    /**
     * Holds only the bold file, the one weight mullerBoldCustomSp asks for.
     */
    private val muller = FontFamily(Font(R.font.muller_bold, FontWeight.Bold))

    /**
     * smallestScreenWidthDp does not change with rotation, so a device keeps its sizes in both
     * orientations. On a tablet the dimension's dp value is taken as the number of sp, so a 14 dp
     * dimension gives 14.sp.
     */
    @Composable
    private fun phoneOrTablet(phoneSp: Int, @DimenRes tabletSsp: Int): TextUnit =
        if (LocalConfiguration.current.smallestScreenWidthDp < TABLET_MIN_WIDTH_DP) phoneSp.sp
        else dimensionResource(tabletSsp).value.sp

    /**
     * Always takes the dimension's dp value as sp, on any screen; for example, a 16 dp dimension
     * gives 16.sp.
     */
    @Composable
    private fun customSp(@DimenRes size: Int): TextUnit = dimensionResource(size).value.sp

    /**
     * Every style takes the shadow it is given. Decoration stays unset and line height unspecified
     * unless a CustomSp style passes them.
     */
    private fun style(
        family: FontFamily, weight: FontWeight, italic: Boolean, size: TextUnit, color: Color, align: TextAlign,
        shadow: Shadow, decoration: TextDecoration? = null, lineHeight: TextUnit = TextUnit.Unspecified,
    ) = TextStyle(
        fontFamily = family, fontWeight = weight, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontSize = size, color = color, textAlign = align, shadow = shadow, textDecoration = decoration, lineHeight = lineHeight,
    )

    /**
     * Bold, 12 sp on a phone or _9ssp on a tablet. textColor and dropShadow default to color and
     * offset, and win when both are given: color Red with textColor Blue gives blue text.
     */
    @Composable
    fun montserratBold12spOr9ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(12, R.dimen._9ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 14 sp or _11ssp. The shadow is always black; only its offset and blur can be set, and
     * blur 0 with a zero offset leaves it right under the glyphs.
     */
    @Composable
    fun montserratBold14spOr11ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(14, R.dimen._11ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 15 sp or _12ssp, the same tablet size as montserratMedium15spOr12ssp and
     * montserratSemiBold16spOr12ssp.
     */
    @Composable
    fun montserratBold15spOr12ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(15, R.dimen._12ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 16 sp or _13ssp. On a tablet it matches montserratBold17spOr13ssp, which differs only
     * on phones.
     */
    @Composable
    fun montserratBold16spOr13ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(16, R.dimen._13ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 17 sp on a phone; a tablet of 600 dp or more gets _13ssp, the tablet size of the 16 sp
     * style.
     */
    @Composable
    fun montserratBold17spOr13ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(17, R.dimen._13ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 20 sp or _15ssp, the tablet size that montserratExtraBoldItalic20spOr15ssp uses too.
     */
    @Composable
    fun montserratBold20spOr15ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(20, R.dimen._15ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 24 sp or _18ssp. Alignment defaults to Start, so right-to-left text begins at the
     * right edge.
     */
    @Composable
    fun montserratBold24spOr18ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(24, R.dimen._18ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 48 sp or _42ssp, the largest fixed size here. On a phone it is 48.sp whatever the
     * dimension holds.
     */
    @Composable
    fun montserratBold48spOr42ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(48, R.dimen._42ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 8 sp or _6ssp. The sp unit still follows the user's font scale, so 8 sp at a scale of
     * 1.5 draws like 12 sp.
     */
    @Composable
    fun montserratBold8spOr6ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(8, R.dimen._6ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Bold, 9 sp or _7ssp: the size of montserratMedium9spOr7ssp at a heavier weight.
     */
    @Composable
    fun montserratBold9spOr7ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Bold, false, phoneOrTablet(9, R.dimen._7ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Extra bold, 10 sp or _8ssp. Extra bold is the one weight besides bold that the family has a
     * file for.
     */
    @Composable
    fun montserratExtraBold10spOr8ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.ExtraBold, false, phoneOrTablet(10, R.dimen._8ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Extra bold, 14 sp or _11ssp: the size of montserratBold14spOr11ssp with the heavier file.
     */
    @Composable
    fun montserratExtraBold14spOr11ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.ExtraBold, false, phoneOrTablet(14, R.dimen._11ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Extra bold italic, 14 sp or _11ssp. The family has no italic file, so Compose slants the
     * glyphs itself.
     */
    @Composable
    fun montserratExtraBoldItalic14spOr11ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.ExtraBold, true, phoneOrTablet(14, R.dimen._11ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Extra bold italic, 18 sp or _14ssp, slanted by Compose in the same way.
     */
    @Composable
    fun montserratExtraBoldItalic18spOr14ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.ExtraBold, true, phoneOrTablet(18, R.dimen._14ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Extra bold italic, 20 sp or _15ssp.
     */
    @Composable
    fun montserratExtraBoldItalic20spOr15ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.ExtraBold, true, phoneOrTablet(20, R.dimen._15ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Medium, 12 sp or _9ssp. The family has no medium file, so the text is drawn with one of its
     * bold fonts.
     */
    @Composable
    fun montserratMedium12spOr9ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Medium, false, phoneOrTablet(12, R.dimen._9ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Medium, 15 sp or _12ssp, drawn with a bold file as above.
     */
    @Composable
    fun montserratMedium15spOr12ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Medium, false, phoneOrTablet(15, R.dimen._12ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Medium, 7 sp or _5ssp; together with montserratRegular7spOr5ssp this is the smallest fixed
     * size here.
     */
    @Composable
    fun montserratMedium7spOr5ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Medium, false, phoneOrTablet(7, R.dimen._5ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Medium, 9 sp or _7ssp.
     */
    @Composable
    fun montserratMedium9spOr7ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Medium, false, phoneOrTablet(9, R.dimen._7ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Regular weight, 7 sp or _5ssp. With no regular file, it too is drawn from a bold font of the
     * family.
     */
    @Composable
    fun montserratRegular7spOr5ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.Normal, false, phoneOrTablet(7, R.dimen._5ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Semi bold, 10 sp or _8ssp. The semi bold weight is also matched to one of the two bold
     * files.
     */
    @Composable
    fun montserratSemiBold10spOr8ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.SemiBold, false, phoneOrTablet(10, R.dimen._8ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Semi bold, 12 sp or _9ssp.
     */
    @Composable
    fun montserratSemiBold12spOr9ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.SemiBold, false, phoneOrTablet(12, R.dimen._9ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Semi bold, 16 sp on a phone but _12ssp on a tablet, the tablet size of the 15 sp styles.
     */
    @Composable
    fun montserratSemiBold16spOr12ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.SemiBold, false, phoneOrTablet(16, R.dimen._12ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * Semi bold, 8 sp or _6ssp.
     */
    @Composable
    fun montserratSemiBold8spOr6ssp(color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, offset: Offset = Offset.Zero, blurRadius: Float = 0f, textColor: Color = color, dropShadow: Offset = offset) =
        style(montserrat, FontWeight.SemiBold, false, phoneOrTablet(8, R.dimen._6ssp), textColor, textAlign, Shadow(Color.Black, dropShadow, blurRadius))

    /**
     * In the CustomSp styles the size comes from fontSize, which defaults to size, so size _16ssp
     * with fontSize _20ssp gives _20ssp. alignText wins over textAlign in the same way. This one
     * is black weight and italic, in the default family.
     */
    @Composable
    fun artegraSansExBlackItalicCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Black, true, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Bold and upright in the default family. The shadow's colour, offset and radius are all open
     * here, unlike in the fixed styles.
     */
    @Composable
    fun artegraSansExBoldCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Bold, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Extra bold and upright in the default family. With no arguments it is white, _12ssp and
     * aligned to the start.
     */
    @Composable
    fun artegraSansExExtraBoldCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.ExtraBold, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Medium and upright in the default family. An unspecified lineHeight lets the font's own line
     * height apply.
     */
    @Composable
    fun artegraSansExMediumCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Medium, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Normal weight in the default family: the same style that downcomeCustomSp and
     * jollyLodgerCyrillicCustomSp produce for the same arguments.
     */
    @Composable
    fun artegraSansExtendedRegularCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Normal, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Built exactly like artegraSansExtendedRegularCustomSp.
     */
    @Composable
    fun downcomeCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Normal, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Also built exactly like artegraSansExtendedRegularCustomSp.
     */
    @Composable
    fun jollyLodgerCyrillicCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(FontFamily.Default, FontWeight.Normal, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Bold montserrat at a dimension size; the bold file matches this weight exactly.
     */
    @Composable
    fun montserratBoldCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(montserrat, FontWeight.Bold, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Medium montserrat at a dimension size, drawn with a bold file because the family has no
     * medium one.
     */
    @Composable
    fun montserratMediumCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(montserrat, FontWeight.Medium, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Regular montserrat at a dimension size, also drawn with a bold file.
     */
    @Composable
    fun montserratRegularCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(montserrat, FontWeight.Normal, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Semi bold montserrat at a dimension size, matched to one of the bold files.
     */
    @Composable
    fun montserratSemiBoldCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(montserrat, FontWeight.SemiBold, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)

    /**
     * Bold muller at a dimension size, the only style that uses the muller family.
     */
    @Composable
    fun mullerBoldCustomSp(@DimenRes size: Int = R.dimen._12ssp, color: Color = Color.White, textAlign: TextAlign = TextAlign.Start, minimumSizeRes: Int? = null, textDecoration: TextDecoration? = null, shadowColor: Color = Color.Black, shadowOffset: Offset = Offset.Zero, shadowRadius: Float = 0f, lineHeight: TextUnit = TextUnit.Unspecified, @DimenRes fontSize: Int = size, alignText: TextAlign = textAlign) =
        style(muller, FontWeight.Bold, false, customSp(fontSize), color, alignText, Shadow(shadowColor, shadowOffset, shadowRadius), textDecoration, lineHeight)
}
