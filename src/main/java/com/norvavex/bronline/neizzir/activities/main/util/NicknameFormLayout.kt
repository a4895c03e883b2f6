/*
 * Rewrites a XAML layout string so that, on Loaded, a behaviors trigger copies the parts of a
 * nickname into the CharacterName and CharacterSurname bindings. patch first strips every block
 * left by earlier calls, so repeated calls don't stack. It returns that stripped text unchanged
 * unless the nickname, the behaviors namespace, the SignIn binding and exactly one editable field
 * of each kind are all present. Each block is wrapped in marker comments carrying the nickname,
 * which lets the regex remove it and isPrepared recover it.
 */
package com.norvavex.bronline.neizzir.activities.main.util

// Убирает ранее вставленный NEIZZIR-блок никнейма из формы и вставляет новый
// триггер, который заполняет существующие поля Name/SurName из никнейма.
object NicknameFormLayout {

    const val entry = "SelectCharacter/AltSelectCharacter.xaml"
    private const val begin = "<!-- NEIZZIR nickname "
    private const val end = "<!-- NEIZZIR nickname end -->"
    /**
     * The lazy .*? with DOT_MATCHES_ALL lets each block match across lines but only up to its own
     * end marker. Group 1 captures the nickname.
     */
    private val inserted = Regex(
        """${Regex.escape(begin)}([A-Za-z0-9_]+) -->.*?${Regex.escape(end)}""",
        RegexOption.DOT_MATCHES_ALL
    )
    /**
     * The match ends right after the opening Interaction.Triggers tag that follows a TextBox tag,
     * which is where the trigger goes.
     */
    private val textBox =
        Regex("""<br:TextBox\s+[^>]*>\s*<b:Interaction\.Triggers>""")
    /**
     * Accepted nicknames contain no quotes, angle brackets or dashes, so they can be written
     * unescaped into Value attributes and the marker comment.
     */
    private val formName = Regex("""[A-Za-z0-9_]+""")

    fun patch(layout: String, nickname: String): String {
        val original = inserted.replace(layout, "")
        if (!formName.matches(nickname)) return original
        if (
            "xmlns:b=\"http://schemas.microsoft.com/xaml/behaviors\""
                !in original
        ) return original
        if ("Command=\"{Binding SignIn}\"" !in original) {
            return original
        }
        val fields = textBox.findAll(original).toList()
        // singleOrNull gives null for zero matching fields and for several, and either case aborts
        // the patch.
        val name = patchField(fields, "Name", "CharacterName") ?: return original
        val surname = patchField(fields, "SurName", "CharacterSurname")
            ?: return original

        // "Ivan_Petrov" gives "Ivan" and "Petrov", "Ivan" gives "Ivan" and "", and "A_B_C" gives
        // "A" and "B_C".
        val first = nickname.substringBefore('_')
        val last = nickname.substringAfter('_', "")
        // По событию Loaded поля заполняются, только если оба поля включены и видимы.
        val trigger = buildString {
            append(begin).append(nickname).append(" --><b:EventTrigger EventName=\"Loaded\">\n")
            append("            <b:Interaction.Behaviors><b:ConditionBehavior>")
            append("<b:ConditionalExpression>\n")
            append("                <b:ComparisonCondition LeftOperand=\"{Binding IsEnabled, ElementName=Name}\" Operator=\"Equal\" RightOperand=\"True\" />\n")
            append("                <b:ComparisonCondition LeftOperand=\"{Binding IsEnabled, ElementName=SurName}\" Operator=\"Equal\" RightOperand=\"True\" />\n")
            append("                <b:ComparisonCondition LeftOperand=\"{Binding IsVisible, ElementName=Name}\" Operator=\"Equal\" RightOperand=\"True\" />\n")
            append("                <b:ComparisonCondition LeftOperand=\"{Binding IsVisible, ElementName=SurName}\" Operator=\"Equal\" RightOperand=\"True\" />\n")
            append("            </b:ConditionalExpression></b:ConditionBehavior></b:Interaction.Behaviors>\n")
            append("            <b:ChangePropertyAction TargetObject=\"{Binding}\" PropertyName=\"CharacterName\" Value=\"").append(first).append("\" />\n")
            append("            <b:ChangePropertyAction TargetObject=\"{Binding}\" PropertyName=\"CharacterSurname\" Value=\"").append(last).append("\" />\n")
            append("        </b:EventTrigger>").append(end)
        }
        // The trigger is inserted only after the Name field's triggers tag. The SurName match is
        // used only as a check.
        val position = name.range.last + 1
        return original.replaceRange(position, position, trigger).toString()
    }

    private fun patchField(
        fields: List<MatchResult>,
        id: String,
        property: String
    ): MatchResult? = fields.singleOrNull {
        "x:Name=\"$id\"" in it.value &&
            "Text=\"{Binding $property, UpdateSourceTrigger=PropertyChanged}\"" in it.value &&
            "IsReadOnly=" !in it.value
    }

    /**
     * True only when removing the first block and re-patching with its nickname reproduces the
     * layout exactly. A second block would also be stripped by patch, so it yields false.
     */
    fun isPrepared(layout: String): Boolean {
        val block = inserted.find(layout) ?: return false
        return patch(layout.removeRange(block.range), block.groupValues[1]) == layout
    }
}
