/*
 * Turns a regex match into its first capture group with surrounding whitespace trimmed.
 */
package com.norvavex.bronline.neizzir.support

internal object NativeGroup : (MatchResult) -> String {
    override fun invoke(match: MatchResult) = match.groupValues[1].trim()
}
