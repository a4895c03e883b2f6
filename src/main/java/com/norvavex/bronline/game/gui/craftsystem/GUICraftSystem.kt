/*
 * Fetches the craft directories through the view model, shows them as buttons and lists the things
 * of the open directory. Choosing a thing shows its materials and asks the engine for the player's
 * counts and the price. Engine packets arrive in onPacketIncoming and update the open directory,
 * the counts, the price and the skill level. The create button follows the view model's activator
 * and sends a craft of the current thing. Tearing down the view tells the engine the interface
 * closed.
 */
package com.norvavex.bronline.game.gui.craftsystem

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CraftSystemMainLayoutBinding
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.GameRender
import com.norvavex.bronline.game.common.BaseISAMPGUIFragment
import com.norvavex.bronline.game.gui.craftsystem.adapters.CraftMainButtonsAdapter
import com.norvavex.bronline.game.gui.craftsystem.adapters.CraftMainThingsAdapter
import com.norvavex.bronline.game.gui.craftsystem.adapters.CraftMaterialPlaceAdapter
import com.norvavex.bronline.game.gui.craftsystem.adapters.CraftMaterialsAdapter
import com.norvavex.bronline.game.gui.craftsystem.data.CraftMainButtonsObj
import com.norvavex.bronline.game.gui.craftsystem.network.CraftSystemActionWithJSON
import com.norvavex.bronline.game.gui.craftsystem.viewmodel.CraftSystemViewModel
import com.norvavex.bronline.game.gui.getPriceWithDot
import com.norvavex.bronline.game.gui.hideSystemUI
import org.json.JSONObject

/**
 * The craft screen (GUI 49) of a workshop or a table saw: the directories of things from the
 * server, the chosen thing's materials with the player's counts from the engine, and crafting.
 */
class GUICraftSystem : BaseISAMPGUIFragment<CraftSystemMainLayoutBinding>() {

    private val viewModel: CraftSystemViewModel by viewModels()
    /**
     * Built at once with the GUIManager singleton. Every send goes through ?., so sends are
     * skipped while this is null.
     */
    var craftSystemActionWithJSON: CraftSystemActionWithJSON? = CraftSystemActionWithJSON(GUIManager.getInstance())

    /** The time of the last accepted click on a directory or a thing, shared by their lists. */
    var blockTimer = 0L

    /**
     * Stays the workshop until the opening JSON names another window, and is handed to every
     * things adapter.
     */
    private var windowType = Const.WINDOW_WORKSHOP
    private var vipStatus = 0
    private var mainButtonsAdapter: CraftMainButtonsAdapter? = null
    private var materialsAdapter: CraftMaterialsAdapter? = null
    /**
     * Made on the first showMaterialInfoDialog call and reused after that, then closed with the
     * view.
     */
    private var materialInfoDialog: CraftSystemMaterialInfoDialog? = null

    override fun getViewBinding() = CraftSystemMainLayoutBinding.inflate(layoutInflater)

    override fun initViewsISAMPGUI() {
        // Without an opening JSON, every optInt below falls back to its default.
        val json = jsonObj ?: JSONObject()
        windowType = json.optInt(Const.GET_TYPE_WINDOW, Const.WINDOW_WORKSHOP)
        vipStatus = json.optInt(Const.GET_VIP_STATUS)
        // The table saw level defaults to 0 and the skill level to Const.DEFAULT_SKILL_LEVEL.
        viewModel.setLevels(json.optInt(Const.GET_TABLE_SAW_LEVEL), json.optInt(Const.GET_SKILL_LEVEL, Const.DEFAULT_SKILL_LEVEL))

        binding.craftSystemMainButtons.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.craftSystemThings.layoutManager = LinearLayoutManager(requireContext())
        binding.craftSystemMaterials.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.craftSystemMaterialPlaces.layoutManager = LinearLayoutManager(requireContext())
        binding.craftSystemButtonCreate.setButtonInactive(requireActivity())
        binding.craftSystemButtonClose.setOnClickListener { closeFragment() }
        binding.craftSystemButtonCreate.setOnClickListener {
            // Nothing is sent while no thing has been chosen.
            viewModel.newCurrentThing.value?.let { craftSystemActionWithJSON?.sendClickThingOrCraft(Const.T_START_CRAFT, it.itemId) }
        }

        // Every new list rebuilds the buttons and reopens Const.DEFAULT_DIRECTORY. Icons go by
        // position and wrap around: a fifth directory, at position 4, takes icon 4 % 4 = 0, the
        // car.
        viewModel.newDirectories.observe(viewLifecycleOwner) { directories ->
            val buttons = directories.mapIndexed { position, directory ->
                CraftMainButtonsObj(directory.directoryId, MAIN_BUTTON_ICONS[position % MAIN_BUTTON_ICONS.size], directory.directoryName)
            }
            mainButtonsAdapter = CraftMainButtonsAdapter(this, buttons, craftSystemActionWithJSON)
            binding.craftSystemMainButtons.adapter = mainButtonsAdapter
            openDirectory(Const.DEFAULT_DIRECTORY)
        }
        // A new thing shows its materials and asks the engine for the player's counts of them.
        viewModel.newCurrentThing.observe(viewLifecycleOwner) { thing ->
            materialsAdapter = CraftMaterialsAdapter(this, thing.materials, viewModel)
            binding.craftSystemMaterials.adapter = materialsAdapter
            // The places shown belong to the previously chosen material, so they are cleared until
            // a material is picked again.
            binding.craftSystemMaterialPlaces.adapter = null
            // The chance table's row is the thing's level (its craftingChance), its column the VIP status.
            binding.craftSystemChance.text = Const.craftingChance.getOrNull(thing.craftingChance)?.getOrNull(vipStatus)
                ?.let { getString(R.string.craft_chance, it) }
            craftSystemActionWithJSON?.sendClickThingOrCraft(Const.T_THING_INFO, thing.itemId)
        }
        viewModel.newButtonActivator.observe(viewLifecycleOwner) { isActive ->
            if (isActive) binding.craftSystemButtonCreate.setButtonActive(requireActivity())
            else binding.craftSystemButtonCreate.setButtonInactive(requireActivity())
        }
        viewModel.newMaterialObj.observe(viewLifecycleOwner) { material ->
            binding.craftSystemMaterialPlaces.adapter = material?.let { CraftMaterialPlaceAdapter(it.place) }
        }
        viewModel.loadDirectories()
    }

