/*
 * Runs GuiEditorActivity end to end against zip archives in external storage: gui.bpc holding a
 * HUD XAML layout, and gui_textures.astc.bpc holding one BTX texture. The test moves an element,
 * recolours a texture, saves both edits as a named preset and applies it, then checks the archive
 * entries. After that it exports the preset and imports it back through results handed to the
 * document picker. Views are found by walking the whole decor tree with all and matching button
 * text, and each asynchronous step is awaited with waitUntil on a visible result.
 */
package com.norvavex.bronline.neizzir.editors

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.gui.editor.GuiEditorActivity
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GuiEditorTest {

    /**
     * Depth-first list of a view and all of its descendants, with each parent before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun zipWith(file: File, entry: String, bytes: ByteArray) {
        file.parentFile!!.mkdirs()
        // zip4j adds the bytes as one entry named by entry, creating the archive file when it does
        // not exist yet.
        ZipFile(file).addStream(bytes.inputStream(), ZipParameters().apply { fileNameInZip = entry })
    }

    private fun entry(file: File, name: String) = ZipFile(file).let { zip -> zip.getInputStream(zip.getFileHeader(name)).readBytes() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The colour picker is a framework AlertDialog. */
    private fun pickerOk() = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun elementAndTextureEditsTravelThroughAPresetIntoTheGameFiles() {
        val app = RuntimeEnvironment.getApplication()
        val gui = File(app.getExternalFilesDir(null), "gui.bpc")
        zipWith(gui, "Hud/NewHud.xaml", """<Grid xmlns="http://schemas.microsoft.com/winfx/2006/xaml/presentation" xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml"><Grid x:Name="Chat" Width="900" Height="244"/></Grid>""".toByteArray())
        val textures = File(app.getExternalFilesDir("textures"), "gui_textures.astc.bpc")
        // The four bytes of a 1x1 pixel, encoded as PNG and then converted to BTX. These exact
        // bytes are compared after the apply to show the texture was rewritten.
        val red = BtxPngConverter.pngToBtx(BtxPngConverter.encodePng(BtxPngConverter.Image(1, 1, byteArrayOf(-1, 0, 0, -1))))
        zipWith(textures, "Hud/Images/radar.btx", red)

        val controller = Robolectric.buildActivity(GuiEditorActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        // last takes the final match in tree order when several buttons share a label.
        fun click(text: String) = root.all().last { it is Button && it.text == text }.performClick()
        waitUntil { root.all().none { it is ProgressBar && it.visibility == View.VISIBLE } }

        // Chat moves 10 design pixels right.
        click("Chat")
        // Clicks the first + button. The label then reads x 330, so Chat started at x 320 in
        // design pixels.
        root.all().filterIsInstance<Button>().filter { it.text == "+" }.first().performClick()
        assertTrue(root.all().any { it is TextView && it.text.startsWith("Chat: x 330") })

        // The radar texture is recoloured (the picker starts on white).
        click("Текстуры HUD")
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog && latestDialog().listView != null }
        // Item 0 is clicked once to open a level of the texture list, and again once the adapter
        // shows three rows.
        latestDialog().listView.performItemClick(null, 0, 0)
        waitUntil { latestDialog().listView?.adapter?.count == 3 }
        latestDialog().listView.performItemClick(null, 0, 0)
        pickerOk()

        click("Сохранить пресет")
        latestDialog().window!!.decorView.all().filterIsInstance<EditText>().first().setText("Мой HUD")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { root.all().any { it is TextView && it.text == "Мой HUD" } }

        click("Применить")
        // The whitelist line is the apply's last step.
        waitUntil { File(app.getExternalFilesDir("NEIZZIR"), "whitelist.txt").isFile }
        // The moved position reaches the rewritten XAML as a Margin attribute that starts with
        // 330.
        assertTrue(String(entry(gui, "Hud/NewHud.xaml")).contains("Margin=\"330"))
        assertFalse(entry(textures, "Hud/Images/radar.btx").contentEquals(red))

        // Export, then import the file again: a second preset of that name appears.
        val exported = File(app.cacheDir, "exported-preset.zip")
        click("Экспорт")
        // Robolectric records the picker intent, and answering it with RESULT_OK and a file URI
        // plays the user's choice of the export target.
        shadowOf(activity).nextStartedActivityForResult.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        }
        waitUntil { exported.isFile && exported.length() > 0 }
        click("Импорт пресета")
        shadowOf(activity).nextStartedActivityForResult.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        }
        // Import adds a second preset rather than replacing the one with the same name, so the
        // name is shown twice.
        waitUntil { root.all().count { it is TextView && it.text == "Мой HUD" } == 2 }
    }
}
