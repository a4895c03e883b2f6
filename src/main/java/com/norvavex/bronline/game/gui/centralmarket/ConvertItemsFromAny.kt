/*
 * Decodes a flat JSONArray in which each item takes four consecutive entries: id, level or plate,
 * price and slot number. convertDataFromAnyToObject first splits these groups into parallel lists.
 * It then looks up each id in the catalog list and builds a per-slot copy through getNewItemObj.
 * getItemPrices reads the price and slot entries of the same layout into a map keyed by slot. Both
 * methods ignore arrays of length 0 or 1.
 */
package com.norvavex.bronline.game.gui.centralmarket

import android.util.SparseIntArray
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import org.json.JSONArray

class ConvertItemsFromAny {

    fun convertDataFromAnyToObject(
        itemsAny: JSONArray?,
        allItemsFromJSON: List<InvItems>
    ): List<InvItems> {
        val invItemsObjList = mutableListOf<InvItems>()
        val localItemsId = mutableListOf<Int>()
        val localItemsLvl = mutableListOf<Int>()
        val localItemsPlate = mutableListOf<String>()
        val localItemsSlotNumber = mutableListOf<Int>()

        // The loop guard checks only the id index but reads up to index + 3, so the array length
        // must be a multiple of four. Otherwise JSONArray.get throws. Every cast to Int throws if
        // an entry holds another type. The price at offset 2 is not read here.
        if (itemsAny != null && itemsAny.length() > 1) {
            var idIndex = 0
            var levelOrPlateIndex = 1
            var slotNumberIndex = 3
            while (itemsAny.length() > idIndex) {
                localItemsId.add(itemsAny[idIndex] as Int)
                localItemsSlotNumber.add(itemsAny[slotNumberIndex] as Int)
                // A String in the second entry is a plate, with the level fixed at 1. Otherwise
                // the entry is an integer level and the plate is empty. For example, [58, 7, 1000,
                // 3] gives id 58, value 7, plate "" and slot 3.
                if (itemsAny[levelOrPlateIndex] is String) {
                    localItemsLvl.add(1)
                    localItemsPlate.add("${itemsAny[levelOrPlateIndex]}")
                } else {
                    localItemsLvl.add(itemsAny[levelOrPlateIndex] as Int)
                    localItemsPlate.add("")
                }
                idIndex += 4
                levelOrPlateIndex += 4
                slotNumberIndex += 4
            }
        }

        // Ids not found in the catalog are dropped silently, so the result can be shorter than the
        // number of groups. find takes the first catalog match.
        if (localItemsId.isNotEmpty()) {
            for (i in localItemsId.indices) {
                val itemFromJson = allItemsFromJSON.find { it.id == localItemsId[i] }
                itemFromJson?.let { itemFromJsonNotNull ->
                    invItemsObjList.add(
                        getNewItemObj(
                            itemFromJson = itemFromJsonNotNull,
                            otherParam = localItemsLvl[i],
                            plateNumber = localItemsPlate[i],
                            slotNumber = localItemsSlotNumber[i]
                        )
                    )
                }
            }
        }

        return invItemsObjList
    }

    /**
     * Builds a copy of the item from JSON for the given slot; otherParam is the number
     * for item 58, the model id for item 134 and the level for all other items
     * */
    fun getNewItemObj(
        itemFromJson: InvItems,
        otherParam: Int,
        plateNumber: String,
        slotNumber: Int
    ): InvItems {
        // The level stays 1 unless the else branch overrides it. Tracing id 58 with otherParam 7
        // gives number "7" and level 1.
        var mLevel = 1
        val mNumber: String
        val mModel: Int

        when (itemFromJson.id) {
            58 -> {
                mNumber = otherParam.toString()
                mModel = itemFromJson.modelid
            }

            134 -> {
                mNumber = plateNumber
                mModel = otherParam
            }

            else -> {
                mNumber = plateNumber
                mModel = itemFromJson.modelid
                mLevel = otherParam
            }
        }
        // All other fields are copied from the catalog entry. The computed number is stored in
        // textIfException and the slot in whoseItem.
        return InvItems(
            id = itemFromJson.id,
            _name = itemFromJson._name,
            _nameStore = itemFromJson._nameStore,
            desc = itemFromJson.desc,
            imageName = itemFromJson.imageName,
            modelid = mModel,
            weight = itemFromJson.weight,
            addw = itemFromJson.addw,
            fold = itemFromJson.fold,
            shiftX = itemFromJson.shiftX,
            shiftY = itemFromJson.shiftY,
            shiftZ = itemFromJson.shiftZ,
            x = itemFromJson.x,
            y = itemFromJson.y,
            z = itemFromJson.z,
            zoom = itemFromJson.zoom,
            lvl = mLevel,
            textIfException = mNumber,
            whoseItem = slotNumber
        )
    }

    /**
     * The price starts at offset 2 and the slot at offset 3, stepping by four. A later group with
     * the same slot overwrites the earlier price.
     */
    fun getItemPrices(itemsAny: JSONArray?): SparseIntArray {
        val itemsPrices = SparseIntArray()
        if (itemsAny != null && itemsAny.length() > 1) {
            var priceIndex = 2
            var slotNumberIndex = 3
            while (itemsAny.length() > priceIndex) {
                itemsPrices.put(
                    itemsAny[slotNumberIndex] as Int,
                    itemsAny[priceIndex] as Int
                )
                priceIndex += 4
                slotNumberIndex += 4
            }
        }

        // An empty result gets the entry -1 → -1, so the returned array is never empty. For
        // example, a null array yields {-1: -1}.
        if (itemsPrices.size() == 0) {
            itemsPrices.put(-1, -1)
        }

        return itemsPrices
    }
}
