/*
 * Keeps the owner's stall screen state in LiveData for the view to observe, and turns the owner's
 * taps into requests through ActionWithJSON. Incoming JSON arrays go through ConvertItemsFromAny.
 * initSlots fills a fixed row of nine stall slots and their prices, and initInvItems fills the
 * inventory list with counts. Title, number and layout are plain properties whose setters also
 * push the value to their LiveData, so the view sees every assignment. All writes use
 * LiveData.setValue, which must run on the main thread.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norvavex.bronline.game.gui.centralmarket.ConvertItemsFromAny
import com.norvavex.bronline.game.gui.centralmarket.data.ItemsAndOtherParamObj
import com.norvavex.bronline.game.gui.centralmarket.forowner.network.ActionWithJSON
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import org.json.JSONArray

/**
 * The owner's market stall: its title, its slots (as many as the VIP level opens) with the goods
 * and prices the engine lists, and the inventory to put up for sale.
 */
class CentralMarketForOwnerViewModel(private val actionWithJSON: ActionWithJSON) : ViewModel() {

    /**
     * One converter serves both initSlots and initInvItems.
     */
    private val converter = ConvertItemsFromAny()

    private val mutableShopName = MutableLiveData<String>()
    val newShopName: LiveData<String> = mutableShopName
    private val mutableShopNumber = MutableLiveData<Int>()
    val newShopNumber: LiveData<Int> = mutableShopNumber
    private val mutableCurrentLayout = MutableLiveData<Int>()
    val newCurrentLayout: LiveData<Int> = mutableCurrentLayout
    private val mutableSizeOfSlots = MutableLiveData<Int>()
    val newSizeOfSlots: LiveData<Int> = mutableSizeOfSlots
    private val mutableItemSlotForUpdate = MutableLiveData<Int>()
    val newItemSlotForUpdate: LiveData<Int> = mutableItemSlotForUpdate
    private val mutableItemsAndOtherParams = MutableLiveData<ItemsAndOtherParamObj>()
    val newItemsAndOtherParams: LiveData<ItemsAndOtherParamObj> = mutableItemsAndOtherParams
    private val mutableInvItems = MutableLiveData<List<InvItems>>()
    val newInvItems: LiveData<List<InvItems>> = mutableInvItems

    /**
     * The backing field and its LiveData always change together, so reading shopName gives the
     * last value set without going through an observer.
     */
    var shopName = ""
        set(value) {
            field = value
            mutableShopName.value = value
        }
    var shopNumber = 0
        set(value) {
            field = value
            mutableShopNumber.value = value
        }
    var currentLayout = 0
        set(value) {
            field = value
            mutableCurrentLayout.value = value
        }
    /**
     * No setter pushes sizeOfSlots: its current value reaches newSizeOfSlots only when initSlots
     * runs, so it has to be assigned before that call to be seen.
     */
    var sizeOfSlots = 0
    var valueOfCommission = 0

    /** "items": groups of four (id, level or plate, price, slot); every slot of the stall gets a row, an empty one a count of 0. */
    fun initSlots(items: JSONArray?, invItems: List<InvItems>) {
        val goods = converter.convertDataFromAnyToObject(items, invItems)
        // Always nine rows, slots 0 to 8. Each row holds the first converted item standing in that
        // slot, or else an empty placeholder with count 0. An item whose slot is outside 0..8 is
        // dropped, and a second item in the same slot is never shown. For example, goods in slots
        // 2 and 5 give seven placeholders and two goods.
        val slots = List(MAX_SLOTS) { slot -> goods.find { it.whoseItem == slot } ?: InvItems(whoseItem = slot, itemsValue = 0) }
        mutableSizeOfSlots.value = sizeOfSlots
        // The prices travel beside the rows, read from the same array, and are not stored inside
        // the InvItems.
        mutableItemsAndOtherParams.value = ItemsAndOtherParamObj(slots, converter.getItemPrices(items))
    }

    /** "inv_items": groups of four (id, level or plate, count, inventory slot). */
    fun initInvItems(itemsArray: JSONArray, invItems: List<InvItems>) {
        val counts = converter.getItemPrices(itemsArray)
        // Each item's count is looked up by its slot in the numbers read from the array, and is 1
        // when its slot has none. Otherwise copy leaves the converted item as it is.
        mutableInvItems.value = converter.convertDataFromAnyToObject(itemsArray, invItems)
            .map { it.copy(itemsValue = counts.get(it.whoseItem, 1)) }
    }

    /** The engine took the item for sale: back to the stall, whose slots it sends anew. */
    fun updateStatusAfterApply() {
        // Going through the setter also pushes UI_ALL_ITEMS to newCurrentLayout.
        currentLayout = UI_ALL_ITEMS
    }

    fun clickAddNewItem(slot: Int) {
        actionWithJSON.actionWithItem(ACTION_ADD_ITEM, slot)
    }

    fun clickDeleteCurrentItem(slot: Int) {
        actionWithJSON.actionWithItem(ACTION_DELETE_ITEM, slot)
        // The slot is pushed right after the request is sent, so observers learn it at once,
        // before any answer comes from the engine.
        mutableItemSlotForUpdate.value = slot
    }

    fun clickChangePrice(slot: Int) = actionWithJSON.actionWithItem(ACTION_CHANGE_PRICE, slot)

    /** Puts [value] items of the inventory slot [invSlot] up for sale. */
    fun migrateItemForSell(invSlot: Int, value: Int) = actionWithJSON.applyReadyItemForCell(invSlot, value)

    fun clickButton(action: Int) = actionWithJSON.otherAction(action)

    private companion object {
        const val UI_ALL_ITEMS = 0
        const val MAX_SLOTS = 9
        const val ACTION_ADD_ITEM = 1
        const val ACTION_DELETE_ITEM = 2
        const val ACTION_CHANGE_PRICE = 3
    }
}
