/*
 * Maps each distribution channel to a string value and looks channels up by that string; an
 * unknown string gives null.
 */
package com.norvavex.bronline.analytics

private enum class AppType(val value: String) {
    SITE("site"),
    GOOGLE_PLAY("market"),
    RUSTORE("rustore"),
    CB1("cbt1"),
    CB2("cbt2");

    companion object {
        private val byValue = entries.associateBy(AppType::value)

        fun fromValue(value: String): AppType? {
            return byValue[value]
        }

        fun fromBuildConfig(): AppType? {
            return fromValue("site")
        }
    }
}
