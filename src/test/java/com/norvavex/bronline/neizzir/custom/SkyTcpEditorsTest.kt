/*
 * Drives CustomEditors.prepare with apply requests for the sky and TCP categories, then reads back
 * the files that the returned payload maps by game path. Each request is a JSON object of
 * category, action and parameters, built by request, and the progress callback given to prepare is
 * ignored. The sky test seeds the game's timecyc.json and checks that only the chosen slot
 * changes. The TCP test serves a template through the fixture and checks the preset ID range, the
 * written preset file and the snapshot listing.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.fragments.custom.util.CustomEditors
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// What the sky and TCP settings write: data/timecyc.json and data/timecyclePresets/*.json.
// (Applying them also passes the client library's check.)
@RunWith(RobolectricTestRunner::class)
class SkyTcpEditorsTest {
    private val fixture = CustomFixture()
    private val editors = CustomEditors(fixture.context)
    /**
     * Scratch folder under the cache that every prepare call gets as its working directory for
     * output files.
     */
    private val work = File(fixture.context.cacheDir, "editor").apply { mkdirs() }

    @After
    fun tearDown() = fixture.close()

    private fun request(category: String, parameters: JSONObject) =
        JSONObject().put("category", category).put("action", "apply").put("parameters", parameters)

    @Test
    fun skyFieldsAreWrittenForTheChosenSlots() = runBlocking {
        val slot = """{"SkyTopRGB":[1,2,3],"SunSize":1}"""
        // The game's own file, read when no Custom sky is active.
        File(fixture.game.parentFile, "files/data/timecyc.json").apply { parentFile!!.mkdirs() }.writeText("[[$slot,$slot]]")
        val values = JSONObject().put("SkyTopRGB", "10,20,30").put("SunSize", "2.5")
        val payload = editors.prepare(request("sky", JSONObject().put("weather", 0).put("times", JSONArray("[1]")).put("values", values)), work) { _, _, _ -> }

        // The file is an array of weather rows, each an array of time slots. Weather 0 with times
        // [1] touches only slot 1, so slot 0 keeps its seeded [1,2,3] while slot 1 gets the comma
        // string 10,20,30 as a number array.
        val written = JSONArray(payload.files.getValue("data/timecyc.json").readText()).getJSONArray(0)
        assertEquals("[1,2,3]", written.getJSONObject(0).getJSONArray("SkyTopRGB").toString())
        assertEquals("[10,20,30]", written.getJSONObject(1).getJSONArray("SkyTopRGB").toString())
        assertEquals(2.5, written.getJSONObject(1).getDouble("SunSize"), 0.0)
    }

    @Test
    fun tcpPresetIsCheckedAgainstTheTemplateAndWritten() = runBlocking {
        fixture.serve("tcp/base/timecyclePreset.json", """{"TimePeriod":0,"Weather":0,"Fog":[1,2]}""".toByteArray())
        // Preset 3 is below the accepted range, so prepare throws and only its message is
        // compared; this request carries no document at all.
        assertEquals("ID TCP должен быть от 4 до 255",
            runCatching { editors.prepare(request("tcp", JSONObject().put("preset", 3)), work) { _, _, _ -> } }.exceptionOrNull()?.message)

        val preset = JSONObject("""{"TimePeriod":5,"Weather":2,"Fog":[3,4]}""")
        val payload = editors.prepare(request("tcp", JSONObject().put("preset", 4).put("document", preset)), work) { _, _, _ -> }
        assertEquals(5, JSONObject(payload.files.getValue("data/timecyclePresets/timecyclePreset4.json").readText()).getInt("TimePeriod"))
        // After the apply, the snapshot's presets list holds preset 4 as its first entry.
        assertEquals(4, editors.snapshot("tcp").getJSONArray("presets").getJSONObject(0).getInt("id"))
    }
}
