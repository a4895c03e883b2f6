/*
 * Shows one row that spans every prize cell and slides a level-up price button under the current
 * level. Callers pass the cell count and width through setSizeOfElements and the level through
 * setCurrentLevel. Each setter stores shared state and rebinds the single item, whose bind derives
 * width, visibility and button offset from that state. Taps go to levelUpClickListener.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView

import com.norvavex.bronline.databinding.BlackPassLevelUpPriceItemBinding
import com.norvavex.bronline.game.core.extension.setOnDebounceAndAnimateClickListener

@SuppressLint("NotifyDataSetChanged")
@StabilityInferred(parameters = 0)
class BlackPassLevelUpPriceAdapter : RecyclerView.Adapter<BlackPassLevelUpPriceAdapter.ViewHolder>() {

    private val oneInt = 1
    private val twoInt = 2

    private var widthOfElement = 0
    private var allPresentsSize = 0

    private var defaultMarginStart = 0
    private var currentLevel = 0

    /**
     * Must be assigned before the button is tapped, or invoking it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var levelUpClickListener: () -> Unit

    fun setSizeOfElements(allPresentsSize: Int, widthOfElement: Int){
        this.allPresentsSize = allPresentsSize
        this.widthOfElement = widthOfElement
        notifyDataSetChanged()
    }

    fun setCurrentLevel(valueOfLevel: Int){
        currentLevel = valueOfLevel
        // Skips redrawing until sizes have been set, since a zero cell count would give a
        // zero-width row.
        if (allPresentsSize != 0) {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = BlackPassLevelUpPriceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        // The list always holds exactly one item.
        return oneInt
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    inner class ViewHolder(val binding: BlackPassLevelUpPriceItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The first bind saves the layout's marginStart as the base, so later offsets never pile
         * up. With 5 cells, the row is hidden from level 4 up.
         */
        fun bind() {
            val layoutParams: ViewGroup.MarginLayoutParams = binding.root.layoutParams as RecyclerView.LayoutParams
            val layoutParamsButton: ViewGroup.MarginLayoutParams = binding.bBlackPassLevelPrice.layoutParams as FrameLayout.LayoutParams

            // set margin by current level our item
            if (defaultMarginStart == 0) defaultMarginStart = layoutParamsButton.marginStart

            //change view visibility
            binding.root.visibility = if (currentLevel < allPresentsSize - oneInt) View.VISIBLE else View.INVISIBLE

            // For example, 5 cells of 100px give a 500px row.
            layoutParams.width = widthOfElement * allPresentsSize

            // This centres the button on the previous level's cell. At level 3 with 100px cells,
            // the margin is base + 200 + 50.
            layoutParamsButton.marginStart = if (currentLevel == 0)
                defaultMarginStart
            else
                defaultMarginStart + (widthOfElement * (currentLevel - oneInt) + widthOfElement / twoInt)

            binding.root.layoutParams = layoutParams
            binding.bBlackPassLevelPrice.layoutParams = layoutParamsButton

            // The listener is replaced on every bind, so only the latest one fires.
            binding.bBlackPassLevelPrice.setOnDebounceAndAnimateClickListener {
                levelUpClickListener.invoke()
            }
        }
    }
}
