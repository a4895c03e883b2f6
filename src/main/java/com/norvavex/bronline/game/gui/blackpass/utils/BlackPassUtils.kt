/*
 * Gathers the fixed numbers and strings shared by the black pass screens into one stateless
 * object, with no methods, so every value is read directly by name. Several groups share numbers
 * (0, 1, 2, -1 recur across unrelated sets), so a bare integer only has meaning together with the
 * group it was compared against. Every entry is a const val, which Kotlin inlines where it is
 * used, so a changed value only reaches code that is compiled again.
 */
package com.norvavex.bronline.game.gui.blackpass.utils

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public object BlackPassUtils {

    public const val BP_LOG: String = "BP_LOG"

    /**
     * Three experience amounts, one per name; nothing here links them to the status values further
     * down.
     */
    public const val EXP_IF_MARATHON: Int = 200
    public const val EXP_IF_PREMIUM: Int = 600
    public const val EXP_IF_STANDART: Int = 400

    public const val VALUE_OF_LEVEL_UP: Int = 1
    public const val TEST_DELAY: Long = 500L

    /**
     * The offsets TASK_ID_FIRST_POS (0), TASK_TYPE_FIRST_POS (1) and TASK_NUM_FIRST_POS (2) all
     * fall inside one group of this size (3).
     */
    public const val STEP_FOR_TASKS_JSON: Int = 3
    public const val DEFAULT_STRING: String = ""
    public const val IS_SUCCESSFULLY: Int = 1
    public const val IS_FAIL: Int = 0
    public const val TASK_ID_FIRST_POS: Int = 0
    public const val TASK_TYPE_FIRST_POS: Int = 1
    /**
     * Status numbers run ACTIVE 0, GET 1, DONE 2, NOT_ACTIVE 3, which is not the order they are
     * declared in.
     */
    public const val TASK_STATUS_TYPE_ACTIVE: Int = 0
    public const val TASK_STATUS_TYPE_NOT_ACTIVE: Int = 3
    public const val TASK_STATUS_TYPE_GET: Int = 1
    public const val TASK_STATUS_TYPE_DONE: Int = 2
    /**
     * The two sizes differ by 15, the same number as JSON_SIZE_FOR_MARATHON.
     */
    public const val TASK_SIZE_IF_WITH_PREMIUM: Int = 45
    public const val TASK_SIZE_IF_WITHOUT_PREMIUM: Int = 30

    public const val INT_REWARD_TRUE: Int = 1

    /**
     * MAX_LEVEL_FOR_OFFER (71) lies three levels below this cap of 74.
     */
    public const val MAX_BP_LEVEL: Int = 74

    public const val MIN_CLICK_DELAY: Long = 400L

    public const val FIRST_POSITION: Int = 0

    public const val AWARD_IS_GET_PRIZE: Int = 0
    public const val AWARD_IS_SHOW_PRIZE_IN_MARATHON: Int = 1
    public const val AWARD_IS_SHOW_PRIZE_IN_PRESENTS_PREVIEW: Int = 2
    public const val AWARD_IS_SHOW_PRIZE_IN_PRESENTS_COMPLETED: Int = 3
    public const val AWARD_IS_GET_PRIZE_IN_TASKS_OR_MARATHON: Int = 4

    public const val DEFAULT_DELUXE_PRICE: Int = 1699
    public const val DEFAULT_PREMIUM_PRICE: Int = 599
    public const val DEFAULT_LEVEL_PRICE: Int = 150

    public const val DEFAULT_LEVEL: Int = 0
    public const val DEFAULT_INT_0: Int = 0

    public const val ZERO_POINT_ONE_FLOAT: Float = 0.01f
    /**
     * These ids number deluxe as 0 and premium as 1, while the STATUS_ values below use 1 for
     * deluxe and 2 for premium, so the two sets cannot be swapped for each other.
     */
    public const val ID_PREMIUM_DELUXE: Int = 0
    public const val ID_PREMIUM: Int = 1

    public const val FIVE_FLOAT: Float = 5f

    /**
     * Layout numbers run 0 to 4 with no gaps once LAYOUT_MARATHON, LAYOUT_RATING and
     * LAYOUT_ACTIVATE are counted.
     */
    public const val LAYOUT_PASS: Int = 0
    public const val LAYOUT_TASKS: Int = 1

    public const val STATUS_STANDART: Int = 0
    public const val STATUS_PREMIUM_DELUXE: Int = 1
    public const val STATUS_PREMIUM: Int = 2

    public const val ITEM_IF_FROM_STANDART: Int = 0
    public const val ITEM_IF_FROM_PREMIUM: Int = 1
    public const val ITEM_IF_FROM_THIRD_COLUMN_PREMIUM: Int = 2

    public const val TYPE_REWARD_USUAL: Int = 0
    public const val TYPE_REWARD_SUPER: Int = 1

    public const val LAYOUT_MARATHON: Int = 2
    public const val LAYOUT_RATING: Int = 3
    public const val LAYOUT_ACTIVATE: Int = 4
    /**
     * These values (2 and 3) match LAYOUT_MARATHON and LAYOUT_RATING, so a value on its own does
     * not say which layout set it came from.
     */
    public const val JSON_LAYOUT_BP_ACTIVATE: Int = 2
    public const val JSON_LAYOUT_BP_TASKS: Int = 3

    public const val VALUE_IF_INIT_TASKS: Int = 2

    public const val TY_INITIALISATION: Int = 0
    public const val TY_CONFIRMATION: Int = 1
    public const val TY_GET_PRIZE: Int = 2
    public const val TY_UPDATE_EXP_AND_LEVEL: Int = 3
    /**
     * TY_CHANGE_LAYOUT matches TY_INITIALISATION (both 0), and TY_INIT_INTERFACE matches
     * TY_BP_SEND_JSON_TO_SERVER (both -1), so a check against one of a pair also accepts the
     * other.
     */
    public const val TY_CHANGE_LAYOUT: Int = 0
    public const val TY_INIT_INTERFACE: Int = -1
    public const val TY_SEND_OPEN_BP: Int = -2
    public const val TY_BP_SEND_JSON_TO_SERVER: Int = -1

    public const val VALUE_IF_WITH_PREMIUM: Int = 1
    public const val VALUE_IF_WITHOUT_PREMIUM: Int = 0

    /**
     * The dialog actions take each number from 0 to 4 exactly once.
     */
    public const val DIALOG_ACTION_APPLY_LEVEL_UP: Int = 0
    public const val DIALOG_ACTION_TOP_UP_YOUR_ACCOUNT: Int = 1
    public const val DIALOG_ACTION_EXCHANGE_TASK: Int = 2
    public const val DIALOG_ACTION_PURCHASE_PREMIUM: Int = 3
    public const val DIALOG_ACTION_PURCHASE_PREMIUM_DELUXE: Int = 4

    public const val JSON_SIZE_FOR_MARATHON: Int = 15
    public const val JSON_SIZE_FOR_STANDART: Int = 30

    public const val EXCHANGE_TASK_COST: Int = 10
    public const val LAST_CHANCE_FIRST_LEVEL: Int = 1
    public const val LAST_CHANCE_FIFTH_LEVEL: Int = 5
    public const val MAX_LEVEL_FOR_OFFER: Int = 71
    public const val TASK_NUM_FIRST_POS: Int = 2

    public const val DELAY_BUTTON_CLICK: Long = 250L
    public const val SECOND_POS_IN_RATING: Int = 1
    public const val THIRD_POS_IN_RATING: Int = 2
    public const val FIRST_POS_IN_RATING: Int = 0

    public const val TENTH_PART_OF_LEVEL: Int = 10
    public const val MAX_VALUE_OF_EXPERIENCE: Int = 1500
    public const val DAYS_LEFT_UNTIL_SEASON_FINISH_HINT: Int = 14

    // rewards type ID
    public const val ID_PRIZE_DISCOUNT_SERVICE: Int = 15
    public const val ID_PRIZE_DISCOUNT_VIP: Int = 17
    public const val ID_PRIZE_DISCOUNT_PRODUCT: Int = 16

    public const val ID_PRIZE_DISCOUNT_ACCESSORIES: Int = 13
    public const val ID_PRIZE_DISCOUNT_SET: Int = 14
    public const val ID_PRIZE_DISCOUNT_CAR: Int = 11
    public const val ID_PRIZE_DISCOUNT_SKIN: Int = 12
    public const val ID_PRIZE_ACCESSORIES: Int = 5
    /**
     * This -1 is not a prize id; the prize ids around it take each number from 0 to 20 exactly
     * once, declared out of numeric order.
     */
    public const val BP_DEF_VALUE_IS_PREMIUM: Int = -1

    public const val ID_PRIZE_TIME_CAR: Int = 2
    public const val ID_PRIZE_TIME_SKIN: Int = 10
    public const val ID_PRIZE_VIP_DAYS: Int = 19
    public const val ID_PRIZE_VIP_HOURS: Int = 4
    public const val ID_PRIZE_SET: Int = 9
    public const val ID_PRIZE_BLACK_COIN: Int = 3
    public const val ID_PRIZE_X2: Int = 18
    public const val ID_PRIZE_RULLET: Int = 6
    public const val ID_PRIZE_MONEY: Int = 1
    public const val ID_PRIZE_CAR: Int = 8
    public const val ID_PRIZE_EXP: Int = 0
    public const val ID_PRIZE_SKIN: Int = 7
    public const val ID_PRIZE_VINYL: Int = 20
}
