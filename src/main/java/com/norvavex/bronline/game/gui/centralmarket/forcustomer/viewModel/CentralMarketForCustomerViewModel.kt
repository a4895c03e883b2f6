package com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.norvavex.bronline.game.gui.centralmarket.ConvertItemsFromAny
import com.norvavex.bronline.game.gui.centralmarket.data.CurrentAndMaxValueObj
import com.norvavex.bronline.game.gui.centralmarket.data.ItemsAndOtherParamObj
import com.norvavex.bronline.game.gui.centralmarket.data.ShopTitleObj
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.network.ActionWithJson
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Work runs on Dispatchers.IO, so every LiveData here is updated with postValue, never setValue.
 */
class CentralMarketForCustomerViewModel @Inject constructor(
    @Named("for customer") private val actionWithJson: ActionWithJson
) : ViewModel(), ViewModelProvider.Factory {

    private val myConverter = ConvertItemsFromAny()
    /**
     * Template inventory for converting the server's "items" array. It stays empty until
     * initInterface runs, so an earlier updateOtherParams converts against an empty list.
     */
    private var lInvItems: List<InvItems> = listOf()

    /**
     * Hold the last purchase request; -1 means nothing has been bought yet. They are only written
     * here.
     */
    private var intermediateItemPos: Int = -1
    private var intermediateItemValue: Int = -1

    // обертка для вывода нового имени магазина
    private val mediatorShopTitle = MediatorLiveData<ShopTitleObj>()
    val newShopTitle: LiveData<ShopTitleObj> = mediatorShopTitle

    // обертка для отображения кол-ва денег
    private val mutableValueOfMoney = MutableLiveData<Int>()
    val newValueOfMoney: LiveData<Int> = mutableValueOfMoney

    // обертка для отображения новой вместимости инвентаря в весе
    private val mediatorWeight = MediatorLiveData<CurrentAndMaxValueObj>()
    val newWeight: LiveData<CurrentAndMaxValueObj> = mediatorWeight

    // обертка для отображения новой вместимости инвентаря в кол-ве предметов
    private val mediatorSize = MediatorLiveData<CurrentAndMaxValueObj>()
    val newSize: LiveData<CurrentAndMaxValueObj> = mediatorSize

    // обертка для отображения нового инвентаря
    private val mediatorItemsAndOtherParams = MediatorLiveData<ItemsAndOtherParamObj>()
    val newItemsAndOtherParams: LiveData<ItemsAndOtherParamObj> = mediatorItemsAndOtherParams

    // устанавливаем инвентарь и стат-параметры покупателя
    fun initInterface(json: JSONObject, invItems: List<InvItems>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Assigned before setOtherParams in the same coroutine, so the first conversion
                // already sees the new inventory.
                lInvItems = invItems
                initShopTitle(json)
                setOtherParams(json)
            } catch(e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    // инициализируем заголовок магазина
    private fun initShopTitle(json: JSONObject) {
        // A missing key yields an empty name or shop number 0 instead of an exception.
        ShopTitleObj(json.optString("shop_name"), json.optInt("shop_number")).apply {
            mediatorShopTitle.postValue(this)
        }
    }

    // приходят инвентарь и ряд стат-параметров, для их обновления
    fun updateOtherParams(json: JSONObject) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                setOtherParams(json)
            } catch(e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    // разгребаем и устанавливаем прочие параметры: вместимость по весу, вместимость по предметам, кол-во денег
    private fun setOtherParams(json: JSONObject) {

        //обновляем кол-во денег
        mutableValueOfMoney.postValue(json.optInt("value_of_money"))

        // обновляем текущий и максимальный вес
        CurrentAndMaxValueObj(json.optInt("current_weight"), json.optInt("max_weight")).apply {
            // A missing weight or size key posts 0, so absent fields show as zero.
            mediatorWeight.postValue(this)
        }

        // обновляем текущую и максимальную вместимость инвентаря
        CurrentAndMaxValueObj(json.optInt("current_size"), json.optInt("max_size")).apply {
            mediatorSize.postValue(this)
        }

        // обновляем список предметов в инвентаре вместе с ценой
        val jItems = json.optJSONArray("items")
        // optJSONArray gives null when "items" is missing or is not an array; that null is passed
        // to both converter calls.
        val newItemsObj = myConverter.convertDataFromAnyToObject(jItems, lInvItems)
        val newItemsPrice = myConverter.getItemPrices(jItems)

        // Items and prices are posted as one object, so observers never pair a new list with old
        // prices.
        ItemsAndOtherParamObj(newItemsObj, newItemsPrice).apply {
            mediatorItemsAndOtherParams.postValue(this)
        }
    }

    // на нажатие кнопки "Купить" определенный предмет
    fun buyCurrentItem(itemSlot: Int, itemValue: Int) {
        // Runs on the caller's thread, unlike the other calls, which are launched on IO.
        intermediateItemPos = itemSlot
        intermediateItemValue = itemValue
        // посылаем в сервер Json с просьбой купить
        actionWithJson.buyCurrentItem(itemSlot, itemValue)
    }

    // юзверь закрывает интерфейс
    fun userCloseInterface() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                actionWithJson.closeCustomerInterface()
            } catch(e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

}
