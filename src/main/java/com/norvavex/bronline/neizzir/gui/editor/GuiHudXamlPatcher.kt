/*
 * Translates between HUD XAML markup and an editable GuiHudPatch in both directions, working on a
 * DOM tree built by the JDK XML parser. readPatch finds each known element by its x:Name or Name
 * attribute, turns alignment, grid cell and margin into absolute coordinates, and takes
 * GuiHudDefaults values wherever an attribute is missing or unreadable. applyPatch normalizes the
 * patch, rewrites positions, sizes, visibility bindings, shapes and colors in place, then
 * serializes the tree back to text. Both directions mostly look up nodes with findByXName and take
 * the last match for a repeated name, so reading and writing pick the same node. Key names in
 * colorOverrides are shared between the readers and the writers, so renaming one side changes how
 * values round-trip.
 */
package com.norvavex.bronline.neizzir.gui.editor

import java.io.ByteArrayInputStream
import java.io.StringWriter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Holds no mutable state. Each public call parses its own Document, so calls share only the fixed
 * spec table and do not affect one another.
 */
object GuiHudXamlPatcher {
    /**
     * Builds one entry per spec, then appends six entries that dedicated readers produce under
     * their own rules. Every value read from the markup replaces the matching field of the default
     * entry through copy, so the id and any unread fields come from GuiHudDefaults. A missing
     * element yields its default entry unchanged.
     */
    fun readPatch(xaml: String): GuiHudPatch {
        val doc = parse(xaml)
        val elements = specs.map { spec ->
            val fallback = GuiHudDefaults.element(spec.id)
            // If several nodes share the name, the last one in document order is read.
            // applyElementPatch edits that same node.
            val element = findByXName(doc, spec.xamlName).lastOrNull()
            if (element == null) {
                fallback
            } else {
                // Width and Height must parse as floats. Values such as Auto or a binding give
                // null and fall back to the defaults.
                val width = element.readFloat("Width") ?: fallback.width
                val height = element.readFloat("Height") ?: fallback.height
                val scale = element.readScale() ?: fallback.scale
                // Position uses the already resolved size, so Right or Bottom alignment uses the
                // fallback size when the element sets no explicit size.
                val position = element.readPosition(width, height, fallback)
                // visible is false only for the literal value Collapsed; a binding or any other
                // value counts as visible. In the color merge, keys read from the document
                // overwrite default keys of the same name, and default keys the document lacks are
                // kept.
                fallback.copy(
                    x = position.first,
                    y = position.second,
                    width = width,
                    height = height,
                    scale = scale,
                    visible = element.getAttribute("Visibility") != "Collapsed",
                    colorOverrides = fallback.colorOverrides + doc.readColors(spec.id)
                )
            }
        } + listOf(
            doc.readRadarBarElement("HpProgress", "HpProgress"),
            doc.readRadarBarElement("ArmorProgress", "ArmorProgress"),
            doc.readRadarIconElement("HpIcon", "HpIcon"),
            doc.readRadarIconElement("ArmorIcon", "ArmorIcon"),
            doc.readMoneyBlockElement(),
            doc.readDailyCaseElement()
        )
        // The result passes through the same GuiHudDefaults.normalize call that applyPatch makes
        // on its input.
        return GuiHudDefaults.normalize(
            GuiHudPatch(
                radarShape = doc.readRadarShape(),
                radarBarsShape = doc.readRadarBarsShape(),
                elements = elements
            )
        )
    }

    /**
     * Generic element patches run first. The radar clip, the bars, the icons, the money block and
     * the daily case follow; each moves its node under Content and overwrites its placement. When
     * the patch has no entry for one of these ids, each step uses GuiHudDefaults.element for that
     * id. Elements absent from the markup are skipped silently; the only new top-level nodes
     * created are missing bar frames.
     */
    fun applyPatch(xaml: String, patch: GuiHudPatch): String {
        val doc = parse(xaml)
        val normalized = GuiHudDefaults.normalize(patch)
        // These six ids are skipped here because the dedicated steps below write them. Ids with no
        // spec are ignored by applyElementPatch.
        normalized.elements.forEach { elementPatch ->
            when (elementPatch.id) {
                "HpProgress", "ArmorProgress", "HpIcon", "ArmorIcon", "MoneyBlock", "DailyCase" -> Unit
                else -> doc.applyElementPatch(elementPatch)
            }
        }
        // The clip geometry and MapBorder are sized from the Radar entry's width and height in the
        // normalized patch, not from the edited node.
        doc.applyRadarShape(normalized)
        doc.applyRadarBarsShape(normalized)
        // The two icon calls differ only in id, name and the visibility binding that is restored
        // when the icon is shown.
        doc.applyRadarIcon(
            normalized,
            elementId = "HpIcon",
            xName = "HpIcon",
            visibleBinding = "{Binding HealthVisible, Converter={StaticResource VisibilityConverter}}"
        )
        doc.applyRadarIcon(
            normalized,
            elementId = "ArmorIcon",
            xName = "ArmorIcon",
            visibleBinding = "{Binding ArmorVisible, Converter={StaticResource VisibilityConverter}}"
        )
        doc.applyMoneyBlock(normalized)
        doc.applyDailyCase(normalized)
        return serialize(doc)
    }

    /**
     * Describes one generically handled element. id is the patch key and xamlName the name looked
     * up in the markup. forceFullSpan resets the grid cell to 0,0 with a 3x3 span. canMove false
     * would leave the placement attributes untouched; every spec below keeps the default true.
     */
    private data class ElementSpec(
        val id: String,
        val xamlName: String,
        val forceFullSpan: Boolean,
        val canMove: Boolean = true
    )

    /**
     * Square map area inside the radar element: the left and top offsets, the side length and the
     * corner radius, all in the radar's own coordinates.
     */
    private data class MapMetrics(val left: Float, val top: Float, val size: Float, val radius: Float)

    /**
     * Weapon is the only spec without forceFullSpan. applyElementPatch moves it under Content
     * instead.
     */
    private val specs = listOf(
        ElementSpec("Radar", "Radar", forceFullSpan = true),
        ElementSpec("Chat", "Chat", forceFullSpan = true),
        ElementSpec("OldSpeedometer", "OldSpeedometer", forceFullSpan = true),
        ElementSpec("CrossHair", "CrossHair", forceFullSpan = true),
        ElementSpec("Weapon", "Weapon", forceFullSpan = false)
    )

    /**
     * Used by applyElementPatch; ids not in specs have no entry and are skipped.
     */
    private val specById = specs.associateBy { it.id }

    private fun Document.applyElementPatch(patch: GuiHudElementPatch) {
        val spec = specById[patch.id] ?: return
        val element = findByXName(this, spec.xamlName).lastOrNull() ?: return
        // Weapon is moved under the Content element, or under the document root when no Content
        // exists, and its DataContext is set to the Radar binding. This makes it a root overlay
        // like the other elements placed by absolute margin.
        if (patch.id == "Weapon") {
            val root = findByXName(this, "Content").firstOrNull() ?: documentElement
            moveElement(element, root)
            element.setAttribute("DataContext", "{Binding Radar}")
        }
        // Showing only removes a Collapsed value, so any other Visibility value, such as a
        // binding, stays in place. Hiding overwrites whatever was there.
        if (patch.visible) {
            if (element.getAttribute("Visibility") == "Collapsed") element.removeAttribute("Visibility")
        } else element.setAttribute("Visibility", "Collapsed")

        // Placement becomes top-left alignment plus a left,top margin, which is the form
        // readPosition reads back through its else branches. Example: x=12.5 and y=40 give Margin
        // 12.5,40,0,0.
        if (spec.canMove) {
            element.setAttribute("HorizontalAlignment", "Left")
            element.setAttribute("VerticalAlignment", "Top")
            element.setAttribute("Margin", "${patch.x.fmt()},${patch.y.fmt()},0,0")
            element.setAttribute("Width", patch.width.fmt())
            element.setAttribute("Height", patch.height.fmt())
            // Column 0 and Row 0 map to an origin offset of 0 in readPosition, so on the next read
            // the margin alone gives back x and y.
            if (spec.forceFullSpan) {
                element.setAttribute("Grid.Column", "0")
                element.setAttribute("Grid.Row", "0")
                element.setAttribute("Grid.ColumnSpan", "3")
                element.setAttribute("Grid.RowSpan", "3")
            }
        }

        // Runs after Width and Height are written. The inner content is sized from the smaller of
        // the two sides.
        if (patch.id == "Weapon") element.resizeWeaponContent(patch)
        // OldSpeedometer gets a LayoutTransform at any scale, including 1. Other elements get one
        // only when their scale differs from 1.
        if (patch.scale != 1f || patch.id == "OldSpeedometer") element.upsertScaleTransform(patch.scale)
        // For Weapon this call does nothing, because resizeWeaponContent has already written its
        // colors.
        element.applyColorOverrides(patch.id, patch.colorOverrides)
    }

