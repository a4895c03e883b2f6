/*
 * Shows one row per level, with a premium reward on top and a standard reward below. Each row also
 * has a Compose progress segment, titles, lock and check icons, get or received buttons and Lottie
 * animations. State comes from initItemsWithPremiumStatus, setPremiumStatus and updateLevelStatus.
 * The third call among them does the first full refresh and sets isInitInterface; after that the
 * last two rebind only a range of rows ending just past the current level. Each bind sets the
 * images and click listeners, then draws the progress line, titles and status in that order,
 * because prepareStatus overrides alpha and listeners set earlier.
 */
package com.norvavex.bronline.game.gui.blackpass.adapters

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassPresentItemRelativeBinding
import com.norvavex.bronline.game.common.composemanager.ComposeViewManager
import com.norvavex.bronline.game.core.enums.CommonRarityEnum
import com.norvavex.bronline.game.core.extension.isNull
import com.norvavex.bronline.game.core.extension.setMargins
import com.norvavex.bronline.game.core.extension.toDp
import com.norvavex.bronline.game.core.utils.buildTypeMerge
import com.norvavex.bronline.game.gui.blackpass.data.StandartAndPremiumPresents
import com.norvavex.bronline.game.gui.blackpass.data.StatusForPresents
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassPresentsViewModel
import com.norvavex.bronline.game.model.remote.response.blackpass.LevelsInfo
import com.norvavex.bronline.game.ui.blackPass.uiblock.BlackPassProgressBar

private const val DEFAULT_DURATION = 300L

