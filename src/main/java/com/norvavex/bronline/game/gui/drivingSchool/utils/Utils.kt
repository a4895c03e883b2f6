/*
 * Holds the fixed catalogue of road and water signs for the driving-school screens, along with
 * integer and string constants shared by that feature. Each list is an ArrayList filled once, when
 * the object is first initialised, and published under the read-only List type. Each element pairs
 * a main sign (title, description, icon) with a second sign in the more, moreDescription and
 * moreIcon fields. The three road-sign lists share the same first eleven pairs and differ only in
 * their trailing entries, while the two radial-menu lists also carry pos and morePos numbers. In
 * all six lists only the final entry has isUseInGivingInfo set to false.
 */
package com.norvavex.bronline.game.gui.drivingSchool.utils

import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.drivingSchool.data.SignObj

/**
 * As a Kotlin object, its lists are built once, on the first access to a non-const member, under
 * the JVM class-initialisation lock, so every caller shares the same instances. Reading a const
 * val does not trigger that initialisation, because the compiler copies the constant's value into
 * the calling code.
 */
object Utils {

    /**
     * Category codes run from 0 to 4 without gaps, so they can also serve as indices into a
     * five-element array. Because they are const, their values are inlined into callers at compile
     * time, and changing one requires rebuilding every caller.
     */
    const val CATEGORY_A = 0
    const val CATEGORY_B = 1
    const val CATEGORY_C = 2
    const val CATEGORY_D = 3
    const val CATEGORY_SHIP = 4
    /**
     * QUEST_STEP takes 5, the value after CATEGORY_SHIP, so it differs from every category code. A
     * value in the range 0 to 4 would be indistinguishable from a category if both were compared
     * against the same integer.
     */
    const val QUEST_STEP = 5
    const val LOG_VIEW = "LOG_DRIVING"
    /**
     * Declared as a Long literal rather than an Int, so it can be passed where a Long is required
     * without conversion. Its value is 1000.
     */
    const val TIME_DELAYED_1000 = 1000L
    /**
     * OLD_POS and CURRENT_STATUS are just the values 0 and 1, so they can address the two slots of
     * a pair or a two-element array. They share those values with STATUS_DEFAULT, STATUS_CHECKED,
     * CATEGORY_A and CATEGORY_B, all plain Ints, so the compiler cannot catch one being passed
     * where another is meant.
     */
    const val OLD_POS = 0
    const val CURRENT_STATUS = 1
    /**
     * This prefix matches the start of the numbered drawable names used below, such as ds_icon_44
     * in the ship list and ds_icon_7 in the radial-menu lists.
     */
    const val DRIVING_SCHOOL_ICON_TAG = "ds_icon_"
    /**
     * Only 0 and 1 are named as statuses, so any other integer matches neither constant and falls
     * through every comparison against them.
     */
    const val STATUS_DEFAULT = 0
    const val STATUS_CHECKED = 1
    /**
     * -1 lies below every valid list index, so it can mark a position that refers to no element.
     * Passing it to List.get throws IndexOutOfBoundsException, so code must check for it before
     * indexing.
     */
    const val DEFAULT_POS = -1