    // Converts grid placement and margin into absolute coordinates on a 1920x1080 canvas.
    private fun Element.readPosition(
        width: Float,
        height: Float,
        patch: GuiHudElementPatch
    ): Pair<Float, Float> {
        // Without a parsable Margin the fallback position is kept unchanged. That covers a blank
        // value, a binding, or a value count other than 1, 2 or 4.
        val margin = parseThickness(getAttribute("Margin")) ?: return patch.x to patch.y
        // Grid.Column and Grid.Row choose a fixed origin offset. A missing or non-numeric index
        // counts as 0, and indexes other than 1 and 2 also give 0.
        val col = when (getAttribute("Grid.Column").toIntOrNull() ?: 0) {
            2 -> 1440f
            1 -> 340f
            else -> 0f
        }
        val row = when (getAttribute("Grid.Row").toIntOrNull() ?: 0) {
            2 -> 760f
            1 -> 320f
            else -> 0f
        }
        // Right is measured from the canvas right edge: width 300 with a right margin of 20 gives
        // DESIGN_WIDTH - 20 - 300. Center adds half the margin difference to the centered
        // position. Left, Stretch or a missing value use the column origin plus the left margin,
        // so column 2 with a left margin of 10 gives 1450. Right and Center ignore the column.
        val x = when (getAttribute("HorizontalAlignment")) {
            "Right" -> GuiHudDefaults.DESIGN_WIDTH - margin.right - width
            "Center" -> (GuiHudDefaults.DESIGN_WIDTH - width) / 2f + (margin.left - margin.right) / 2f
            else -> col + margin.left
        }
        // The same rules apply vertically. Example: a Top element in row 1 with a top margin of 30
        // gives y = 350.
        val y = when (getAttribute("VerticalAlignment")) {
            "Bottom" -> GuiHudDefaults.DESIGN_HEIGHT - margin.bottom - height
            "Center" -> (GuiHudDefaults.DESIGN_HEIGHT - height) / 2f + (margin.top - margin.bottom) / 2f
            else -> row + margin.top
        }
        return x to y
    }

    /**
     * Collects color and style strings under the keys that applyColorOverrides and the weapon and
     * bar writers read back. Ids without a branch return an empty map.
     */
    private fun Document.readColors(id: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        when (id) {
            "Weapon" -> {
                val weapon = findByXName(this, "Weapon").lastOrNull()
                val background = weapon.weaponBackgroundElement()
                if (background != null) {
                    val backgroundColor = background.readWeaponBackground()
                    // Ellipse and unknown tags read as round. Rectangle and Border read as rounded
                    // when a positive radius is found, otherwise as square. These are the values
                    // applyWeaponBackground checks.
                    val shape = when (background.tagName) {
                        "Ellipse" -> "round"
                        "Rectangle", "Border" -> if ((background.readWeaponRadius() ?: 0f) > 0f) "rounded" else "square"
                        else -> "round"
                    }
                    out["shape"] = shape
                    // background and backgroundVisible are written only when a color is found. A
                    // transparent color, either Transparent or an 8-digit hex with alpha 00,
                    // stores backgroundVisible 0 but keeps the color text.
                    if (backgroundColor.isNotBlank()) {
                        out["backgroundVisible"] = if (backgroundColor.isTransparentColor()) "0" else "1"
                        out["background"] = backgroundColor
                    }
                    background.readWeaponBorder().ifNotBlank { out["border"] = it }
                    background.readWeaponBorderWidth()?.let { out["borderWidth"] = it.fmt() }
                    background.readWeaponRadius()?.let { out["radius"] = it.fmt() }
                }
            }
            "Radar" -> {
                // A bar's color is taken from Stroke first and from Fill second, so both curved
                // Ellipse bars and straight Rectangle bars are read.
                findByXName(this, "HpProgress").lastOrNull()?.let { element ->
                    (element.getAttribute("Stroke").ifBlank { null }
                        ?: element.getAttribute("Fill").ifBlank { null })?.let { out["hp"] = it }
                }
                findByXName(this, "ArmorProgress").lastOrNull()?.let { element ->
                    (element.getAttribute("Stroke").ifBlank { null }
                        ?: element.getAttribute("Fill").ifBlank { null })?.let { out["armor"] = it }
                }
                findByXName(this, "MapBorder").lastOrNull()?.getAttribute("Stroke")?.ifBlank { null }?.let { out["border"] = it }
            }
            "MoneyBlock" -> findByXName(this, "MoneyValue").lastOrNull()?.getAttribute("Foreground")?.ifBlank { null }?.let { out["money"] = it }
            "OldSpeedometer" -> findDescendantByXName(findByXName(this, "OldSpeedometer").lastOrNull(), "SpeedProgressFill")?.getAttribute("Stroke")?.ifBlank { null }?.let { out["speed"] = it }
        }
        return out
    }

    /**
     * Searches the whole subtree for the names WeaponBackground, WeaponBg and WeaponBorder, in
     * that order. Failing those, it takes the first direct child that is a Rectangle, Ellipse or
     * Border. applyWeaponBackground renames the node it writes to WeaponBackground, so the next
     * lookup finds it first. A null receiver or no match gives null, and both callers then skip
     * the background.
     */
    private fun Element?.weaponBackgroundElement(): Element? {
        if (this == null) return null
        return findDescendantByXName(this, "WeaponBackground")
            ?: findDescendantByXName(this, "WeaponBg")
            ?: findDescendantByXName(this, "WeaponBorder")
            ?: directChildren().firstOrNull { child -> child.tagName == "Rectangle" || child.tagName == "Ellipse" || child.tagName == "Border" }
    }

    /**
     * Blank, the name Transparent in any case, and 8-digit #AARRGGBB values with alpha 00 count as
     * transparent. 6-digit colors and other names never do. Example: #00262837 is transparent and
     * #80262837 is not.
     */
    private fun String.isTransparentColor(): Boolean {
        val value = trim()
        if (value.isBlank() || value.equals("Transparent", ignoreCase = true)) return true
        val hex = value.removePrefix("#")
        return hex.length == 8 && hex.substring(0, 2).equals("00", ignoreCase = true)
    }

    /**
     * A Border keeps its color in Background and a shape keeps it in Fill. A direct attribute wins
     * over a property element such as Ellipse.Fill that wraps a brush.
     */
    private fun Element.readWeaponBackground(): String {
        val direct = if (tagName == "Border") getAttribute("Background") else getAttribute("Fill")
        if (direct.isNotBlank()) return direct
        return if (tagName == "Border") readBrushColor("Border.Background") else readBrushColor("${tagName}.Fill")
    }

    private fun Element.readWeaponBorder(): String {
        val direct = if (tagName == "Border") getAttribute("BorderBrush") else getAttribute("Stroke")
        if (direct.isNotBlank()) return direct
        return if (tagName == "Border") readBrushColor("Border.BorderBrush") else readBrushColor("${tagName}.Stroke")
    }

