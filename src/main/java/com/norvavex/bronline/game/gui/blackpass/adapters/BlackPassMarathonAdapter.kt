/*
 * Shows the marathon levels as a list of rows. Each row has a 1-based level number, a prize icon,
 * two connector lines and a locked, current or completed look, chosen by comparing the row
 * position with currentLevel. The list stays empty on screen until the three setters have been
 * called three times in total; that third call triggers the one full refresh, and later calls only
 * store their value. Prize bitmaps go through renderMap, keyed by getMapKey, so rows sharing a
 * prize reuse one Bitmap. A row tap reports the icon drawable, prize name, position and an event
 * code to marathonLevelClickListener.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassMarathonItemBinding
import com.norvavex.bronline.game.core.utils.buildTypeMerge
import com.norvavex.bronline.game.gui.blackpass.GetCurrentResourceForPresent
import com.norvavex.bronline.game.model.remote.response.blackpass.LevelsInfo
import com.norvavex.bronline.game.model.remote.response.blackpass.getBitmapFromCDNOrResources
import com.norvavex.bronline.game.model.remote.response.blackpass.ifNeedRequestBitmapFromNative
import com.norvavex.bronline.game.model.remote.response.blackpass.isHaveCDNRender

private const val DEFAULT_DURATION = 300L

@Deprecated(message = "legacy")
@SuppressLint("NotifyDataSetChanged")
class BlackPassMarathonAdapter(
    private val activity: FragmentActivity
) :
    RecyclerView.Adapter<BlackPassMarathonAdapter.ViewHolder>() {
    companion object {
        /**
         * Number of setter calls after which notifyDataSetChanged runs, counted across all three
         * setters and not per setter. The counter then passes 3 and never equals it again.
         */
        const val COUNTER_FOR_INIT_INTERFACE = 3
    }
    private var marathonLevels: List<LevelsInfo> = emptyList()
    /**
     * Rows below currentLevel - 1 are completed, the row at currentLevel - 1 is current and the
     * rest are locked. With currentLevel 3, rows 0 and 1 are completed, row 2 (shown as "3") is
     * current and row 3 onward is locked.
     */
    private var currentLevel = 0
    /**
     * When set, the current row shows the get button instead of the name and check, and every row
     * tap reports event code 4 instead of 1.
     */
    private var isAwardActive = false
    private var counterForInitInterface = 0
    private var prepareIcon = GetCurrentResourceForPresent(activity)

    /**
     * Prize bitmaps kept for the adapter's lifetime under getMapKey; bind fills it on first load
     * and reads it on later binds.
     */
    private val renderMap = ArrayMap<String, Bitmap>()

    /**
     * lateinit, so it must be assigned before the first row tap. The name passed is "" when
     * buildTypeMerge returns null.
     */
    lateinit var marathonLevelClickListener: (prizeIcon: Drawable, prizeName: String, awardPosition: Int, typeEvent: Int) -> Unit

    /**
     * Stores the list reference and counts toward the first refresh; the list's size becomes
     * getItemCount.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun initMarathonLevels(marathonLevels: List<LevelsInfo>){
        this.marathonLevels = marathonLevels
        counterForInitInterface++
        if (counterForInitInterface == COUNTER_FOR_INIT_INTERFACE){
            notifyDataSetChanged()
        }
    }

    fun setAward(isAwardActive: Boolean){
        this.isAwardActive = isAwardActive
        counterForInitInterface++
        if (counterForInitInterface == COUNTER_FOR_INIT_INTERFACE){
            notifyDataSetChanged()
        }
    }

    fun setCurrentLevel(currentLevel: Int){
        this.currentLevel = currentLevel
        counterForInitInterface++
        if (counterForInitInterface == COUNTER_FOR_INIT_INTERFACE){
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(private val binding: BlackPassMarathonItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(levelInfo: LevelsInfo){
            with(binding){
                bpiMarathonLevelNum.text = activity.getString(R.string.common_number_value, bindingAdapterPosition + 1)
                // A cached bitmap is used first, so a prize is loaded at most once per key through
                // the two branches below.
                if (renderMap[getMapKey(levelInfo)] != null){
                    bpiMarathonPrizeIcon.setImageBitmap(renderMap[getMapKey(levelInfo)])
                    // mutate() gives this drawable its own state, so later changes to it do not
                    // reach other drawables built from the same state.
                    val drw = bpiMarathonPrizeIcon.drawable
                    drw?.mutate()
                }else if (levelInfo.isHaveCDNRender() || !levelInfo.ifNeedRequestBitmapFromNative()){
                    val bitmap = getBitmapFromCDNOrResources(levelInfo, activity)
                    renderMap[getMapKey(levelInfo)] = bitmap
                    bpiMarathonPrizeIcon.setImageBitmap(bitmap)
                }else{
                    prepareIcon.setCurrentBitmap(levelInfo, bpiMarathonPrizeIcon, renderMap, getMapKey(levelInfo))
                }

                when{
                    // Locked: dark number, both lines black, prize name with a lock icon.
                    bindingAdapterPosition >= currentLevel -> {
                        bpiMarathonLevelNum.setBackgroundResource(R.drawable.bg_oval_gray_dark)
                        bpiMarathonNextLine.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.black)
                        )
                        bpiMarathonPrevLine.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.black)
                        )

                        with(bpiMarathonButtonGetPrize){
                            visibility = View.INVISIBLE
                        }

                        with(bpiMarathonPrizeName){
                            visibility = View.VISIBLE
                            text = buildTypeMerge(levelInfo.name, levelInfo.nameStore)
                        }

                        with(bpiMarathonPrizeCheck){
                            visibility = View.VISIBLE
                            setImageResource(R.drawable.ic_lock_close_fill)
                        }
                    }
                    // Current row: the line toward the previous row is yellow and the next one is
                    // black.
                    bindingAdapterPosition == currentLevel - 1 -> {
                        bpiMarathonNextLine.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.black)
                        )
                        bpiMarathonPrevLine.setBackgroundResource(R.drawable.bg_rectangle_yellow_vgr)
                        // Award ready: gray number and a get button carrying the prize name, with
                        // the name and check hidden. Otherwise a red number and a check.
                        if (isAwardActive){
                            bpiMarathonLevelNum.setBackgroundResource(R.drawable.bg_oval_gray_dark)

                            with(bpiMarathonButtonGetPrize){
                                visibility = View.VISIBLE
                                text = activity.getString(
                                    R.string.black_pass_marathon_button_get,
                                    buildTypeMerge(levelInfo.name, levelInfo.nameStore)
                                )
                            }

                            with(bpiMarathonPrizeName){
                                visibility = View.INVISIBLE
                            }

                            with(bpiMarathonPrizeCheck){
                                visibility = View.INVISIBLE
                            }

                        }else{
                            bpiMarathonLevelNum.setBackgroundResource(R.drawable.bg_oval_red_3)

                            with(bpiMarathonButtonGetPrize){
                                visibility = View.INVISIBLE
                            }

                            with(bpiMarathonPrizeName){
                                visibility = View.VISIBLE
                                text = buildTypeMerge(levelInfo.name, levelInfo.nameStore)
                            }

                            with(bpiMarathonPrizeCheck){
                                visibility = View.VISIBLE
                                setImageResource(R.drawable.ic_check)
                            }
                        }
                    }
                    else -> {
                        // Completed: red number, both lines yellow and a check.
                        bpiMarathonLevelNum.setBackgroundResource(R.drawable.bg_oval_red_3)

                        bpiMarathonNextLine.setBackgroundResource(R.drawable.bg_rectangle_yellow_vgr)
                        bpiMarathonPrevLine.setBackgroundResource(R.drawable.bg_rectangle_yellow_vgr)

                        with(bpiMarathonButtonGetPrize){
                            visibility = View.INVISIBLE
                        }

                        with(bpiMarathonPrizeName){
                            visibility = View.VISIBLE
                            text = buildTypeMerge(levelInfo.name, levelInfo.nameStore)
                        }

                        with(bpiMarathonPrizeCheck){
                            visibility = View.VISIBLE
                            setImageResource(R.drawable.ic_check)
                        }

                    }
                }

                // Set on each bind; the position and isAwardActive are read when the tap happens,
                // not when the row was bound.
                root.setOnClickListener {
                    marathonLevelClickListener.invoke(
                        bpiMarathonPrizeIcon.drawable,
                        buildTypeMerge(levelInfo.name, levelInfo.nameStore) ?: "",
                        bindingAdapterPosition,
                        if(isAwardActive) 4 else 1
                    )
                }
            }
        }
    }

    /**
     * Type 20 is keyed by its texture; other types by typeId and awardId joined as strings, so
     * typeId 3 with awardId 15 gives "315".
     */
    fun getMapKey(levelInfo: LevelsInfo) = if (levelInfo.typeId == 20){
        levelInfo.texture.toString()
    }else{
        levelInfo.typeId.toString() + levelInfo.awardId.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            BlackPassMarathonItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return marathonLevels.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(marathonLevels[position])
    }
}