@Deprecated(message = "переписано на compose")
@SuppressLint("NotifyDataSetChanged")
class BlackPassPresentAdapter(
    val viewModel: BlackPassPresentsViewModel
) : RecyclerView.Adapter<BlackPassPresentAdapter.ViewHolder>() {

    /**
     * Whether the premium (top) rewards are unlocked for rows up to the current level; the bottom
     * rewards do not depend on it.
     */
    private var premiumStatus: Boolean = false
    /**
     * bind indexes both lists by the same position while getItemCount uses the standard list, so
     * the premium list must be at least as long.
     */
    private var presentItems: StandartAndPremiumPresents =
        StandartAndPremiumPresents(emptyList(), emptyList(), 0)
    /**
     * These two only affect the current row: true shows the Get button and animation for that
     * side, false shows it as received.
     */
    private var isRewardStandart: Boolean = false
    private var isRewardPremium: Boolean = false
    private var initCounter: Int = 0
    private var isInitInterface: Boolean = false
    /**
     * First row of the range that updateLevelStatus rebinds. It starts at 0, so the first update
     * after the full refresh rebinds from row 0.
     */
    private var oldPosition: Int = 0
    /**
     * 1-based level; posForCurrentLevel turns it into a row index.
     */
    private var currentLevel: Int = 0
    /**
     * Margins in dp, converted with toDp when applied. Super rewards get 1 on the left, right and
     * bottom of the icon; usual rewards get marginForUsualReward.
     */
    private val marginsForSuperReward: Int = 1
    private var marginForUsualReward: Int = 0
    /**
     * Scales for the super reward animation and for the whole reward item; usual items are set
     * back to 1.
     */
    private val superRewardAnimationScaleX: Float = 1.5f
    private val superRewardAnimationScaleY: Float = 1.2f
    private val scaleYForSuperReward: Float = 1.1f
    private val scaleYForUsualReward: Float = 1f
    /**
     * Read once when the adapter is built. The adapter keeps that map object, so a later
     * replacement of the view model's value is not seen by setImage.
     */
    private val items = viewModel.mutableMapPresents.value
    /**
     * Drawable alpha on the 0..255 scale; 100 leaves the icon about 39% opaque.
     */
    private val alphaForUnavailableRewards = 100
    private val alphaForAvailableRewards = 255
    /**
     * lateinit, so it must be assigned before the first tap. It receives the icon drawable, the
     * title ("" when buildTypeMerge gives null), the row position, a row code, a click code, the
     * reward type and the rarity; the codes are listed in bind.
     */
    lateinit var presentItemClickListener: (
        imageView: Drawable,
        title: String,
        pos: Int,
        receivedPosition: Int,
        buttonPosition: Int,
        typeReward: Int,
        rarity: CommonRarityEnum
    ) -> Unit
    /**
     * Called from the progress bar's onClick; also lateinit.
     */
    lateinit var levelUpClickListener: () -> Unit

    /**
     * Counts toward the first refresh but has no branch for later calls: once isInitInterface is
     * set, a new list is stored without notifying the adapter.
     */
    fun initItemsWithPremiumStatus(
        presentItems: StandartAndPremiumPresents
    ) {
        this.presentItems = presentItems
        initCounter++
        if (initCounter == COUNTER_FOR_INIT_INTERFACE) {
            notifyDataSetChanged()
            isInitInterface = true
        }
    }

    /**
     * After the first refresh it rebinds rows 0 through posForCurrentLevel + 1, provided the
     * standard list is longer than posForCurrentLevel. With currentLevel 5 and ten rows, rows 0 to
     * 5 are rebound.
     */
    fun setPremiumStatus(premiumStatus: Boolean) {
        this.premiumStatus = premiumStatus

        if (!isInitInterface) {
            initCounter++
            if (initCounter == COUNTER_FOR_INIT_INTERFACE) {
                notifyDataSetChanged()
                isInitInterface = true
            }
        } else {
            if (presentItems.standartPresents.size > posForCurrentLevel) {
                for (i in 0..posForCurrentLevel + 1) {
                    notifyItemChanged(
                        i
                    )
                }
            }
        }
    }

    /**
     * After the first refresh it rebinds from oldPosition to the row after the current one, then
     * moves oldPosition to the current row. With oldPosition 2 and a new currentLevel of 5, rows 2
     * to 5 rebind and oldPosition becomes 4.
     */
    fun updateLevelStatus(newStatus: StatusForPresents) {
        currentLevel = newStatus.currentLevel
        isRewardStandart = newStatus.isRewardStandart
        isRewardPremium = newStatus.isRewardPremium

        if (!isInitInterface) {
            initCounter++
            if (initCounter == COUNTER_FOR_INIT_INTERFACE) {
                notifyDataSetChanged()
                isInitInterface = true
            }
        } else {
            if (presentItems.standartPresents.size > posForCurrentLevel) {
                // we need to change not only position for current level
                // we also need to change previous level because we have
                // a progressBar
                for (i in oldPosition..posForCurrentLevel + 1) {
                    notifyItemChanged(i)
                }
                oldPosition = posForCurrentLevel
            }
        }
    }

    private fun getMapKey(mainObj: LevelsInfo): String {
        return if(mainObj.typeId == 20)
            mainObj.texture.toString()
        else
            mainObj.typeId.toString() + mainObj.awardId
    }

    /**
     * Detaching cancels both Lottie animations of the row; attaching resumes only the ones still
     * visible, so a hidden animation stays stopped.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.cancelAnimation()
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.resumeAnimation()
    }

    inner class ViewHolder(val binding: BlackPassPresentItemRelativeBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun cancelAnimation() {
            with(binding) {
                lottieAnimationTop.cancelAnimation()
                lottieAnimationBot.cancelAnimation()
            }
        }

        fun resumeAnimation() {
            with(binding) {
                if (lottieAnimationBot.visibility == View.VISIBLE) {
                    lottieAnimationBot.resumeAnimation()
                }
                if (lottieAnimationTop.visibility == View.VISIBLE) {
                    lottieAnimationTop.resumeAnimation()
                }
            }
        }

        fun bind() {
            with(binding) {

                // Both rewards come from the same index, the holder's current adapter position
                // rather than the position given to onBindViewHolder.
                val premiumPresent = presentItems.premiumPresents[bindingAdapterPosition]
                val standartPresent = presentItems.standartPresents[bindingAdapterPosition]

                bppiTopTitle.text = buildTypeMerge(premiumPresent.name, premiumPresent.nameStore)
                bppiBottomTitle.text =
                    buildTypeMerge(standartPresent.name, standartPresent.nameStore)

                setImage(premiumPresent, bppiTopIcon, bindingAdapterPosition)
                setImage(standartPresent, bppiBottomIcon, bindingAdapterPosition)

                // row code: 1 - premium, 0 - standart; click code: 0 - "get" button,
                // 2 - locked/unavailable, 3 - received
                bppiTopButtonGet.setOnClickListener {
                    // Set on every bind before prepareStatus. Where prepareStatus shows the
                    // received state it removes this listener again, so a received button has
                    // none.
                    presentItemClickListener(
                        bppiTopIcon.drawable,
                        buildTypeMerge(premiumPresent.name, premiumPresent.nameStore) ?: "",
                        bindingAdapterPosition,
                        1,
                        0,
                        premiumPresent.typeReward,
                        premiumPresent.rarityEnum
                    )
                }

                bppiBottomButtonGet.setOnClickListener {
                    presentItemClickListener(
                        bppiBottomIcon.drawable,
                        buildTypeMerge(standartPresent.name, standartPresent.nameStore) ?: "",
                        bindingAdapterPosition,
                        0,
                        0,
                        standartPresent.typeReward,
                        standartPresent.rarityEnum
                    )
                }

                bppiTopIcon.setOnClickListener {
                    presentItemClickListener(
                        bppiTopIcon.drawable,
                        buildTypeMerge(premiumPresent.name, premiumPresent.nameStore) ?: "",
                        bindingAdapterPosition,
                        1,
                        when {
                            // Top click code from the button: Get text and visible gives 0, Get
                            // text and hidden gives 2, and any other text gives 3 when visible and
                            // 2 when hidden. A future row, whose button is hidden, reports 2.
                            bppiTopButtonGet.text ==
                                    root.context.resources.getString(R.string.common_get) -> {
                                if (bppiTopButtonGet.visibility == View.VISIBLE) 0
                                else {
                                    if (bppiTopButtonGet.visibility == View.VISIBLE) 3
                                    else 2
                                }
                            }
                            bppiTopButtonGet.visibility == View.VISIBLE -> 3
                            else -> 2
                        },
                        premiumPresent.typeReward,
                        premiumPresent.rarityEnum
                    )
                }

                bppiBottomIcon.setOnClickListener {
                    presentItemClickListener(
                        bppiBottomIcon.drawable,
                        buildTypeMerge(standartPresent.name, standartPresent.nameStore) ?: "",
                        bindingAdapterPosition,
                        0,
                        when {
                            // Bottom click code: a visible Get button gives 0; otherwise rows
                            // after the current level give 2 and the rest give 3. With
                            // currentLevel 5, row index 6 reports 2 and row index 3 reports 3.
                            bppiBottomButtonGet.text ==
                                    root.context.resources.getString(R.string.common_get) -> {
                                if (bppiBottomButtonGet.visibility == View.VISIBLE) 0
                                else {
                                    if (posForCurrentLevel < bindingAdapterPosition)
                                        2
                                    else
                                        3
                                }
                            }
                            else -> {
                                if (posForCurrentLevel < bindingAdapterPosition)
                                    2
                                else
                                    3

                            }
                        },
                        standartPresent.typeReward,
                        standartPresent.rarityEnum
                    )
                }

                // These must run after setImage and the listeners above, because prepareStatus
                // overrides the icon alpha by premium state and strips listeners from received
                // buttons.
                prepareProgressLine(this, bindingAdapterPosition)
                prepareTitle(this, bindingAdapterPosition, premiumPresent, standartPresent)
                prepareStatus(this, bindingAdapterPosition, premiumPresent, standartPresent)
            }
        }
    }

    /**
     * With currentLevel 3 (index 2), position 3 is dimmed and position 2 is not.
     */
    fun setImage(item: LevelsInfo, imageView: ImageView, position: Int) {
        // This will let us gray out the reward if it's not acquired due to the fact
        // that the level is not high enough
        val alpha = if (position > posForCurrentLevel)
            alphaForUnavailableRewards
        else
            alphaForAvailableRewards

        // The map is keyed by the reward's name. When currentItem.isNull() holds, the view model's
        // setCurrentItemImmediately gets the item and the view; otherwise the stored bitmap is
        // shown.
        val currentItem = items[item.name]
        if(currentItem.isNull()) {
            viewModel.setCurrentItemImmediately(item, imageView)
        } else imageView.setImageBitmap(currentItem)

        // mutate() gives this drawable its own state, so the alpha set next does not spread to
        // other drawables sharing that state.
        imageView.drawable?.mutate()
        imageView.drawable?.alpha = alpha
    }

    fun prepareProgressLine(
        binding: BlackPassPresentItemRelativeBinding,
        currentPosition: Int
    ) {
        with(binding) {
            // realPosition is the row's 1-based level. Rows at level 75 or higher that equal
            // currentLevel get 50, and currentLevel 0 gives 0. Below level 75, the row right after
            // the current level gets 5; reached rows get 100 and the others 0. With currentLevel
            // 5, row index 4 gets 100, index 5 gets 5 and index 6 gets 0.
            val realPosition = currentPosition + 1
            var progress = 0
            // True for the row whose level equals currentLevel; it is passed on as isFinish.
            val isLastLevel = currentLevel == realPosition
            val isCurrentLvlActive = currentLevel == currentPosition
            val isNotSuperReward = realPosition < 75

            progress = if (!isNotSuperReward && currentLevel == realPosition) {
                50
            } else {
                if (currentLevel == 0) {
                    0
                } else {
                    if (isCurrentLvlActive && isNotSuperReward) {
                        5
                    } else {
                        if (currentLevel >= realPosition)
                            100
                        else
                            0
                    }
                }
            }

            // The composable content is set anew on every bind. The bar reads the season icon from
            // the view model's ui state, while the values above are fixed at bind time.
            ComposeViewManager.setComposableContentForKotlin(progressBar) {
                val state = viewModel.uiState.collectAsStateWithLifecycle().value
                BlackPassProgressBar(
                    currentPosition = realPosition,
                    isFinish = isLastLevel,
                    res = state.seasonIcon,
                    isVisibilityYellowProgressBot = isCurrentLvlActive && isNotSuperReward,
                    currentColor = if (currentLevel >= realPosition)
                        R.color.yellow
                    else
                        R.color.transparent,
                    progress = progress,
                    onClick = {
                        levelUpClickListener()
                    }
                )
            }
        }
    }

    fun prepareTitle(
        binding: BlackPassPresentItemRelativeBinding,
        currentPosition: Int,
        premiumItem: LevelsInfo,
        standartItem: LevelsInfo
    ) {
        // Super rewards always get the yellow background with white text. Otherwise the top title
        // is active (yellow with black text) only for rows up to the current one while
        // premiumStatus is on. The bottom title is active for every row up to the current one, and
        // future rows are gray with white text.
        with(binding) {
            // typeReward 1 marks a super reward
            if(premiumItem.typeReward == 1)
                prepareTitleIfSuper(bppiTopTitle)
            else
                when {
                    //passed
                    currentPosition < posForCurrentLevel -> {
                        if (premiumStatus)
                            prepareTitleIfActive(bppiTopTitle)
                        else
                            prepareTitleIfNotActive(bppiTopTitle)
                    }
                    //current
                    currentPosition == posForCurrentLevel -> {
                        if (premiumStatus)
                            prepareTitleIfActive(bppiTopTitle)
                        else
                            prepareTitleIfNotActive(bppiTopTitle)
                    }
                    //future
                    else -> prepareTitleIfNotActive(bppiTopTitle)
                }

            if(standartItem.typeReward == 1)
                prepareTitleIfSuper(bppiBottomTitle)
            else
                when {
                    //passed
                    currentPosition < posForCurrentLevel -> prepareTitleIfActive(bppiBottomTitle)
                    //current
                    currentPosition == posForCurrentLevel -> prepareTitleIfActive(bppiBottomTitle)
                    //future
                    else -> prepareTitleIfNotActive(bppiBottomTitle)
                }
        }
    }

    fun prepareTitleIfActive(currentTitle: TextView) {
        currentTitle.run {
            setBackgroundResource(R.drawable.bg_rectangle_yellow_crt6)
            setTextColor(Color.BLACK)
        }
    }

    fun prepareTitleIfNotActive(currentTitle: TextView) {
        currentTitle.run {
            setBackgroundResource(R.drawable.bg_rectangle_gray_crt6)
            setTextColor(Color.WHITE)
        }
    }

    /**
     * Differs from prepareTitleIfActive only by its white text.
     */
    fun prepareTitleIfSuper(currentTitle: TextView) {
        currentTitle.run {
            setBackgroundResource(R.drawable.bg_rectangle_yellow_crt6)
            setTextColor(Color.WHITE)
        }
    }

    fun prepareStatus(
        binding: BlackPassPresentItemRelativeBinding,
        currentPosition: Int,
        premiumItem: LevelsInfo,
        standartItem: LevelsInfo
    ) {
        with(binding) {
            // Passed rows show checks and received buttons, with the top dimmed and locked when
            // premiumStatus is off. The current row shows Get buttons and plays animations where
            // isRewardPremium or isRewardStandart is set. Future rows show locks with hidden
            // buttons and run the red gradient animation only for super rewards.
            when {
                //passed
                currentPosition < posForCurrentLevel -> {
                    if (premiumStatus) {
                        bppiTopIconCheck.visibility = View.VISIBLE
                        bppiTopIconLock.visibility = View.INVISIBLE
                        bppiTopIcon.drawable?.alpha = alphaForAvailableRewards
                        setButtonReceivedVisible(bppiTopButtonGet)
                    } else {
                        bppiTopIconCheck.visibility = View.INVISIBLE
                        bppiTopIconLock.visibility = View.VISIBLE
                        bppiTopIcon.drawable?.alpha = alphaForUnavailableRewards
                    }

                    bppiBottomIcon.drawable?.alpha = alphaForAvailableRewards
                    lottieAnimationTop.visibility = View.INVISIBLE
                    lottieAnimationBot.visibility = View.INVISIBLE
                    bppiBottomIconCheck.visibility = View.VISIBLE
                    bppiBottomIconLock.visibility = View.INVISIBLE
                    bppiTopIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)
                    bppiBottomIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)
                    setButtonReceivedVisible(bppiBottomButtonGet)
                }
                //current
                currentPosition == posForCurrentLevel -> {

                    if (premiumStatus) {
                        if (isRewardPremium) {
                            setButtonGetVisible(bppiTopButtonGet)
                            lottieAnimationTop.visibility = View.VISIBLE
                            lottieAnimationTop.playAnimation()
                            bppiTopIconCheck.visibility = View.VISIBLE
                        } else {
                            setButtonReceivedVisible(bppiTopButtonGet)
                            lottieAnimationTop.visibility = View.INVISIBLE
                            bppiTopIconCheck.visibility = View.VISIBLE
                        }
                        bppiTopIcon.drawable?.alpha = alphaForAvailableRewards
                        bppiTopIconLock.visibility = View.INVISIBLE

                    } else {
                        bppiTopIcon.drawable?.alpha = alphaForUnavailableRewards
                        lottieAnimationTop.visibility = View.INVISIBLE
                        bppiTopButtonGet.visibility = View.INVISIBLE
                        bppiTopIconCheck.visibility = View.INVISIBLE
                        bppiTopIconLock.visibility = View.VISIBLE
                    }


                    if (isRewardStandart) {
                        setButtonGetVisible(bppiBottomButtonGet)
                        bppiBottomIcon.drawable?.alpha = alphaForAvailableRewards
                        bppiBottomIconCheck.visibility = View.INVISIBLE
                        lottieAnimationBot.visibility = View.VISIBLE
                        lottieAnimationBot.playAnimation()
                    } else {
                        bppiBottomIcon.drawable?.alpha = alphaForAvailableRewards
                        setButtonReceivedVisible(bppiBottomButtonGet)
                        lottieAnimationBot.visibility = View.INVISIBLE
                        bppiBottomIconCheck.visibility = View.VISIBLE
                    }
                    bppiBottomIconLock.visibility = View.INVISIBLE

                    bppiTopIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)
                    bppiBottomIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)
                }
                //future
                else -> {
                    lottieAnimationTop.visibility = View.INVISIBLE
                    lottieAnimationBot.visibility = View.INVISIBLE
                    bppiTopButtonGet.visibility = View.INVISIBLE
                    bppiTopIconCheck.visibility = View.INVISIBLE
                    bppiTopIconLock.visibility = View.VISIBLE
                    bppiTopIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)

                    bppiBottomButtonGet.visibility = View.INVISIBLE
                    bppiBottomIconCheck.visibility = View.INVISIBLE
                    bppiBottomIconLock.visibility = View.VISIBLE
                    bppiBottomIcon.background =
                        ContextCompat.getDrawable(binding.root.context, R.drawable.bg_rectangle_blue_crb6)

                    // Super rewards show again the animation hidden a few lines above.
                    if (premiumItem.typeReward == 1) {
                        runSuperRewardAnimation(lottieAnimationTop)
                    } else {
                        lottieAnimationTop.visibility = View.INVISIBLE
                    }
                    if (standartItem.typeReward == 1) {
                        runSuperRewardAnimation(lottieAnimationBot)
                    } else {
                        lottieAnimationBot.visibility = View.INVISIBLE
                    }
                }
            }

            // Runs after the status so that margins, title background and item scale match the
            // reward type on recycled rows too.
            setSuperAndUsualReward(premiumItem, bppiTopItem, bppiTopIcon, bppiTopTitle, root.context.resources)
            setSuperAndUsualReward(
                standartItem,
                bppiBottomItem,
                bppiBottomIcon,
                bppiBottomTitle,
                root.context.resources
            )
        }
    }

    /**
     * The icon click handlers compare the button text with common_get, so this text is what yields
     * click code 0.
     */
    fun setButtonGetVisible(buttonGet: TextView) {
        buttonGet.run {
            background = ContextCompat.getDrawable(context, R.drawable.bg_button_red_2)
            text = context.resources.getString(R.string.common_get)
            isClickable = true
            visibility = View.VISIBLE
        }
    }

    /**
     * Clears the click listener; the next bind sets it again before prepareStatus runs.
     */
    fun setButtonReceivedVisible(buttonReceived: TextView) {
        buttonReceived.run {
            background = ContextCompat.getDrawable(context, R.drawable.bp_button_received)
            text = context.resources.getString(R.string.common_received)
            setOnClickListener(null)
            visibility = View.VISIBLE
        }
    }

    fun setSuperAndUsualReward(
        item: LevelsInfo,
        bppiItem: ViewGroup,
        bppiIcon: ImageView,
        bppiTitle: TextView,
        resources: Resources
    ) {
        // Super: 1 dp margins, a yellow title background (prepareTitle already gave the same) and
        // the item scaled to 1.1 vertically. Usual: marginForUsualReward margins and scale 1,
        // keeping the title background from prepareTitle.
        if (item.typeReward == 1) {
            bppiIcon.setMargins(
                left = marginsForSuperReward.toDp,
                right = marginsForSuperReward.toDp,
                bottom = marginsForSuperReward.toDp
            )
            bppiTitle.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.bg_rectangle_yellow_crt6,
                null
            )
            bppiItem.scaleY = scaleYForSuperReward
        } else {
            bppiIcon.setMargins(
                left = marginForUsualReward.toDp,
                right = marginForUsualReward.toDp,
                bottom = marginForUsualReward.toDp
            )
            bppiItem.scaleY = scaleYForUsualReward
        }
    }

    /**
     * Sets the red gradient animation, shows and plays it, and stretches it 1.5 times in width and
     * 1.2 times in height.
     */
    fun runSuperRewardAnimation(lottieAnimation: LottieAnimationView) {
        lottieAnimation.setAnimation(R.raw.anim_bp_red_gradient)
        lottieAnimation.visibility = View.VISIBLE
        lottieAnimation.playAnimation()
        lottieAnimation.scaleX = superRewardAnimationScaleX
        lottieAnimation.scaleY = superRewardAnimationScaleY
    }

    /**
     * Row index of the current level; currentLevel 0 gives -1, so every row is treated as future.
     */
    val posForCurrentLevel: Int
        get() = currentLevel - 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = BlackPassPresentItemRelativeBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    /**
     * The row count follows the standard list only.
     */
    override fun getItemCount(): Int = presentItems.standartPresents.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemId(position: Int): Long = position.toLong()


    companion object {
        // Number of state calls, from any of the three entry points, before the first full
        // refresh.
        const val COUNTER_FOR_INIT_INTERFACE = 3
    }
}