    /**
     * For a Border the widest of the four BorderThickness sides is reported; for example, 1,2,1,2
     * gives 2.
     */
    private fun Element.readWeaponBorderWidth(): Float? {
        return if (tagName == "Border") {
            parseThickness(getAttribute("BorderThickness"))?.let { maxOf(it.left, it.top, it.right, it.bottom) }
        } else {
            readFloat("StrokeThickness")
        }
    }

    /**
     * A Rectangle uses RadiusX, or RadiusY when RadiusX is missing. A Border's CornerRadius may be
     * a single number or a comma list, and the first entry is taken from a list, so 8,8,0,0 gives
     * 8. An Ellipse has no radius.
     */
    private fun Element.readWeaponRadius(): Float? {
        return when (tagName) {
            "Rectangle" -> (readFloat("RadiusX") ?: readFloat("RadiusY"))
            "Border" -> {
                val raw = getAttribute("CornerRadius")
                (raw.toFloatOrNull() ?: raw.split(',').firstOrNull()?.trim()?.toFloatOrNull())
            }
            "Ellipse" -> null
            else -> null
        }
    }

    /**
     * Returns the Color of the first child brush inside the named property element, or its Color1
     * when Color is empty. It returns an empty string when the property, the brush or both
     * attributes are missing, and callers treat that as no color.
     */
    private fun Element.readBrushColor(propertyTag: String): String {
        val property = directChildren().firstOrNull { it.tagName == propertyTag } ?: return ""
        val brush = property.directChildren().firstOrNull() ?: return ""
        return brush.getAttribute("Color").ifBlank { brush.getAttribute("Color1").ifBlank { "" } }
    }

    /**
     * The target is looked up across the whole owner document, not below the receiver, which only
     * supplies ownerDocument. A null or blank value leaves the target untouched. Any property
     * element for the same attribute, such as Ellipse.Stroke, is removed so it cannot compete with
     * the new attribute.
     */
    private fun Element.setColorOverride(xName: String, attr: String, value: String?) {
        if (value.isNullOrBlank()) return
        val element = findByXName(ownerDocument, xName).lastOrNull() ?: return
        element.setAttribute(attr, value.normalizeColor())
        element.removePropertyChild("${element.tagName}.$attr")
    }

    /**
     * Each bar color goes to Fill or Stroke according to the bar's current tag. This runs inside
     * the generic element loop, before applyRadarBarsShape may swap the tag and write the color
     * again.
     */
    private fun Element.applyColorOverrides(id: String, colors: Map<String, String>) {
        when (id) {
            "Weapon" -> Unit
            "Radar" -> {
                setColorOverride("HpProgress", ownerDocument.radarBarColorAttr("HpProgress"), colors["hp"])
                setColorOverride("ArmorProgress", ownerDocument.radarBarColorAttr("ArmorProgress"), colors["armor"])
                setColorOverride("MapBorder", "Stroke", colors["border"])
            }
            "MoneyBlock" -> setColorOverride("MoneyValue", "Foreground", colors["money"])
            "OldSpeedometer" -> {
                // Each step returns quietly when the speedometer, its fill or a non-blank speed
                // color is missing.
                val speedometer = findByXName(ownerDocument, "OldSpeedometer").lastOrNull() ?: return
                val fill = findDescendantByXName(speedometer, "SpeedProgressFill") ?: return
                val color = colors["speed"]?.takeIf { it.isNotBlank() } ?: return
                fill.setAttribute("Stroke", color.normalizeColor())
                fill.removePropertyChild("${fill.tagName}.Stroke")
            }
        }
    }

    /**
     * Geometry is read from the matching <name>Frame rectangle when one exists, because
     * upsertBarFrame writes the outer box there. Otherwise it is read from the bar itself, and the
     * width can fall back further to a value recovered from the width binding.
     */
    private fun Document.readRadarBarElement(id: String, xName: String): GuiHudElementPatch {
        val fallback = GuiHudDefaults.element(id)
        val element = findByXName(this, xName).lastOrNull() ?: return fallback
        val frame = findByXName(this, xName.barFrameName()).lastOrNull()
        // Reverses appendWidthBinding, which stores fillWidth divided by the factor. Example: an
        // HpProgress fill of 140 is stored as 1000, and 1000 * 0.14 gives back 140.
        val boundWidth = element.readBoundWidth()?.editorWidthFromBoundWidth(id)
        val width = frame?.readFloat("Width") ?: element.readFloat("Width") ?: boundWidth ?: fallback.width
        val height = frame?.readFloat("Height") ?: element.readFloat("Height") ?: fallback.height
        val position = (frame ?: element).readPosition(width, height, fallback)
        // Fill is tried before Stroke here, the reverse order of the Radar branch in readColors.
        val color = element.getAttribute("Fill").ifBlank { element.getAttribute("Stroke").ifBlank { null } }
        // Frame style keys use the names that upsertBarFrame and replaceRadarProgress read back:
        // background, border, borderWidth and radius. The bar's own color is stored under hp or
        // armor, chosen by id.
        val colors = buildMap<String, String> {
            if (frame != null) {
                frame.getAttribute("Fill").ifNotBlank { put("background", it) }
                frame.getAttribute("Stroke").ifNotBlank { put("border", it) }
                frame.readFloat("StrokeThickness")?.fmt()?.let { put("borderWidth", it) }
                frame.readFloat("RadiusX")?.fmt()?.let { put("radius", it) }
            }
            if (color != null) put(if (id == "HpProgress") "hp" else "armor", color)
        }
        return fallback.copy(
            x = position.first,
            y = position.second,
            width = width,
            height = height,
            visible = element.getAttribute("Visibility") != "Collapsed",
            colorOverrides = fallback.colorOverrides + colors
        )
    }

    /**
     * Only an icon already placed directly under Content carries an editor position. An icon
     * nested elsewhere keeps the default geometry and reports only its visibility.
     */
    private fun Document.readRadarIconElement(id: String, xName: String): GuiHudElementPatch {
        val fallback = GuiHudDefaults.element(id)
        val element = findByXName(this, xName).lastOrNull() ?: return fallback
        if (!element.isRootOverlay()) {
            return fallback.copy(visible = element.getAttribute("Visibility") != "Collapsed")
        }
        val width = element.readFloat("Width") ?: fallback.width
        val height = element.readFloat("Height") ?: fallback.height
        val position = element.readPosition(width, height, fallback)
        return fallback.copy(
            x = position.first,
            y = position.second,
            width = width,
            height = height,
            visible = element.getAttribute("Visibility") != "Collapsed"
        )
    }

    /**
     * Size is always read from the markup, but position only when the block is a direct child of
     * Content. backgroundVisible is computed from the markup on every read and overrides any
     * default value.
     */
    private fun Document.readMoneyBlockElement(): GuiHudElementPatch {
        val fallback = GuiHudDefaults.element("MoneyBlock")
        val element = findByXName(this, "MoneyBlock").lastOrNull() ?: return fallback
        val width = element.readFloat("Width") ?: fallback.width
        val height = element.readFloat("Height") ?: fallback.height
        val position = if (element.isRootOverlay()) element.readPosition(width, height, fallback) else fallback.x to fallback.y
        return fallback.copy(
            x = position.first,
            y = position.second,
            width = width,
            height = height,
            visible = element.getAttribute("Visibility") != "Collapsed",
            colorOverrides = fallback.colorOverrides +
                mapOf("backgroundVisible" to if (element.isMoneyBackgroundTransparent()) "0" else "1") +
                readColors("MoneyBlock")
        )
    }

