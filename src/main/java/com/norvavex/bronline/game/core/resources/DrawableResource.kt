/*
 * Gives view models the instruction images' drawable ids without an Android context.
 */
package com.norvavex.bronline.game.core.resources

/** Drawables for view models, which hold no context. */
interface DrawableResource {
    val imgInstructionsRaiseCharge: Int
    val imgInstructionsFindProblem: Int
    val imgInstructionsSumContacts: Int
    val imgInstructionsCollectScheme: Int
}