    /**
     * Twelve pairs, built inside apply on a fresh ArrayList and exposed as List, so callers see no
     * add or remove even though the object underneath is that ArrayList. The first eleven pairs
     * are repeated unchanged at the head of roadSignsCategoriesC and roadSignsCategoriesD, so an
     * edit to one of them has to be made in all three lists to keep them alike.
     */
    val roadSignsCategoriesAB: List<SignObj> = ArrayList<SignObj>().apply {
        // Each add appends to the end, so the order of these calls is the list order, and the main
        // road and no entry pair sits at index 0.
        add(SignObj(
            title = R.string.driving_school_sign_main_road,
            description = R.string.driving_school_sign_main_road_description,
            more = R.string.driving_school_sign_no_entry,
            moreDescription = R.string.driving_school_sign_no_entry_description,
            icon = R.drawable.driving_school_icon_sign_main_road_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_entry_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_drive,
            description = R.string.driving_school_sign_no_drive_description,
            more = R.string.driving_school_sign_stop,
            moreDescription = R.string.driving_school_sign_stop_description,
            icon = R.drawable.driving_school_icon_sign_no_drive_res,
            moreIcon = R.drawable.driving_school_icon_sign_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_control,
            description = R.string.driving_school_sign_control_description,
            more = R.string.driving_school_sign_max_speed,
            moreDescription = R.string.driving_school_sign_max_speed_description,
            icon = R.drawable.driving_school_icon_sign_control_res,
            moreIcon = R.drawable.driving_school_icon_sign_max_speed_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_max_hight,
            description = R.string.driving_school_sign_max_high_descriptiont,
            more = R.string.driving_school_sign_no_overtaking,
            moreDescription = R.string.driving_school_sign_no_overtaking_description,
            icon = R.drawable.driving_school_icon_sign_max_hight_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_overtaking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_limitation,
            description = R.string.driving_school_sign_no_limitation_description,
            more = R.string.driving_school_sign_ring_drive,
            moreDescription = R.string.driving_school_sign_ring_drive_description,
            icon = R.drawable.driving_school_icon_sign_no_limitation_res,
            moreIcon = R.drawable.driving_school_icon_sign_ring_drive_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_motorway,
            description = R.string.driving_school_sign_motorway_description,
            more = R.string.driving_school_sign_parking,
            moreDescription = R.string.driving_school_sign_parking_description,
            icon = R.drawable.driving_school_icon_sign_motorway_res,
            moreIcon = R.drawable.driving_school_icon_sign_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_zone_max_speed,
            description = R.string.driving_school_sign_zone_max_speed_description,
            more = R.string.driving_school_sign_bus_stop,
            moreDescription = R.string.driving_school_sign_bus_stop_description,
            icon = R.drawable.driving_school_icon_sign_zone_max_speed_res,
            moreIcon = R.drawable.driving_school_icon_sign_bus_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_crosswalk,
            description = R.string.driving_school_sign_crosswalk_description,
            more = R.string.driving_school_sign_start_city,
            moreDescription = R.string.driving_school_sign_start_city_description,
            icon = R.drawable.driving_school_icon_sign_crosswalk_res,
            moreIcon = R.drawable.driving_school_icon_sign_start_city_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_end_city,
            description = R.string.driving_school_sign_end_city_description,
            more = R.string.driving_school_sign_give_way,
            moreDescription = R.string.driving_school_sign_give_way_description,
            icon = R.drawable.driving_school_icon_sign_end_city_res,
            moreIcon = R.drawable.driving_school_icon_sign_give_way_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_stop,
            description = R.string.driving_school_sign_no_stop_description,
            more = R.string.driving_school_sign_no_parking,
            moreDescription = R.string.driving_school_sign_no_parking_description,
            icon = R.drawable.driving_school_icon_sign_no_stop_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_straight_ahead,
            description = R.string.driving_school_sign_straight_ahead_description,
            more = R.string.driving_school_sign_no_turn,
            moreDescription = R.string.driving_school_sign_no_turn_description,
            icon = R.drawable.driving_school_icon_sign_straight_ahead_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_turn_res,
            isUseInGivingInfo = true
        ))

        // Final entry of this list and the only one across the road-sign lists with more,
        // moreDescription and moreIcon all null, so code reading this list has to cope with a pair
        // whose second sign is absent. It is also the only entry here with isUseInGivingInfo
        // false.
        add(SignObj(
            title = R.string.driving_school_sign_photo_control,
            description = R.string.driving_school_sign_photo_control_description,
            more = null,
            moreDescription = null,
            icon = R.drawable.driving_school_icon_sign_photo_control_res,
            moreIcon = null,
            isUseInGivingInfo = false
        ))
    }

