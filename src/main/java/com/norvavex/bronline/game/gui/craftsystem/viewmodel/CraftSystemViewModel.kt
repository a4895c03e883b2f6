/*
 * Holds the craft screen's state as LiveData. The directories come from CraftSystemRepository in
 * loadDirectories, and the levels come from setLevels and setSkillLevel. The fragment and its
 * adapters write the chosen thing, the chosen material and the create button's state. All writes
 * use setValue, so callers stay on the main thread; the coroutine in viewModelScope resumes there.
 */
package com.norvavex.bronline.game.gui.craftsystem.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvavex.bronline.game.gui.craftsystem.data.CraftDirectoryObj
import com.norvavex.bronline.game.gui.craftsystem.data.CraftItemObj
import com.norvavex.bronline.game.gui.craftsystem.data.CraftLevelsObj
import com.norvavex.bronline.game.gui.craftsystem.data.CraftMaterialObj
import com.norvavex.bronline.game.gui.craftsystem.network.CraftSystemRepository
import com.norvavex.bronline.game.gui.craftsystem.network.CraftSystemRepositoryImpl
import kotlinx.coroutines.launch

/** The craft screen's state: the directories from the server, the player's levels, the chosen thing and material. */
class CraftSystemViewModel : ViewModel() {

    /**
     * Each view model makes its own repository.
     */
    private val craftSystemRepository: CraftSystemRepository = CraftSystemRepositoryImpl()

    private val mutableDirectories = MutableLiveData<List<CraftDirectoryObj>>()
    val newDirectories: LiveData<List<CraftDirectoryObj>> = mutableDirectories

    // The player's table saw and skill levels.
    private val mediatorLevels = MutableLiveData<CraftLevelsObj>()
    val newMediatorLevels: LiveData<CraftLevelsObj> = mediatorLevels

    private val mutableCurrentThing = MutableLiveData<CraftItemObj>()
    val newCurrentThing: LiveData<CraftItemObj> = mutableCurrentThing

    private val mutableMaterialObj = MutableLiveData<CraftMaterialObj?>()
    val newMaterialObj: LiveData<CraftMaterialObj?> = mutableMaterialObj

    private val mutableButtonActivator = MutableLiveData<Boolean>()
    val newButtonActivator: LiveData<Boolean> = mutableButtonActivator

    /** Fetches the directories; a failed fetch leaves the screen without things. */
    fun loadDirectories() {
        viewModelScope.launch {
            // Any exception from the fetch turns into null. A failed response or a null body gives
            // an empty list too, so the observer always receives a list.
            val response = runCatching { craftSystemRepository.getCraftDirectories() }.getOrNull()
            mutableDirectories.value = response?.takeIf { it.isSuccessful }?.body().orEmpty()
        }
    }

    fun setLevels(tableSawLevel: Int, skillLevel: Int) {
        mediatorLevels.value = CraftLevelsObj(tableSawLevel, skillLevel)
    }

    fun setSkillLevel(skillLevel: Int) {
        // Keeps the table saw level. Before setLevels has run there is nothing to keep, and the
        // new skill level is dropped.
        mediatorLevels.value?.let { setLevels(it.tableSawLevel, skillLevel) }
    }

    /** The adapter calls this on every bind of the chosen thing: only a new choice is passed on. */
    fun setCurrentThing(thing: CraftItemObj) {
        // !== compares identity, so an equal but different object still counts as a new choice and
        // is pushed.
        if (mutableCurrentThing.value !== thing) mutableCurrentThing.value = thing
    }

    fun setMaterialObj(material: CraftMaterialObj) {
        mutableMaterialObj.value = material
    }

    fun setButtonActivator(isActive: Boolean) {
        mutableButtonActivator.value = isActive
    }
}
