/*
 * Tests the handling editor from the on-screen fragment down to the handling.cfg written for a
 * launch. The fragment is opened through NeizzirNavigator into a FrameLayout that carries the
 * fragment container id. Values typed into its fields land in HandlingRepository's store as
 * overrides keyed by section name and HandlingColumn. applyForLaunch then lays those overrides
 * into the game file, and the editor's file menu exports and imports the same overrides through
 * the document picker. HandlingCatalog is tested on its own for a section that several models
 * share.
 */
package com.norvavex.bronline.neizzir.editors

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsTestActivity
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.fragments.handling.HandlingEditorFragment
import com.norvavex.bronline.neizzir.fragments.handling.HandlingRepository
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.material.card.MaterialCardView
import com.norvavex.bronline.neizzir.fragments.handling.HandlingCatalog
import com.norvavex.bronline.neizzir.fragments.handling.HandlingColumn
import com.norvavex.bronline.neizzir.fragments.handling.HandlingModel
import com.norvavex.bronline.neizzir.fragments.handling.HandlingOverrides
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HandlingEditorTest {

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun vehicleMassIsSavedAndWrittenIntoTheGameFileAtLaunch() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        // The fragment is placed into this container, found by its id, so the test makes it the
        // whole content view.
        val container = FrameLayout(activity).apply { id = R.id.neizzir_fragment_container }
        activity.setContentView(container)
        NeizzirNavigator.openTab(activity, HandlingEditorFragment::class.java, null) { HandlingEditorFragment() }
        waitUntil { container.all().any { it is TextView && it.text == "LANDSTAL" } }
        container.all().first { it is TextView && it.text == "LANDSTAL" }.let { label ->
            generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        waitUntil { container.all().any { it is TextView && it.text.startsWith("Масса") } }
        val views = container.all()
        // The mass field is the first EditText after the label that starts with the mass title, in
        // tree order; it begins at the stock value 1700.0.
        val mass = views.drop(views.indexOfFirst { it is TextView && it.text.startsWith("Масса") }).first { it is EditText } as EditText
        assertEquals("1700.0", mass.text.toString())
        mass.setText("2500")

        // Setting the text is enough to save. The store then holds only the changed column, as the
        // raw typed string, keyed by the column name.
        assertEquals(mapOf("MASS" to "2500"), HandlingRepository.store(activity).load().of("LANDSTAL").mapKeys { it.key.name })
        HandlingRepository.applyForLaunch(activity, 0)
        val game = File(activity.getExternalFilesDir("data"), "handling.cfg").readText()
        // Each row of handling.cfg starts with the section name followed by the mass, separated by
        // spaces, so the edited row starts with LANDSTAL 2500 and a space.
        assertTrue(game.lines().any { it.startsWith("LANDSTAL 2500 ") })
    }

    @Test
    fun aSectionSharedByTwoModelsOfOneNameIsListed() {
        val models = mapOf("POLICE" to listOf(HandlingModel(596, "copcarla", "car"), HandlingModel(597, "copcarsf", "car")))
        // Both models belong to the section POLICE, so a single entry results, and its details
        // list every model by name and ID.
        val entry = HandlingCatalog.entries(listOf("POLICE"), models, mapOf(596 to "Police", 597 to "Police")).single()
        assertEquals("POLICE · общая для 2 моделей: Police (ID 596), Police (ID 597)", entry.details)
    }

    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the editor's file menu, picks [choice] and answers the document picker with [file]. */
    private fun pick(activity: Activity, container: View, choice: String, file: File) {
        container.all().first { it.contentDescription == "Экспорт и импорт файла" }.performClick()
        // The file menu is a dialog of MaterialCardView choices, and the card that contains the
        // choice text is clicked.
        dialogRoot().all().first { card -> card is MaterialCardView && card.all().any { it is TextView && it.text == choice } }.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun editsAreExportedAndImportedThroughTheDocumentPicker() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = R.id.neizzir_fragment_container }
        activity.setContentView(container)
        val store = HandlingRepository.store(activity)
        // Seeds a mass override straight into the store before the fragment opens, so the export
        // has an edited row to write.
        store.save(HandlingOverrides().apply { put("LANDSTAL", mapOf(HandlingColumn.MASS to "2500")) })
        NeizzirNavigator.openTab(activity, HandlingEditorFragment::class.java, null) { HandlingEditorFragment() }
        waitUntil { container.all().any { it is TextView && it.text == "LANDSTAL" } }

        val exported = File(activity.cacheDir, "handling-export.cfg")
        pick(activity, container, "Экспорт", exported)
        waitUntil { exported.isFile && exported.length() > 0 }
        assertTrue(exported.readText().lines().any { it.startsWith("LANDSTAL 2500 ") })

        // Empties the store, so only the import can bring the mass back.
        store.save(HandlingOverrides())
        pick(activity, container, "Импорт", exported)
        waitUntil { dialogRoot().all().any { it is TextView && it.text == "Импортировать" } }
        // Import asks for confirmation in a dialog, and the store receives the value only after
        // that button is pressed.
        dialogRoot().all().first { it is TextView && it.text == "Импортировать" }.performClick()
        waitUntil { store.load().of("LANDSTAL")[HandlingColumn.MASS] == "2500" }
    }
}