    /**
     * Thirteen pairs: the eleven shared with roadSignsCategoriesAB, then photo control paired with
     * the way_for_cargo_car sign instead of nothing, then a pair made of two cargo-related signs.
     * It is the longest of the road-sign lists, so index 12 exists only here.
     */
    val roadSignsCategoriesC: List<SignObj> = ArrayList<SignObj>().apply {
        // Identical to the first entry of roadSignsCategoriesAB and roadSignsCategoriesD; the same
        // holds for every entry down to the straight ahead and no turn pair.
        add(SignObj(
            title = R.string.driving_school_sign_main_road,
            description = R.string.driving_school_sign_main_road_description,
            more = R.string.driving_school_sign_no_entry,
            moreDescription = R.string.driving_school_sign_no_entry_description,
            icon = R.drawable.driving_school_icon_sign_main_road_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_entry_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_drive,
            description = R.string.driving_school_sign_no_drive_description,
            more = R.string.driving_school_sign_stop,
            moreDescription = R.string.driving_school_sign_stop_description,
            icon = R.drawable.driving_school_icon_sign_no_drive_res,
            moreIcon = R.drawable.driving_school_icon_sign_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_control,
            description = R.string.driving_school_sign_control_description,
            more = R.string.driving_school_sign_max_speed,
            moreDescription = R.string.driving_school_sign_max_speed_description,
            icon = R.drawable.driving_school_icon_sign_control_res,
            moreIcon = R.drawable.driving_school_icon_sign_max_speed_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_max_hight,
            description = R.string.driving_school_sign_max_high_descriptiont,
            more = R.string.driving_school_sign_no_overtaking,
            moreDescription = R.string.driving_school_sign_no_overtaking_description,
            icon = R.drawable.driving_school_icon_sign_max_hight_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_overtaking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_limitation,
            description = R.string.driving_school_sign_no_limitation_description,
            more = R.string.driving_school_sign_ring_drive,
            moreDescription = R.string.driving_school_sign_ring_drive_description,
            icon = R.drawable.driving_school_icon_sign_no_limitation_res,
            moreIcon = R.drawable.driving_school_icon_sign_ring_drive_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_motorway,
            description = R.string.driving_school_sign_motorway_description,
            more = R.string.driving_school_sign_parking,
            moreDescription = R.string.driving_school_sign_parking_description,
            icon = R.drawable.driving_school_icon_sign_motorway_res,
            moreIcon = R.drawable.driving_school_icon_sign_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_zone_max_speed,
            description = R.string.driving_school_sign_zone_max_speed_description,
            more = R.string.driving_school_sign_bus_stop,
            moreDescription = R.string.driving_school_sign_bus_stop_description,
            icon = R.drawable.driving_school_icon_sign_zone_max_speed_res,
            moreIcon = R.drawable.driving_school_icon_sign_bus_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_crosswalk,
            description = R.string.driving_school_sign_crosswalk_description,
            more = R.string.driving_school_sign_start_city,
            moreDescription = R.string.driving_school_sign_start_city_description,
            icon = R.drawable.driving_school_icon_sign_crosswalk_res,
            moreIcon = R.drawable.driving_school_icon_sign_start_city_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_end_city,
            description = R.string.driving_school_sign_end_city_description,
            more = R.string.driving_school_sign_give_way,
            moreDescription = R.string.driving_school_sign_give_way_description,
            icon = R.drawable.driving_school_icon_sign_end_city_res,
            moreIcon = R.drawable.driving_school_icon_sign_give_way_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_stop,
            description = R.string.driving_school_sign_no_stop_description,
            more = R.string.driving_school_sign_no_parking,
            moreDescription = R.string.driving_school_sign_no_parking_description,
            icon = R.drawable.driving_school_icon_sign_no_stop_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_straight_ahead,
            description = R.string.driving_school_sign_straight_ahead_description,
            more = R.string.driving_school_sign_no_turn,
            moreDescription = R.string.driving_school_sign_no_turn_description,
            icon = R.drawable.driving_school_icon_sign_straight_ahead_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_turn_res,
            isUseInGivingInfo = true
        ))

        // Unlike in the AB and D lists, photo control here has a second sign, isUseInGivingInfo
        // set to true, and is not the final entry; the false flag sits on the pair below.
        add(SignObj(
            title = R.string.driving_school_sign_photo_control,
            description = R.string.driving_school_sign_photo_control_description,
            more = R.string.driving_school_sign_way_for_cargo_car,
            moreDescription = R.string.driving_school_sign_way_for_cargo_car_description,
            icon = R.drawable.driving_school_icon_sign_photo_control_res,
            moreIcon = R.drawable.driving_school_icon_way_for_cargo_car_res,
            isUseInGivingInfo = true
        ))

        // Final entry and the only one in this list with isUseInGivingInfo false. Its moreIcon
        // name lacks the sign_ part that most other road-sign drawables carry, so it has to be
        // referenced exactly as written.
        add(SignObj(
            title = R.string.driving_school_sign_no_overtaking_cargo_car,
            description = R.string.driving_school_sign_no_overtaking_cargo_car_description,
            more = R.string.driving_school_sign_no_driving_cargo_trunk,
            moreDescription = R.string.driving_school_sign_no_driving_cargo_trunk_description,
            icon = R.drawable.driving_school_icon_sign_no_overtaking_cargo_car_res,
            moreIcon = R.drawable.driving_school_icon_no_driving_cargo_trunk_res,
            isUseInGivingInfo = false
        ))
    }