    /**
     * A Background attribute decides on its own. Without one, the block counts as transparent only
     * when no Border.Background property element exists, so a block with no background at all
     * reads as hidden.
     */
    private fun Element.isMoneyBackgroundTransparent(): Boolean {
        val direct = getAttribute("Background")
        if (direct.isNotBlank()) return direct.isTransparentColor()
        return directChildren().none { it.tagName == "Border.Background" }
    }

    /**
     * Works like the money block reader, but collects no colors.
     */
    private fun Document.readDailyCaseElement(): GuiHudElementPatch {
        val fallback = GuiHudDefaults.element("DailyCase")
        val element = findByXName(this, "DailyCase").lastOrNull() ?: return fallback
        val width = element.readFloat("Width") ?: fallback.width
        val height = element.readFloat("Height") ?: fallback.height
        val position = if (element.isRootOverlay()) element.readPosition(width, height, fallback) else fallback.x to fallback.y
        return fallback.copy(
            x = position.first,
            y = position.second,
            width = width,
            height = height,
            visible = element.getAttribute("Visibility") != "Collapsed"
        )
    }

    /**
     * True when the direct parent is named Content through x:Name or Name. The document element,
     * whose parent is not an Element, and any deeper node return false.
     */
    private fun Element.isRootOverlay(): Boolean {
        val parent = parentNode as? Element ?: return false
        return parent.getAttribute("x:Name") == "Content" || parent.getAttribute("Name") == "Content"
    }

    // Extracts the multiplier from a "{0} * N" MathConverter expression of a bound Width.
    private fun Element.readBoundWidth(): Float? {
        // Looks in the first X.Width property child for the first noesis:MathConverter tag and
        // takes the number after the first '*'. The tag is matched as a literal string because
        // parsing is not namespace aware. Example: {}{0} * 1000 gives 1000; an expression without
        // '*' or with an unparsable number gives null.
        return directChildren()
            .firstOrNull { it.tagName.endsWith(".Width") }
            ?.getElementsByTagName("noesis:MathConverter")
            ?.item(0)
            ?.let { it as? Element }
            ?.getAttribute("Expression")
            ?.let { expression ->
                Regex("""\*\s*([0-9.]+)""")
                    .find(expression)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toFloatOrNull()
            }
    }

    private fun Float.editorWidthFromBoundWidth(id: String): Float = when (id) {
        "HpProgress" -> this * HP_PERCENT_FULL_WIDTH_FACTOR
        "ArmorProgress" -> this * ARMOR_PERCENT_FULL_WIDTH_FACTOR
        else -> this
    }

    /**
     * The writer and the reader of the width binding share these factors. Changing the value on
     * one side only would alter bar widths on every read and write round trip.
     */
    private const val HP_PERCENT_FULL_WIDTH_FACTOR = 0.14f
    private const val ARMOR_PERCENT_FULL_WIDTH_FACTOR = 0.13f

    /**
     * A missing Map, Clip property or geometry reads as ROUND, and so does any geometry other than
     * RectangleGeometry. A RectangleGeometry is ROUNDED when either radius is positive.
     */
    private fun Document.readRadarShape(): RadarShape {
        val map = findByXName(this, "Map").lastOrNull() ?: return RadarShape.ROUND
        val clip = map.directChildren().firstOrNull { it.tagName.endsWith(".Clip") } ?: return RadarShape.ROUND
        val geometry = clip.directChildren().firstOrNull() ?: return RadarShape.ROUND
        return when (geometry.tagName) {
            "RectangleGeometry" -> {
                val rx = geometry.readFloat("RadiusX") ?: 0f
                val ry = geometry.readFloat("RadiusY") ?: 0f
                if (rx > 0f || ry > 0f) RadarShape.ROUNDED else RadarShape.SQUARE
            }
            else -> RadarShape.ROUND
        }
    }

    /**
     * Discards the existing clip content and rebuilds it from MapMetrics. If the Map or its Clip
     * property element is missing, nothing changes, including MapBorder and MapContentControl.
     */
    private fun Document.applyRadarShape(patch: GuiHudPatch) {
        val radar = patch.elements.firstOrNull { it.id == "Radar" } ?: GuiHudDefaults.element("Radar")
        val shape = patch.radarShape
        val metrics = radar.mapMetrics(shape)
        val map = findByXName(this, "Map").lastOrNull() ?: return
        val clip = map.directChildren().firstOrNull { it.tagName.endsWith(".Clip") } ?: return
        while (clip.firstChild != null) clip.removeChild(clip.firstChild)
        when (shape) {
            RadarShape.SQUARE, RadarShape.ROUNDED -> {
                val geometry = createElement("RectangleGeometry")
                // Rect is written as left,top,width,height. Example: a 350x350 radar gives size
                // 270 and offset 40, so Rect is 40,40,270,270.
                geometry.setAttribute("Rect", "${metrics.left.fmt()},${metrics.top.fmt()},${metrics.size.fmt()},${metrics.size.fmt()}")
                geometry.setAttribute("RadiusX", metrics.radius.fmt())
                geometry.setAttribute("RadiusY", metrics.radius.fmt())
                clip.appendChild(geometry)
                upsertMapBorder(shape, metrics)
            }
            RadarShape.ROUND -> {
                val geometry = createElement("EllipseGeometry")
                // The ellipse is centered in the same square. For the 350x350 example the center
                // is 40 + 135 = 175 on both axes, and the radius is 135.
                geometry.setAttribute("Center", "${(metrics.left + metrics.size / 2f).fmt()},${(metrics.top + metrics.size / 2f).fmt()}")
                geometry.setAttribute("RadiusY", (metrics.size / 2f).fmt())
                geometry.setAttribute("RadiusX", (metrics.size / 2f).fmt())
                clip.appendChild(geometry)
                upsertMapBorder(shape, metrics)
            }
        }
        // The map content is resized to the square and centered, which matches the clip offsets.
        findByXName(this, "MapContentControl").lastOrNull()?.apply {
            setAttribute("Width", metrics.size.fmt())
            setAttribute("Height", metrics.size.fmt())
            setAttribute("HorizontalAlignment", "Center")
            setAttribute("VerticalAlignment", "Center")
        }
    }

    // The visible map is a centered square inside the radar element, never smaller than 40.
    private fun GuiHudElementPatch.mapMetrics(shape: RadarShape): MapMetrics {
        // Example: width 300 and height 350 give size 300 * 0.7714286 ≈ 231.43, left ≈ 34.29 and
        // top ≈ 59.29, and a ROUNDED radius of ≈ 30.09. A 40x40 radar is raised to size 40 with
        // offsets of 0.
        val size = (minOf(width, height) * 0.7714286f).coerceAtLeast(40f)
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        val radius = if (shape == RadarShape.ROUNDED) size * 0.13f else 0f
        return MapMetrics(left, top, size, radius)
    }

    /**
     * The tag of HpProgress records the shape: a Rectangle reads as STRAIGHT, and any other tag or
     * a missing bar reads as CURVED. ArmorProgress is not checked.
     */
    private fun Document.readRadarBarsShape(): RadarBarsShape {
        val hp = findByXName(this, "HpProgress").lastOrNull() ?: return RadarBarsShape.CURVED
        return if (hp.tagName == "Rectangle") RadarBarsShape.STRAIGHT else RadarBarsShape.CURVED
    }

