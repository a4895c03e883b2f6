/*
 * Turns a regex match into its first capture group, taken as is.
 */
package com.norvavex.bronline.neizzir.support

internal object GateGroup : (MatchResult) -> String {
    override fun invoke(match: MatchResult) = match.groupValues[1]
}
