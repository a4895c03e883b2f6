/*
 * Shows a ranked list of players in a RecyclerView, one row per TopRating, with the player's name,
 * experience and a medal picked by row position. updateRating swaps in a whole new list and
 * rebinds everything, and onBindViewHolder reads that list by index. The four medal drawables are
 * loaded from the adapter's context on first use and then shared by all rows.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassRatingItemBinding
import com.norvavex.bronline.game.gui.getPriceWithSpaces
import com.norvavex.bronline.game.gui.blackpass.data.TopRating

class BlackPassRatingAdapter(private val context: Context) :
    RecyclerView.Adapter<BlackPassRatingAdapter.ViewHolder>() {

    /**
     * Drawable? because ResourcesCompat.getDrawable can return null; passing null to
     * setImageDrawable leaves the medal view empty.
     */
    private val medalGold: Drawable? by lazy {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.medal_gold,
            null
        )
    }
    private val medalSilver: Drawable? by lazy {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.medal_silver,
            null
        )
    }
    private val medalBronze: Drawable? by lazy {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.medal_bronze,
            null
        )
    }
    private val medalOther: Drawable? by lazy {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.medal_other,
            null
        )
    }

    private var rating = listOf<TopRating>()
        private set

    @SuppressLint("NotifyDataSetChanged")
    fun updateRating(rating: List<TopRating>) {
        this.rating = rating
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: BlackPassRatingItemBinding = BlackPassRatingItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return rating.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(rating[position])
    }

    inner class ViewHolder(
        private val binding: BlackPassRatingItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(currentPerson: TopRating) {
            binding.bpiRatingPlayersNick.text = currentPerson.name
            // Experience is formatted by getPriceWithSpaces and then inserted into a string
            // resource.
            binding.bpiRatingPlayersExperience.text = context.getString(R.string.black_pass_rating_experience_value, getPriceWithSpaces(currentPerson.experience))
            binding.bpiRatingMedal.setImageDrawable(
                when (bindingAdapterPosition) {
                    0 -> medalGold
                    1 -> medalSilver
                    2 -> medalBronze
                    else -> medalOther
                }
            )
        }
    }
}