    /**
     * Colors are resolved before the branch so both shapes use the same choice. STRAIGHT hides the
     * HpBar and ArmorBar images, creates or updates frame rectangles under Content and turns each
     * bar into a Rectangle whose width is bound to a percent. CURVED restores the image bindings,
     * collapses the frames and turns the bars into trimmed Ellipses inside HpAndArmor.
     */
    private fun Document.applyRadarBarsShape(patch: GuiHudPatch) {
        val radar = patch.elements.firstOrNull { it.id == "Radar" } ?: GuiHudDefaults.element("Radar")
        val hp = patch.elements.firstOrNull { it.id == "HpProgress" } ?: GuiHudDefaults.element("HpProgress")
        val armor = patch.elements.firstOrNull { it.id == "ArmorProgress" } ?: GuiHudDefaults.element("ArmorProgress")
        val hpColor = resolveBarColor(hp, radar, "hp", "#FFFE4141").normalizeColor()
        val armorColor = resolveBarColor(armor, radar, "armor", "#FF544BBF").normalizeColor()
        when (patch.radarBarsShape) {
            RadarBarsShape.STRAIGHT -> {
                // The width binding written below uses the noesis: prefix, so the root declares
                // that prefix first.
                ensureNoesisNamespace()
                setHudImageVisibility("HpBar", "Collapsed")
                setHudImageVisibility("ArmorBar", "Collapsed")
                upsertBarFrame(
                    "HpProgress".barFrameName(),
                    hp,
                    visibility = "{Binding HealthVisible, Converter={StaticResource VisibilityConverter}}"
                )
                // The margin argument has no effect for an overlay Rectangle, because
                // replaceRadarProgress builds that margin from x, y and the border width.
                replaceRadarProgress(
                    "HpProgress",
                    "Rectangle",
                    "Fill",
                    hpColor,
                    visibility = "{Binding HealthVisible, Converter={StaticResource VisibilityConverter}}",
                    widthBindingPath = "HpPercent",
                    widthScaleSourceFull = HP_PERCENT_FULL_WIDTH_FACTOR,
                    trimEnd = null,
                    margin = "${hp.x.fmt()},${hp.y.fmt()},0,0",
                    patch = hp,
                    rootOverlay = true
                )
                upsertBarFrame(
                    "ArmorProgress".barFrameName(),
                    armor,
                    visibility = "{Binding ArmorVisible, Converter={StaticResource VisibilityConverter}}"
                )
                replaceRadarProgress(
                    "ArmorProgress",
                    "Rectangle",
                    "Fill",
                    armorColor,
                    visibility = "{Binding ArmorVisible, Converter={StaticResource VisibilityConverter}}",
                    widthBindingPath = "ArmorPercent",
                    widthScaleSourceFull = ARMOR_PERCENT_FULL_WIDTH_FACTOR,
                    trimEnd = null,
                    margin = "${armor.x.fmt()},${armor.y.fmt()},0,0",
                    patch = armor,
                    rootOverlay = true
                )
            }
            RadarBarsShape.CURVED -> {
                setHudImageVisibility("HpBar", "{Binding HealthVisible, Converter={StaticResource VisibilityConverter}}")
                setHudImageVisibility("ArmorBar", "{Binding ArmorVisible, Converter={StaticResource VisibilityConverter}}")
                setHudImageVisibility("HpProgress".barFrameName(), "Collapsed")
                setHudImageVisibility("ArmorProgress".barFrameName(), "Collapsed")
                // Curved bars get fixed margins and sizes and a TrimEnd bound to the percent. Of
                // the bar's patch entry, only its visibility is written for this shape.
                replaceRadarProgress(
                    "HpProgress",
                    "Ellipse",
                    "Stroke",
                    hpColor,
                    visibility = "{Binding HealthVisible, Converter={StaticResource VisibilityConverter}}",
                    widthBindingPath = null,
                    trimEnd = "{Binding HpPercent}",
                    margin = "0,8,0,0",
                    patch = hp,
                    rootOverlay = false
                )
                replaceRadarProgress(
                    "ArmorProgress",
                    "Ellipse",
                    "Stroke",
                    armorColor,
                    visibility = "{Binding ArmorVisible, Converter={StaticResource VisibilityConverter}}",
                    widthBindingPath = null,
                    trimEnd = "{Binding ArmorPercent}",
                    margin = "10,0,0,8.6",
                    patch = armor,
                    rootOverlay = false
                )
            }
        }
    }

    // A bar's own color wins only if it differs from its default; otherwise the radar's color is used.
    private fun resolveBarColor(
        element: GuiHudElementPatch,
        radar: GuiHudElementPatch,
        key: String,
        fallback: String
    ): String {
        val default = GuiHudDefaults.element(element.id).colorOverrides[key]
        val own = element.colorOverrides[key]
        val radarOwn = radar.colorOverrides[key]
        // Example: if the bar's own hp equals its default and the Radar entry holds #FF00FF00, the
        // Radar color is used. If the bar's own value is #FF112233 and that differs from the
        // default, it wins over the Radar color. With neither value set, the fixed fallback is
        // used.
        return when {
            !own.isNullOrBlank() && own != default -> own
            !radarOwn.isNullOrBlank() -> radarOwn
            !own.isNullOrBlank() -> own
            else -> fallback
        }
    }

    /**
     * Makes MapBorder an Ellipse for ROUND and a Rectangle otherwise, keeping its attributes, then
     * sets size, centering and radius from MapMetrics. Existing Stroke and StrokeThickness values
     * survive, with white and 2 used when blank. Fill, Visibility and the trim attributes are
     * removed, so the border draws as an unfilled outline.
     */
    private fun Document.upsertMapBorder(shape: RadarShape, metrics: MapMetrics) {
        val current = findByXName(this, "MapBorder").lastOrNull() ?: return
        val targetTag = if (shape == RadarShape.ROUND) "Ellipse" else "Rectangle"
        val border = if (current.tagName == targetTag) current else current.replaceElement(targetTag)
        border.clearChildren()
        // Written so the node carries x:Name even when it was found through a plain Name
        // attribute.
        border.setAttribute("x:Name", "MapBorder")
        border.setAttribute("StrokeThickness", border.getAttribute("StrokeThickness").ifBlank { "2" })
        border.setAttribute("Stroke", border.getAttribute("Stroke").ifBlank { "#FFFFFFFF" })
        border.setAttribute("Width", metrics.size.fmt())
        border.setAttribute("Height", metrics.size.fmt())
        border.setAttribute("HorizontalAlignment", "Center")
        border.setAttribute("VerticalAlignment", "Center")
        border.removeAttribute("Visibility")
        border.removeAttribute("TrimEnd")
        border.removeAttribute("TrimStart")
        border.removeAttribute("TrimOffset")
        border.removeAttribute("Fill")
        if (shape == RadarShape.ROUND) {
            border.removeAttribute("RadiusX")
            border.removeAttribute("RadiusY")
        } else {
            border.setAttribute("RadiusX", metrics.radius.fmt())
            border.setAttribute("RadiusY", metrics.radius.fmt())
        }
    }

    /**
     * Creates the frame Rectangle under Content when none exists, or moves the existing one there.
     * It then overwrites every placement and style attribute from the patch. The defaults are
     * radius 4, fill #70000000, border #00FFFFFF and border width 0, and styleFloat falls back to
     * the default for a non-numeric radius or borderWidth.
     */
    private fun Document.upsertBarFrame(xName: String, patch: GuiHudElementPatch, visibility: String) {
        val content = findByXName(this, "Content").firstOrNull() ?: documentElement
        // A new frame is appended at once, so the moveElement call that follows does nothing for
        // it.
        val frame = findByXName(this, xName).lastOrNull() ?: createElement("Rectangle").also {
            it.setAttribute("x:Name", xName)
            content.appendChild(it)
        }
        moveElement(frame, content)
        frame.clearChildren()
        frame.setAttribute("x:Name", xName)
        frame.setAttribute("DataContext", "{Binding Radar}")
        frame.setAttribute("HorizontalAlignment", "Left")
        frame.setAttribute("VerticalAlignment", "Top")
        frame.setAttribute("Margin", "${patch.x.fmt()},${patch.y.fmt()},0,0")
        frame.setAttribute("Width", patch.width.fmt())
        frame.setAttribute("Height", patch.height.fmt())
        frame.setAttribute("RadiusX", patch.styleFloat("radius", 4f).fmt())
        frame.setAttribute("RadiusY", patch.styleFloat("radius", 4f).fmt())
        frame.setAttribute("Fill", (patch.colorOverrides["background"] ?: "#70000000").normalizeColor())
        frame.setAttribute("Stroke", (patch.colorOverrides["border"] ?: "#00FFFFFF").normalizeColor())
        frame.setAttribute("StrokeThickness", patch.styleFloat("borderWidth", 0f).fmt())
        // visibility is the binding restored when the frame is shown; a hidden patch collapses the
        // frame instead.
        frame.setAttribute("Visibility", if (patch.visible) visibility else "Collapsed")
    }

