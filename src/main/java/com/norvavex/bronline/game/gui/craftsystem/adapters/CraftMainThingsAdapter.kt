/*
 * Lists craft items in a RecyclerView and shows a blocking overlay on each row whose required
 * level is not met. Each holder subscribes to the view model's newMediatorLevels and compares the
 * incoming tableSawLevel and skillLevel with the item's craftingChance, using rules picked by
 * windowType (1 or 2). The adapter-wide oldCheckedPosition and ifFirstShow let the first unlocked
 * row be selected automatically. Clicks on unlocked rows move the selection, with a shared
 * throttle on mainRoot.blockTimer. Any bound row whose ifClicked is true is reported to the view
 * model as the current thing.
 */
package com.norvavex.bronline.game.gui.craftsystem.adapters

import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CraftThingItemBinding
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.extension.lifecycleOwner
import com.norvavex.bronline.game.gui.CustomTypefaceSpanTextStyleBold
import com.norvavex.bronline.game.gui.craftsystem.GUICraftSystem
import com.norvavex.bronline.game.gui.craftsystem.data.CraftItemObj
import com.norvavex.bronline.game.gui.craftsystem.data.CraftLevelsObj
import com.norvavex.bronline.game.gui.craftsystem.renderItem
import com.norvavex.bronline.game.gui.craftsystem.viewmodel.CraftSystemViewModel

/**
 * CraftMainThingsAdapter - адаптер для отображения списка доступных предметов в меню крафта.
 *
 * @property mainRoot - ссылка на родительский класс GUICraftSystem
 * @property windowType - текущий тип окна
 * @property mainThings - список предметов, доступных для крафта
 * @property craftSystemViewModel - ViewModel для управления данными крафт-системы
 */
