/*
 * Supplies drawable resource IDs for the four instruction images through DrawableResource. It also
 * holds a Context by weak reference, which setupContext must set before the private context getter
 * is read.
 */
package com.norvavex.bronline.game.common.resources

import android.content.Context
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.resources.DrawableResource
import java.lang.ref.WeakReference

class DrawableResourceImpl: DrawableResource {

    private var contextRef = WeakReference<Context?>(null)
    /**
     * Throws IllegalStateException if setupContext was never called or the Context has since been
     * garbage-collected.
     */
    private val context: Context
        get() = checkNotNull(contextRef.get())

    override val imgInstructionsRaiseCharge: Int
        get() = R.drawable.img_instructions_raise_charge
    override val imgInstructionsFindProblem: Int
        get() = R.drawable.img_instructions_find_problem
    override val imgInstructionsSumContacts: Int
        get() = R.drawable.img_instructions_sum_contacts
    override val imgInstructionsCollectScheme: Int
        get() = R.drawable.img_instructions_collect_scheme

    /**
     * Swaps in a new weak reference, so this object never keeps the Context alive. Returns this so
     * the call can be chained.
     */
    fun setupContext(context: Context): DrawableResourceImpl {
        contextRef.clear()
        contextRef = WeakReference(context)

        return this
    }
}