    /**
     * Missing names are ignored, so documents without the bar images or frames pass through
     * unchanged.
     */
    private fun Document.setHudImageVisibility(xName: String, visibility: String) {
        findByXName(this, xName).lastOrNull()?.setAttribute("Visibility", visibility)
    }

    /**
     * Frame names are built by adding a suffix, so HpProgress becomes HpProgressFrame. The reader
     * and the writer rely on this same rule.
     */
    private fun String.barFrameName(): String = "${this}Frame"

    /**
     * Numeric style values share the colorOverrides map with colors. A missing or non-numeric
     * entry returns fallback.
     */
    private fun GuiHudElementPatch.styleFloat(key: String, fallback: Float): Float {
        return colorOverrides[key]?.toFloatOrNull() ?: fallback
    }

    /**
     * Trims the entry and rejects blank values and binding-like values that start with '{'. An
     * accepted value is normalized, so #262837 becomes #FF262837.
     */
    private fun GuiHudElementPatch.styleColor(key: String, fallback: String): String {
        return colorOverrides[key]?.trim().orEmpty().takeUnless { it.isBlank() || it.startsWith("{") }?.normalizeColor() ?: fallback
    }

    /**
     * Fill for a Rectangle bar, and Stroke for any other tag or when the bar is missing.
     */
    private fun Document.radarBarColorAttr(xName: String): String {
        return if (findByXName(this, xName).lastOrNull()?.tagName == "Rectangle") "Fill" else "Stroke"
    }

    /**
     * Creates a node with the new tag at the same position and copies every attribute to it.
     * Children are not carried over. The old node is detached from the tree.
     */
    private fun Element.replaceElement(tagName: String): Element {
        val replacement = ownerDocument.createElement(tagName)
        for (i in 0 until attributes.length) {
            val attr = attributes.item(i)
            replacement.setAttribute(attr.nodeName, attr.nodeValue)
        }
        parentNode.replaceChild(replacement, this)
        return replacement
    }

    /**
     * Appending puts the element last among newParent's children. An element already under
     * newParent keeps its place.
     */
    private fun moveElement(element: Element, newParent: Element) {
        if (element.parentNode == newParent) return
        element.parentNode?.removeChild(element)
        newParent.appendChild(element)
    }

    private fun Element.clearChildren() {
        while (firstChild != null) removeChild(firstChild)
    }

    /**
     * Adds the noesis prefix declaration only when the root lacks one; an existing declaration is
     * kept as it is.
     */
    private fun Document.ensureNoesisNamespace() {
        val root = documentElement ?: return
        if (!root.hasAttribute("xmlns:noesis")) {
            root.setAttribute("xmlns:noesis", "clr-namespace:NoesisGUIExtensions")
        }
    }

    /**
     * When the icon exists, it becomes a root overlay under Content with absolute top-left
     * placement, which is the form readRadarIconElement needs to read a position back.
     */
    private fun Document.applyRadarIcon(
        patch: GuiHudPatch,
        elementId: String,
        xName: String,
        visibleBinding: String
    ) {
        val iconPatch = patch.elements.firstOrNull { it.id == elementId } ?: GuiHudDefaults.element(elementId)
        val icon = findByXName(this, xName).lastOrNull() ?: return
        val content = findByXName(this, "Content").firstOrNull() ?: documentElement
        moveElement(icon, content)
        icon.setAttribute("DataContext", "{Binding Radar}")
        icon.setAttribute("HorizontalAlignment", "Left")
        icon.setAttribute("VerticalAlignment", "Top")
        icon.setAttribute("Margin", "${iconPatch.x.fmt()},${iconPatch.y.fmt()},0,0")
        icon.setAttribute("Width", iconPatch.width.fmt())
        icon.setAttribute("Height", iconPatch.height.fmt())
        icon.setAttribute("Visibility", if (iconPatch.visible) visibleBinding else "Collapsed")
    }

    /**
     * Rebuilds one HP or armor bar with the requested tag. When rootOverlay is true, the bar moves
     * under Content with Radar as its DataContext. When false, it moves into HpAndArmor if that
     * node exists and loses its own DataContext. Children are cleared, and a Rectangle bar gets a
     * width binding appended as a property element.
     */
    private fun Document.replaceRadarProgress(
        xName: String,
        tagName: String,
        colorAttr: String,
        color: String,
        visibility: String,
        widthBindingPath: String?,
        widthScaleSourceFull: Float = 1f,
        trimEnd: String?,
        margin: String,
        patch: GuiHudElementPatch,
        rootOverlay: Boolean
    ) {
        val current = findByXName(this, xName).lastOrNull() ?: return
        val progress = if (current.tagName == tagName) current else current.replaceElement(tagName)
        if (rootOverlay) {
            val content = findByXName(this, "Content").firstOrNull() ?: documentElement
            moveElement(progress, content)
            progress.setAttribute("DataContext", "{Binding Radar}")
        } else findByXName(this, "HpAndArmor").lastOrNull()?.let { moveElement(progress, it) }
        if (!rootOverlay) progress.removeAttribute("DataContext")
        progress.clearChildren()
        progress.setAttribute("x:Name", xName)
        progress.setAttribute("Visibility", if (patch.visible) visibility else "Collapsed")
        progress.setAttribute(colorAttr, color)
        // The border inset applies only to straight overlay bars, so the fill sits inside the
        // frame's stroke. Example: a 200x20 frame with borderWidth 2 and radius 4 gives a 196x16
        // fill at x+2, y+2 with radius 2.
        val borderWidth = if (tagName == "Rectangle" && rootOverlay) {
            patch.styleFloat("borderWidth", 0f)
        } else 0f
        // Clamped to 1 so a border wider than half the frame cannot produce a zero or negative
        // size.
        val fillWidth = (patch.width - borderWidth * 2f).coerceAtLeast(1f)
        val fillHeight = (patch.height - borderWidth * 2f).coerceAtLeast(1f)
        // A Rectangle takes the inner height and no fixed Width, since its width comes from the
        // binding. An Ellipse uses a fixed 258 square.
        progress.setAttribute("Height", if (tagName == "Rectangle") fillHeight.fmt() else "258")
        if (tagName == "Rectangle") progress.removeAttribute("Width") else progress.setAttribute("Width", "258")
        progress.setAttribute("HorizontalAlignment", "Left")
        progress.setAttribute("VerticalAlignment", if (rootOverlay) "Top" else "Bottom")
        progress.setAttribute(
            "Margin",
            if (tagName == "Rectangle" && rootOverlay) {
                "${(patch.x + borderWidth).fmt()},${(patch.y + borderWidth).fmt()},0,0"
            } else {
                margin
            }
        )
        // Both color attributes are cleared and the chosen one is written again. A bar switched
        // between Ellipse and Rectangle therefore does not keep the other shape's color attribute.
        progress.removeAttribute("Stroke")
        progress.removeAttribute("Fill")
        progress.setAttribute(colorAttr, color)
        progress.removeAttribute("TrimEnd")
        progress.removeAttribute("TrimOffset")
        progress.removeAttribute("RadiusX")
        progress.removeAttribute("RadiusY")
        if (tagName == "Ellipse") {
            progress.setAttribute("StrokeThickness", "6")
            progress.setAttribute("TrimEnd", trimEnd ?: "")
            progress.setAttribute("StrokeEndLineCap", "Round")
            progress.setAttribute("StrokeStartLineCap", "Round")
        } else {
            val radius = (patch.styleFloat("radius", 4f) - borderWidth).coerceAtLeast(0f)
            progress.setAttribute("RadiusX", radius.fmt())
            progress.setAttribute("RadiusY", radius.fmt())
            progress.removeAttribute("StrokeThickness")
            // The multiplier is fillWidth divided by the factor, and readBoundWidth multiplies it
            // back. Example: a fill of 196 with the HP factor 0.14 writes 1400.
            widthBindingPath?.let {
                progress.appendWidthBinding(
                    it,
                    fillWidth / widthScaleSourceFull
                )
            }
        }
    }