@Deprecated("Старая реализация")
class CraftMainThingsAdapter(
    val mainRoot: GUICraftSystem,
    val windowType: Int,
    val mainThings: List<CraftItemObj>,
    val craftSystemViewModel: CraftSystemViewModel?,
) : RecyclerView.Adapter<CraftMainThingsAdapter.ViewHolder>() {

    /**
     * Adapter position of the selected row, shared by all holders; -1 means nothing has been
     * selected yet.
     */
    var oldCheckedPosition = -1
    /**
     * Turned off by the first auto-selection, so rows that unlock later are never auto-selected.
     */
    var ifFirstShow = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CraftThingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return mainThings.size
    }

    /**
     * All display, observing and click handling happens in ViewHolder.bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mainThings[position])
    }

    /**
     * ViewHolder - хранит и управляет отображением отдельного предмета для крафта.
     *
     * @property binding - объект привязки для элемента списка предметов
     */
    inner class ViewHolder(
        val binding: CraftThingItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The observer this holder last registered, kept so that a recycled holder can detach it
         * before observing for its new item.
         */
        private var levelsObserver: Observer<CraftLevelsObj>? = null

        /**
         * Привязывает данные предмета к элементу списка.
         * Наблюдает за изменениями уровней через craftSystemViewModel и обновляет отображение.
         *
         * @param thing - данные предмета для отображения
         */
        fun bind(thing: CraftItemObj) {
            // Without a lifecycle owner from the context, nothing is bound at all: no name, image,
            // background or click listener.
            binding.root.context.lifecycleOwner()?.let {
                // Removing the previous observer stops a recycled holder from being updated by the
                // level rules of the item it showed before.
                levelsObserver?.let { old -> craftSystemViewModel?.newMediatorLevels?.removeObserver(old) }
                val observer = Observer<CraftLevelsObj> { levels: CraftLevelsObj ->
                    when(windowType) {
                        // In this window only tableSawLevel counts: with tableSawLevel 3,
                        // craftingChance 2 unlocks the row and craftingChance 4 shows the overlay.
                        2 -> {
                            if (levels.tableSawLevel >= thing.craftingChance) {
                                binding.thingIsBlockedBg.visibility = View.INVISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.INVISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.INVISIBLE

                                // Only the first row found unlocked while nothing is selected gets
                                // auto-selected; its ifClicked flag is set here and drawn by bind.
                                if (oldCheckedPosition == -1 && ifFirstShow) {
                                    oldCheckedPosition = adapterPosition
                                    ifFirstShow = false
                                    thing.ifClicked = true
                                }

                            } else {
                                val builderEnough: Spannable = SpannableString(binding.root.context.getText(R.string.craft_thing_is_blocked_info_for_workshop))
                                // The !! throws if the font cannot be loaded.
                                val typeface = ResourcesCompat.getFont(binding.root.context, R.font.montserrat_bold)!!
                                // The bold span covers the whole message.
                                builderEnough.setSpan(CustomTypefaceSpanTextStyleBold("", typeface), 0, builderEnough.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                binding.thingIsBlockedTextInfo.text = builderEnough

                                binding.thingIsBlockedBg.visibility = View.VISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.VISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.VISIBLE
                            }
                        }

                        // Branches are tried in order: both levels sufficient, both too low, only
                        // the table saw too low, and otherwise a skill message; any skillLevel of
                        // -1 skips the first two branches.
                        1 -> {
                            val tableSawLevelHelper = JNIActivity.getContext().resources.getStringArray(R.array.table_saw_levels)

                            if (levels.tableSawLevel >= thing.craftingChance &&
                                levels.skillLevel != -1 &&
                                levels.skillLevel >= thing.craftingChance) {
                                binding.thingIsBlockedBg.visibility = View.INVISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.INVISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.INVISIBLE

                                if (oldCheckedPosition == -1 && ifFirstShow) {
                                    oldCheckedPosition = adapterPosition
                                    ifFirstShow = false
                                    thing.ifClicked = true
                                }

                            } else if (levels.tableSawLevel < thing.craftingChance &&
                                levels.skillLevel != -1 &&
                                levels.skillLevel < thing.craftingChance) {

                                // Updates the text only when the array has an entry at index
                                // craftingChance; otherwise the view keeps the text it already
                                // had.
                                if (tableSawLevelHelper.size > thing.craftingChance) {
                                    binding.thingIsBlockedTextInfo.text = binding.root.context.getString(R.string.craft_thing_is_blocked_info_table_saw_level, tableSawLevelHelper[thing.craftingChance])
                                }

                                binding.thingIsBlockedBg.visibility = View.VISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.VISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.VISIBLE
                            } else if (levels.tableSawLevel < thing.craftingChance) {
                                if (tableSawLevelHelper.size > thing.craftingChance) {
                                    binding.thingIsBlockedTextInfo.text = binding.root.context.getString(R.string.craft_thing_is_blocked_info_table_saw_level, tableSawLevelHelper[thing.craftingChance])
                                }
                                binding.thingIsBlockedBg.visibility = View.VISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.VISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.VISIBLE
                            } else {
                                // Example: tableSawLevel 2, skillLevel 1, craftingChance 2 fails
                                // the three earlier checks, so this branch runs and the message
                                // gets the number 3 (craftingChance + 1).
                                val builderCURR = SpannableString(binding.root.context.getString(R.string.craft_thing_is_blocked_info_skill, thing.craftingChance + 1))
                                val typeface = ResourcesCompat.getFont(binding.root.context, R.font.montserrat_bold)!!
                                // Bold is applied to the fixed character range from 10 to 19 of
                                // the formatted message.
                                builderCURR.setSpan(CustomTypefaceSpanTextStyleBold("", typeface), 10, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                binding.thingIsBlockedTextInfo.text = builderCURR

                                binding.thingIsBlockedBg.visibility = View.VISIBLE
                                binding.thingIsBlockedInfoBg.visibility = View.VISIBLE
                                binding.thingIsBlockedTextInfo.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                // Stored before observing so the next bind can remove exactly this observer.
                levelsObserver = observer
                craftSystemViewModel?.newMediatorLevels?.observe(it, observer)

                // устанавливаем отрисовку предмета в ImageView
                binding.thingName.text = thing.itemName
                // The result of renderItem is written back to thing.thingBitmap, and it is passed
                // in again on the next bind.
                thing.thingBitmap = renderItem(thing.thingBitmap, thing.itemId, thing.modelId, binding.thingImage)

                // A selected row gets the light background and is set as the view model's current
                // thing on every bind.
                if (thing.ifClicked) {
                    binding.root.background = AppCompatResources.getDrawable(binding.root.context, R.drawable.bg_rectangle_white15_cr6)
                    craftSystemViewModel?.setCurrentThing(thing)
                } else {
                    binding.root.background = AppCompatResources.getDrawable(binding.root.context, R.drawable.bg_rectangle_gray40_cr6)
                }

                binding.root.setOnClickListener {
                    // The overlay's visibility doubles as the lock state, so only rows the
                    // observer marked as unlocked react to clicks.
                    if (binding.thingIsBlockedBg.visibility == View.INVISIBLE) {
                        // The timer lives on mainRoot and is shared by every row: for example,
                        // after a click is accepted at 10000 ms, a click at 11500 ms (1500 < 2000)
                        // only calls showError.
                        if ((System.currentTimeMillis() - mainRoot.blockTimer) >= 2000) {
                            mainRoot.blockTimer = System.currentTimeMillis()
                            thing.ifClicked = true
                            // Rebinding this row repaints it as selected and passes it to
                            // setCurrentThing.
                            notifyItemChanged(adapterPosition)

                            // Clearing the old row's flag and rebinding it keeps at most one
                            // highlighted item; clicking the already selected row changes nothing
                            // here.
                            if (oldCheckedPosition != -1 && oldCheckedPosition != adapterPosition) {
                                mainThings[oldCheckedPosition].ifClicked = false
                                notifyItemChanged(oldCheckedPosition)
                            }
                            // Recorded after the old row is cleared, so the next click can find
                            // and unselect this row.
                            oldCheckedPosition = adapterPosition
                        } else {
                            mainRoot.craftSystemActionWithJSON?.showError()
                        }
                    }
                }
            }
        }
    }
}