    /** The engine's answers: the skill level, the directory opened, the counts and price for the thing, a craft's result. */
    override fun onPacketIncoming(json: JSONObject?) {
        json ?: return
        // A missing "t" reads as -1, so such a packet never counts as a skill level update.
        if (json.optInt(Const.KEY_T, -1) == Const.GET_T_UPDATE_SKILL_LEVEL) {
            viewModel.setSkillLevel(json.optInt(Const.GET_SKILL_LEVEL, Const.DEFAULT_SKILL_LEVEL))
        }
        // openDirectory ignores a directory id the list lacks, and also one that arrives before
        // the directories have loaded.
        if (json.has(Const.KEY_DIRECTORY)) openDirectory(json.getInt(Const.KEY_DIRECTORY))
        json.optJSONArray(Const.GET_MATERIALS_VALUE)?.let { values ->
            materialsAdapter?.run {
                // Counts are matched to materials by index. A missing count reads as 0 and extra
                // counts are ignored. For example, [3, 1] for three materials sets 3, 1 and 0.
                materialsList.forEachIndexed { index, material -> material.currentValue = values.optInt(index) }
                notifyDataSetChanged()
            }
        }
        if (json.has(Const.GET_CRAFTING_PRICE)) {
            binding.craftSystemPrice.text = getString(R.string.common_string_with_ruble, getPriceWithDot(json.getInt(Const.GET_CRAFTING_PRICE)))
        }
        // Only a status equal to Const.STATUS_IS_TRUE hands over to the adapter's
        // updateMaterialValue; any other status, or none, does nothing here.
        if (json.optInt(Const.GET_ACTION_STATUS) == Const.STATUS_IS_TRUE) materialsAdapter?.updateMaterialValue()
    }

    /** Highlights the directory's button and lists its things, the first one open to the player chosen. */
    private fun openDirectory(directoryId: Int) {
        val directories = viewModel.newDirectories.value.orEmpty()
        // A result of -1 also covers the empty list before the directories have loaded.
        val position = directories.indexOfFirst { it.directoryId == directoryId }
        if (position == -1) return
        mainButtonsAdapter?.updateButtonStatus(position)
        val things = directories[position].items
        // Choices from an earlier visit to this directory are cleared, because these thing objects
        // are the same ones held in the view model's list.
        things.forEach { it.ifClicked = false }
        binding.craftSystemThings.adapter = CraftMainThingsAdapter(this, windowType, things, viewModel)
    }

    fun setOpenDirectory(title: String) {
        binding.craftSystemDirectoryTitle.text = title
    }

    fun showMaterialInfoDialog() {
        val dialog = materialInfoDialog ?: CraftSystemMaterialInfoDialog(this, viewModel).also { materialInfoDialog = it }
        dialog.showDialogInfo()
        dialog.setSelected()
    }

    /** Hides the system's navigation buttons again, once a dialog over the screen has closed. */
    fun closeAndroidsButtons() {
        binding.root.hideSystemUI()
    }

    override fun getGuiId() = GUI_ID_CRAFT_SYSTEM

    override fun newBackPress() = closeFragment()

    override fun onDestroyView() {
        materialInfoDialog?.closeDialog()
        // Sent on every teardown of the view, whether it comes from the close button, the back
        // press or anything else.
        craftSystemActionWithJSON?.sendCloseInterface()
        super.onDestroyView()
    }

    private companion object {
        const val GUI_ID_CRAFT_SYSTEM = 49

        /** The directories' buttons, in the order of Const.MAIN_BUTTON_*: cars, toys, skins, accessories. */
        val MAIN_BUTTON_ICONS = listOf(R.drawable.neizzir19_ic_car, R.drawable.ic_gift_box, R.drawable.neizzir19_ic_body, R.drawable.neizzir_ic_glasses)
    }
}

/**
 * The item's picture: the one drawn before, else the engine's render of its model; the picture is
 * returned so the caller keeps it for the next bind.
 */
fun renderItem(bitmap: Bitmap?, id: Int, model: Int, imageView: ImageView): Bitmap? {
    // A bitmap kept from an earlier call is shown again without asking the engine.
    if (bitmap != null) {
        imageView.setImageBitmap(bitmap)
        return bitmap
    }
    // Filled in by the render callback. It is returned only if that callback has run before
    // RequestRender returns; otherwise the call returns null, and the picture reaches the view
    // only through post.
    var rendered: Bitmap? = null
    GameRender.getInstance().RequestRender(RENDER_TYPE_ITEM, id, model, RENDER_BACKGROUND_ITEM, 0, 20f, 180f, 45f, .9f) { _, picture ->
        rendered = picture
        // post sets the picture on the view's UI thread, whichever thread the callback comes on.
        imageView.post { imageView.setImageBitmap(picture) }
    }
    return rendered
}

private const val RENDER_TYPE_ITEM = 0
private const val RENDER_BACKGROUND_ITEM = 3