    /**
     * Appends, as the last child, a <Tag.Width> property holding a Binding to path whose converter
     * is a noesis:MathConverter. The leading {} in the expression escapes markup-extension syntax,
     * so the rest is read literally. The noesis prefix must already be declared on the root.
     */
    private fun Element.appendWidthBinding(path: String, maxWidth: Float) {
        val widthElement = ownerDocument.createElement("$tagName.Width")
        val binding = ownerDocument.createElement("Binding")
        binding.setAttribute("Path", path)
        val converter = ownerDocument.createElement("Binding.Converter")
        val converterValue = ownerDocument.createElement("noesis:MathConverter")
        converterValue.setAttribute("Expression", "{}{0} * ${maxWidth.fmt()}")
        converter.appendChild(converterValue)
        binding.appendChild(converter)
        widthElement.appendChild(binding)
        appendChild(widthElement)
    }

    /**
     * Moves the block under Content, removes its grid cell and writes absolute placement. When
     * shown, it restores the MoneyVisible binding. The background and the money color are applied
     * last.
     */
    private fun Document.applyMoneyBlock(patch: GuiHudPatch) {
        val moneyPatch = patch.elements.firstOrNull { it.id == "MoneyBlock" } ?: GuiHudDefaults.element("MoneyBlock")
        val money = findByXName(this, "MoneyBlock").lastOrNull() ?: return
        val content = findByXName(this, "Content").firstOrNull() ?: documentElement
        moveElement(money, content)
        money.removeAttribute("Grid.Column")
        money.removeAttribute("Grid.Row")
        money.setAttribute("HorizontalAlignment", "Left")
        money.setAttribute("VerticalAlignment", "Top")
        money.setAttribute("Margin", "${moneyPatch.x.fmt()},${moneyPatch.y.fmt()},0,0")
        money.setAttribute("Width", moneyPatch.width.fmt())
        money.setAttribute("Height", moneyPatch.height.fmt())
        money.setAttribute("Visibility", if (moneyPatch.visible) "{Binding Radar.MoneyVisible, Converter={StaticResource VisibilityConverter}}" else "Collapsed")
        money.applyMoneyBackground(moneyPatch)
        money.applyColorOverrides("MoneyBlock", moneyPatch.colorOverrides)
    }

    /**
     * backgroundVisible 0 removes any brush property and writes a fully transparent Background,
     * which isMoneyBackgroundTransparent reads as hidden. Otherwise that exact transparent value
     * is cleared. The default #80262837 is set only when neither a Background attribute nor a
     * Border.Background property remains, and any other existing color is kept.
     */
    private fun Element.applyMoneyBackground(patch: GuiHudElementPatch) {
        if (patch.colorOverrides["backgroundVisible"] == "0") {
            removePropertyChild("Border.Background")
            setAttribute("Background", "#00000000")
            return
        }
        if (getAttribute("Background") == "#00000000") removeAttribute("Background")
        if (directChildren().none { it.tagName == "Border.Background" }) {
            if (getAttribute("Background").isBlank()) {
                setAttribute("Background", "#80262837")
            }
        }
    }

    /**
     * Works like the money block step, but binds DataContext to DailyCase and restores the
     * IsVisible binding when shown.
     */
    private fun Document.applyDailyCase(patch: GuiHudPatch) {
        val dailyPatch = patch.elements.firstOrNull { it.id == "DailyCase" } ?: GuiHudDefaults.element("DailyCase")
        val daily = findByXName(this, "DailyCase").lastOrNull() ?: return
        val content = findByXName(this, "Content").firstOrNull() ?: documentElement
        moveElement(daily, content)
        daily.removeAttribute("Grid.Column")
        daily.removeAttribute("Grid.Row")
        daily.setAttribute("DataContext", "{Binding DailyCase}")
        daily.setAttribute("HorizontalAlignment", "Left")
        daily.setAttribute("VerticalAlignment", "Top")
        daily.setAttribute("Margin", "${dailyPatch.x.fmt()},${dailyPatch.y.fmt()},0,0")
        daily.setAttribute("Width", dailyPatch.width.fmt())
        daily.setAttribute("Height", dailyPatch.height.fmt())
        daily.setAttribute(
            "Visibility",
            if (dailyPatch.visible) "{Binding IsVisible, Converter={StaticResource VisibilityConverter}}" else "Collapsed"
        )
    }

    /**
     * Sizes the inner parts from the smaller side, so they stay square. Example: a 120x100 weapon
     * gives target 100, a background of 73, an icon of 80 and a button of 100.
     */
    private fun Element.resizeWeaponContent(patch: GuiHudElementPatch) {
        val target = minOf(patch.width, patch.height)
        applyWeaponBackground(patch, target)
        val icon = findDescendantByXName(this, "WeaponIcon")
        if (icon != null) {
            icon.setAttribute("Width", (target * 0.8f).fmt())
            icon.setAttribute("Height", (target * 0.8f).fmt())
            icon.setAttribute("HorizontalAlignment", "Center")
            icon.setAttribute("VerticalAlignment", "Center")
            icon.setAttribute("Margin", "0")
        }
        // Resizes the first descendant, in breadth-first order, whose tag ends with Button or is
        // Image. The weapon element itself is never chosen.
        val button = findFirstDescendant(this) { isWeaponButton(it) }
        if (button != null) {
            button.setAttribute("Width", target.fmt())
            button.setAttribute("Height", target.fmt())
            button.setAttribute("HorizontalAlignment", "Center")
            button.setAttribute("VerticalAlignment", "Center")
            button.setAttribute("Margin", "0")
        }
    }

    /**
     * Rebuilds the background as an Ellipse for round or a missing shape key, and as a Rectangle
     * for rounded or square. It renames the node WeaponBackground so weaponBackgroundElement finds
     * it first. Border-only attributes and property brushes are removed, leaving Fill, Stroke and
     * StrokeThickness to carry the style.
     */
    private fun Element.applyWeaponBackground(patch: GuiHudElementPatch, target: Float) {
        val current = weaponBackgroundElement() ?: return
        val shape = patch.colorOverrides["shape"] ?: "round"
        val targetTag = if (shape == "round") "Ellipse" else "Rectangle"
        val background = if (current.tagName == targetTag) current else current.replaceElement(targetTag)
        background.clearChildren()
        background.setAttribute("x:Name", "WeaponBackground")
        background.setAttribute("Width", (target * 0.73f).fmt())
        background.setAttribute("Height", (target * 0.73f).fmt())
        background.setAttribute("HorizontalAlignment", "Center")
        background.setAttribute("VerticalAlignment", "Center")
        background.setAttribute("Margin", "0")
        background.removeAttribute("DataContext")
        background.removeAttribute("Background")
        background.removeAttribute("BorderBrush")
        background.removeAttribute("BorderThickness")
        background.removeAttribute("CornerRadius")
        background.removeAttribute("RenderTransformOrigin")
        background.removePropertyChild("${background.tagName}.Fill")
        background.removePropertyChild("${background.tagName}.Stroke")
        // backgroundVisible 0 forces a transparent fill whatever the background key holds. The
        // defaults are a #99262837 fill, a white stroke and a stroke width of 2.
        val fillColor = if (patch.colorOverrides["backgroundVisible"] == "0") {
            "#00000000"
        } else {
            patch.styleColor("background", "#99262837")
        }
        background.setAttribute("Fill", fillColor)
        background.setAttribute("Stroke", patch.styleColor("border", "#FFFFFFFF"))
        background.setAttribute("StrokeThickness", patch.styleFloat("borderWidth", 2f).fmt())
        if (background.tagName == "Rectangle") {
            // A rounded shape defaults to radius 16; a square shape gets 0.
            val radius = if (shape == "rounded") patch.styleFloat("radius", 16f) else 0f
            background.setAttribute("RadiusX", radius.fmt())
            background.setAttribute("RadiusY", radius.fmt())
        } else {
            background.removeAttribute("RadiusX")
            background.removeAttribute("RadiusY")
        }
    }