    /**
     * Twelve pairs, the same length as roadSignsCategoriesAB and with the same first eleven pairs,
     * so index-based code treats the two lists alike everywhere except at index 11.
     */
    val roadSignsCategoriesD: List<SignObj> = ArrayList<SignObj>().apply {
        add(SignObj(
            title = R.string.driving_school_sign_main_road,
            description = R.string.driving_school_sign_main_road_description,
            more = R.string.driving_school_sign_no_entry,
            moreDescription = R.string.driving_school_sign_no_entry_description,
            icon = R.drawable.driving_school_icon_sign_main_road_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_entry_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_drive,
            description = R.string.driving_school_sign_no_drive_description,
            more = R.string.driving_school_sign_stop,
            moreDescription = R.string.driving_school_sign_stop_description,
            icon = R.drawable.driving_school_icon_sign_no_drive_res,
            moreIcon = R.drawable.driving_school_icon_sign_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_control,
            description = R.string.driving_school_sign_control_description,
            more = R.string.driving_school_sign_max_speed,
            moreDescription = R.string.driving_school_sign_max_speed_description,
            icon = R.drawable.driving_school_icon_sign_control_res,
            moreIcon = R.drawable.driving_school_icon_sign_max_speed_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_max_hight,
            description = R.string.driving_school_sign_max_high_descriptiont,
            more = R.string.driving_school_sign_no_overtaking,
            moreDescription = R.string.driving_school_sign_no_overtaking_description,
            icon = R.drawable.driving_school_icon_sign_max_hight_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_overtaking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_limitation,
            description = R.string.driving_school_sign_no_limitation_description,
            more = R.string.driving_school_sign_ring_drive,
            moreDescription = R.string.driving_school_sign_ring_drive_description,
            icon = R.drawable.driving_school_icon_sign_no_limitation_res,
            moreIcon = R.drawable.driving_school_icon_sign_ring_drive_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_motorway,
            description = R.string.driving_school_sign_motorway_description,
            more = R.string.driving_school_sign_parking,
            moreDescription = R.string.driving_school_sign_parking_description,
            icon = R.drawable.driving_school_icon_sign_motorway_res,
            moreIcon = R.drawable.driving_school_icon_sign_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_zone_max_speed,
            description = R.string.driving_school_sign_zone_max_speed_description,
            more = R.string.driving_school_sign_bus_stop,
            moreDescription = R.string.driving_school_sign_bus_stop_description,
            icon = R.drawable.driving_school_icon_sign_zone_max_speed_res,
            moreIcon = R.drawable.driving_school_icon_sign_bus_stop_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_crosswalk,
            description = R.string.driving_school_sign_crosswalk_description,
            more = R.string.driving_school_sign_start_city,
            moreDescription = R.string.driving_school_sign_start_city_description,
            icon = R.drawable.driving_school_icon_sign_crosswalk_res,
            moreIcon = R.drawable.driving_school_icon_sign_start_city_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_end_city,
            description = R.string.driving_school_sign_end_city_description,
            more = R.string.driving_school_sign_give_way,
            moreDescription = R.string.driving_school_sign_give_way_description,
            icon = R.drawable.driving_school_icon_sign_end_city_res,
            moreIcon = R.drawable.driving_school_icon_sign_give_way_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_no_stop,
            description = R.string.driving_school_sign_no_stop_description,
            more = R.string.driving_school_sign_no_parking,
            moreDescription = R.string.driving_school_sign_no_parking_description,
            icon = R.drawable.driving_school_icon_sign_no_stop_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_parking_res,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            title = R.string.driving_school_sign_straight_ahead,
            description = R.string.driving_school_sign_straight_ahead_description,
            more = R.string.driving_school_sign_no_turn,
            moreDescription = R.string.driving_school_sign_no_turn_description,
            icon = R.drawable.driving_school_icon_sign_straight_ahead_res,
            moreIcon = R.drawable.driving_school_icon_sign_no_turn_res,
            isUseInGivingInfo = true
        ))

        // Uses the same photo control main sign as the other road lists, but pairs it with the
        // bus_road sign rather than null, as the AB list does, or the cargo sign used in the C
        // list. As the final entry it is flagged false.
        add(SignObj(
            title = R.string.driving_school_sign_photo_control,
            description = R.string.driving_school_sign_photo_control_description,
            more = R.string.driving_school_sign_bus_road,
            moreDescription = R.string.driving_school_sign_bus_road_description,
            icon = R.drawable.driving_school_icon_sign_photo_control_res,
            moreIcon = R.drawable.driving_school_icon_bus_road_res,
            isUseInGivingInfo = false
        ))
    }

    /**
     * Two pairs built from numbered resources instead of named ones: 44 is paired with 46, and 45
     * with 47. Every drawable here begins with the DRIVING_SCHOOL_ICON_TAG prefix.
     */
    val roadSignsCategoriesShip: List<SignObj> = ArrayList<SignObj>().apply {
        // First pair, flagged true, so within this list the true entries are only those before the
        // last one.
        add(SignObj(
            title = R.string.driving_school_sign_44,
            description = R.string.driving_school_sign_44_description,
            more = R.string.driving_school_sign_46,
            moreDescription = R.string.driving_school_sign_46_description,
            icon = R.drawable.ds_icon_44,
            moreIcon = R.drawable.ds_icon_46,
            isUseInGivingInfo = true
        ))

        // Second and last pair. Its isUseInGivingInfo is false, matching the final entry of every
        // other list here.
        add(SignObj(
            title = R.string.driving_school_sign_45,
            description = R.string.driving_school_sign_45_description,
            more = R.string.driving_school_sign_47,
            moreDescription = R.string.driving_school_sign_47_description,
            icon = R.drawable.ds_icon_45,
            moreIcon = R.drawable.ds_icon_47,
            isUseInGivingInfo = false
        ))
    }

    /**
     * Unlike the road-sign lists, these entries set pos and morePos. Each pair takes an odd pos
     * and the even number right after it, so the three entries cover positions 1 to 6 with no gap
     * or repeat; for example, the entry for sign 5 holds positions 5 and 6. A drawable's number
     * matches its pos only for ds_icon_5, so pos cannot be read from the resource name.
     */
    val radialMenuInfoCategoriesABCD: List<SignObj> = ArrayList<SignObj>().apply {
        // Positions 1 and 2: sign 7 is the main sign and sign 6 the second one, so the lower pos
        // belongs to the higher-numbered resource.
        add(SignObj(
            pos = 1,
            title = R.string.driving_school_sign_7,
            description = R.string.driving_school_sign_7_description,
            more = R.string.driving_school_sign_6,
            moreDescription = R.string.driving_school_sign_6_description,
            icon = R.drawable.ds_icon_7,
            moreIcon = R.drawable.ds_icon_6,
            morePos = 2,
            isUseInGivingInfo = true
        ))

        add(SignObj(
            pos = 3,
            title = R.string.driving_school_sign_4,
            description = R.string.driving_school_sign_4_description,
            more = R.string.driving_school_sign_8,
            moreDescription = R.string.driving_school_sign_8_description,
            icon = R.drawable.ds_icon_4,
            moreIcon = R.drawable.ds_icon_8,
            morePos = 4,
            isUseInGivingInfo = true
        ))

        // Named arguments appear in a different order here from the entries above. Because they
        // are named, that order does not change which field receives which value. This third entry
        // holds positions 5 and 6 and carries the list's only false flag.
        add(SignObj(
            pos = 5,
            title = R.string.driving_school_sign_5,
            description = R.string.driving_school_sign_5_description,
            icon = R.drawable.ds_icon_5,
            morePos = 6,
            more = R.string.driving_school_sign_9,
            moreDescription = R.string.driving_school_sign_9_description,
            moreIcon = R.drawable.ds_icon_9,
            isUseInGivingInfo = false
        ))
    }

    /**
     * Holds the same first two entries as radialMenuInfoCategoriesABCD with identical pos and
     * morePos, so positions here run only from 1 to 4 and positions 5 and 6 never appear. The
     * second entry differs by having isUseInGivingInfo false, and here it is the final entry.
     */
    val radialMenuInfoCategoriesShip: List<SignObj> = ArrayList<SignObj>().apply {
        add(SignObj(
            pos = 1,
            title = R.string.driving_school_sign_7,
            description = R.string.driving_school_sign_7_description,
            more = R.string.driving_school_sign_6,
            moreDescription = R.string.driving_school_sign_6_description,
            icon = R.drawable.ds_icon_7,
            moreIcon = R.drawable.ds_icon_6,
            morePos = 2,
            isUseInGivingInfo = true
        ))

        // Compared with the matching entry in radialMenuInfoCategoriesABCD, only isUseInGivingInfo
        // differs, being false here. Writing it before morePos does not affect the result because
        // the arguments are named.
        add(SignObj(
            pos = 3,
            title = R.string.driving_school_sign_4,
            description = R.string.driving_school_sign_4_description,
            more = R.string.driving_school_sign_8,
            moreDescription = R.string.driving_school_sign_8_description,
            icon = R.drawable.ds_icon_4,
            moreIcon = R.drawable.ds_icon_8,
            isUseInGivingInfo = false,
            morePos = 4
        ))
    }
}