    /**
     * Reuses the <Tag.LayoutTransform> property, or inserts a new one as the first child. Its
     * content is replaced with one TransformGroup holding a uniform ScaleTransform, which
     * readScale later finds breadth-first.
     */
    private fun Element.upsertScaleTransform(scale: Float) {
        val propertyTag = "${tagName}.LayoutTransform"
        val property = directChildren().firstOrNull { it.tagName == propertyTag } ?: run {
            ownerDocument.createElement(propertyTag).also { insertBefore(it, firstChild) }
        }
        while (property.firstChild != null) property.removeChild(property.firstChild)
        val group = ownerDocument.createElement("TransformGroup")
        val transform = ownerDocument.createElement("ScaleTransform")
        transform.setAttribute("ScaleX", scale.fmt())
        transform.setAttribute("ScaleY", scale.fmt())
        group.appendChild(transform)
        property.appendChild(group)
    }

    /**
     * Removes every direct child with the given property tag; nested ones are left alone.
     */
    private fun Element.removePropertyChild(tagName: String) {
        directChildren().filter { it.tagName == tagName }.forEach { removeChild(it) }
    }

    /**
     * Scans every element in document order and returns all exact matches on x:Name or Name;
     * callers choose the first or the last. Parsing is not namespace aware, so x:Name is an
     * ordinary attribute name here.
     */
    private fun findByXName(doc: Document, name: String): List<Element> {
        val result = mutableListOf<Element>()
        val all = doc.getElementsByTagName("*")
        for (i in 0 until all.length) {
            val node = all.item(i) as? Element ?: continue
            if (node.getAttribute("x:Name") == name || node.getAttribute("Name") == name) result += node
        }
        return result
    }

    // Returns the last matching element in breadth-first order.
    private fun findDescendantByXName(root: Element?, name: String): Element? {
        // Although named stack, it is used as a FIFO queue. The root itself may match, and each
        // later match replaces the earlier one.
        if (root == null) return null
        val stack = ArrayDeque<Node>()
        stack.add(root)
        var last: Element? = null
        while (stack.isNotEmpty()) {
            val node = stack.removeFirst()
            if (node is Element && (node.getAttribute("x:Name") == name || node.getAttribute("Name") == name)) last = node
            val children = node.childNodes
            for (i in 0 until children.length) stack.add(children.item(i))
        }
        return last
    }

    /**
     * Breadth-first like findDescendantByXName, but it returns the first match and skips the root.
     */
    private fun findFirstDescendant(root: Element?, predicate: (Element) -> Boolean): Element? {
        if (root == null) return null
        val stack = ArrayDeque<Node>()
        stack.add(root)
        while (stack.isNotEmpty()) {
            val node = stack.removeFirst()
            if (node is Element && node !== root && predicate(node)) return node
            val children = node.childNodes
            for (i in 0 until children.length) stack.add(children.item(i))
        }
        return null
    }

    private fun isWeaponButton(element: Element): Boolean {
        val name = element.tagName
        return name.endsWith("Button") || name == "Image"
    }

    private fun Element.directChildren(): List<Element> {
        val result = mutableListOf<Element>()
        val children = childNodes
        for (i in 0 until children.length) {
            val node = children.item(i)
            if (node is Element) result += node
        }
        return result
    }

    /**
     * Searches only the first LayoutTransform property. ScaleX wins, and ScaleY is used when
     * ScaleX is missing or unparsable. With no transform the result is null, and the caller keeps
     * the default scale.
     */
    private fun Element.readScale(): Float? {
        val transform = directChildren().firstOrNull { it.tagName.endsWith(".LayoutTransform") } ?: return null
        val stack = ArrayDeque<Node>()
        stack.add(transform)
        while (stack.isNotEmpty()) {
            val node = stack.removeFirst()
            if (node is Element && node.tagName == "ScaleTransform") return node.readFloat("ScaleX") ?: node.readFloat("ScaleY")
            val children = node.childNodes
            for (i in 0 until children.length) stack.add(children.item(i))
        }
        return null
    }

    /**
     * Blank and non-numeric values, including bindings and Auto, give null.
     */
    private fun Element.readFloat(attr: String): Float? = getAttribute(attr).takeIf { it.isNotBlank() }?.toFloatOrNull()

    /**
     * Calls block only for non-blank text and passes the untrimmed string.
     */
    private fun String.ifNotBlank(block: (String) -> Unit) {
        takeIf { it.isNotBlank() }?.let(block)
    }

    private data class Thickness(val left: Float, val top: Float, val right: Float, val bottom: Float)

    /**
     * Follows the XAML 1-, 2- and 4-value forms: 10 gives 10 on all sides, and 10,20 gives 10 left
     * and right and 20 top and bottom. Entries that fail to parse are dropped before counting, so
     * 10,x,5 is read as the two-value form. Three values, bindings and blanks give null.
     */
    private fun parseThickness(value: String): Thickness? {
        if (value.isBlank() || value.startsWith("{")) return null
        val numbers = value.split(',').mapNotNull { it.trim().toFloatOrNull() }
        return when (numbers.size) {
            1 -> Thickness(numbers[0], numbers[0], numbers[0], numbers[0])
            2 -> Thickness(numbers[0], numbers[1], numbers[0], numbers[1])
            4 -> Thickness(numbers[0], numbers[1], numbers[2], numbers[3])
            else -> null
        }
    }

    /**
     * Namespace awareness is off, so prefixed names such as x:Name and noesis:MathConverter work
     * as plain strings in getAttribute, getElementsByTagName and createElement. Comments and CDATA
     * sections are kept as separate nodes in the tree.
     */
    private fun parse(xaml: String): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            isIgnoringComments = false
            isCoalescing = false
            // Keep external entities and DTDs from being loaded; unsupported features are ignored.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(xaml.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Omits the XML declaration and lets the default transformer indent the output. Whitespace in
     * the result can therefore differ from the input even where nothing was edited.
     */
    private fun serialize(doc: Document): String {
        val transformer = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.INDENT, "yes")
        }
        val out = StringWriter()
        transformer.transform(DOMSource(doc), StreamResult(out))
        return out.toString()
    }

    /**
     * Only hex strings are changed: #RRGGBB gets an opaque FF alpha, and #AARRGGBB is upper-cased.
     * Names, bindings and other lengths come back trimmed but otherwise unchanged. Example:
     * #fe4141 becomes #FFFE4141.
     */
    private fun String.normalizeColor(): String {
        val value = trim()
        if (!value.startsWith("#")) return value
        return when (value.uppercase(Locale.US).length) {
            7 -> "#FF${value.uppercase(Locale.US).substring(1)}"
            9 -> value.uppercase(Locale.US)
            else -> value
        }
    }

    // Rounds to two decimals and drops trailing zeros.
    private fun Float.fmt(): String {
        // Examples: 12.3456 gives 12.35, 3.1 gives 3.1 after the trailing zero of 3.10 is trimmed,
        // and 40.0 gives 40. The US locale keeps '.' as the decimal separator whatever the system
        // locale is.
        val value = kotlin.math.round(this * 100f) / 100f
        return if (value % 1f == 0f) value.toInt().toString()
        else String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
    }
}
