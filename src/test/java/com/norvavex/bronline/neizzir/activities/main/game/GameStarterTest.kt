/*
 * Checks what NEIZZIR's launch does: the checks that stop it with a toast or dialog, the game
 * files GameStarter writes, restores or removes, and the intents it starts. Each test builds a
 * NEIZZIR activity against a StubServer, and the launcher fetches its patch index, Installer and
 * Custom files from that server's folder. A test then sets files and settings.ini switches and
 * calls play(), which waits until GameStarter.isStarting clears. Results are read from files, zip
 * entries, open dialogs, toasts and the activity's started intents. Switch tests play twice on the
 * same activity, to check that switching off undoes what switching on wrote.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.LauncherNickname
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.updates.readLocalLauncherVersionText
import com.norvavex.bronline.neizzir.fragments.particle.ParticleColumn
import com.norvavex.bronline.neizzir.fragments.particle.ParticleOverrides
import com.norvavex.bronline.neizzir.fragments.particle.ParticleRepository
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.umbrella.UmbrellaManager
import com.norvavex.bronline.neizzir.umbrella.UmbrellaPolicy
import com.norvavex.bronline.R
import java.io.File
import org.json.JSONObject
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.UmbrellaRoutes

/** Play: the launch checks and the game files written before the launch, through NEIZZIR's Play button. */
@RunWith(RobolectricTestRunner::class)
class GameStarterTest {
    private lateinit var server: StubServer
    private lateinit var activity: NEIZZIR
    private lateinit var ext: File

    @Before
    fun setUp() {
        // The stub serves a fresh temporary folder, and tests write the files the launcher
        // downloads into server.root.
        server = StubServer.start(createTempDir(), 0)
        // Set before the activity is built, so NEIZZIR's network calls reach the stub.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        val app = RuntimeEnvironment.getApplication()
        TestHost.networkUp(app)
        activity = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
        // Storage setup runs in the background, and every test that touches ext needs it finished.
        waitFor { activity.storageReady }
        // ext is the external files folder; its parent holds the config and Custom folders, which
        // the launch also reads.
        ext = activity.getExternalFilesDir(null)!!
    }

    @After
    fun tearDown() {
        // Clearing TestHost's state and the property keeps one test's folders and server out of
        // the next test.
        TestHost.forgetFileProviderFolders()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Each round advances the main looper 10 ms and sleeps 10 ms, for up to 60 s; if the
        // condition still fails, the final assert reports a timeout.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * What NEIZZIR's Play button ends in, then the launch runs to its end. The button itself first
     * asks Environment.isExternalStorageManager, which throws under Robolectric (no storage volume).
     */
    private fun play() {
        activity.startGame()
        // The launch is over when GameStarter.isStarting clears; polling covers work it does
        // outside the main looper.
        waitFor { !GameStarter.isStarting }
        // A last idle shows the dialogs and toasts the launch queued at its end.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A nickname, the Installer, a 1600 MB cache and the patch index describing it. */
    private fun ready(indexedSize: Long = 1600L shl 20) {
        // The saved nickname is what the launch passes to the game and writes into gui.bpc.
        LauncherNickname.save(activity, "Tester")
        File(ext, "NeizzirInstaller.apk").writeText("apk")
        val cache = File(ext, "NEIZZIR/cache.bin").apply { parentFile!!.mkdirs() }
        // setLength makes a 1600 MB file (1600 shl 20 = 1,677,721,600 bytes) without writing any
        // data.
        RandomAccessFile(cache, "rw").use { it.setLength(1600L shl 20) }
        // By default the index gives the same size as the cache, so the size check passes; any
        // other indexedSize makes the two disagree.
        File(server.root, "patch_index.json").writeText(
            """{"hash_commit":"1_base_100","files":[{"path":"/files/NEIZZIR/cache.bin","filesize":$indexedSize}]}"""
        )
    }

    /**
     * Collects every TextView's text depth-first; Buttons are TextViews, so their labels are
     * included.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the dialogs shown and still open. */
    private fun dialogText(): String = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .joinToString("\n") { texts(it.window!!.decorView).joinToString("\n") }

    /**
     * With no toast the view is null, and the text is empty.
     */
    private fun toastText(): String = texts(ShadowToast.getLatestToast()?.view).joinToString("\n")

    @Test
    fun withoutNicknameAsksForOne() {
        play()
        // With nothing prepared, the nickname check stops the launch first, with a toast and no
        // started activity.
        assertEquals("Введите сначала ник в верхнем окне", toastText())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun tooLittleSpaceSaysSo() {
        ready()
        // The cache shrinks to 100 MB after the index was written, and the dialog reports against
        // the 1500 MB the launch needs.
        RandomAccessFile(File(ext, "NEIZZIR/cache.bin"), "rw").use { it.setLength(100L shl 20) }
        play()
        assertTrue(dialogText(), dialogText().contains("из 1500 МБ"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cacheNotMatchingThePatchIndexOffersTheInstall() {
        // The index declares 1 byte for a 1600 MB cache, so the cache counts as not matching.
        ready(indexedSize = 1L)
        play()
        assertTrue(dialogText(), dialogText().contains("Установите файлы игры через Installer"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun everythingInPlaceStartsTheGameWithTheNickname() {
        ready()
        play()
        val started = shadowOf(activity).nextStartedActivity
        // A complete setup starts JNIActivity and passes the saved nickname as its extra.
        assertEquals(JNIActivity::class.java.name, started.component!!.className)
        assertEquals("Tester", started.getStringExtra("nickname"))
    }

    /**
     * Each pair is written as key and value into settings.ini through SettingsRepository; the
     * launch reads its switches from that file.
     */
    private fun switches(vararg values: Pair<String, Boolean>) = values.forEach { (key, on) ->
        SettingsRepository(activity).writeKeyValue(File(activity.filesDir, "settings.ini"), key, on)
    }

    /**
     * Reads a raw resource whole, for a byte-for-byte comparison with what the launch wrote.
     */
    private fun raw(id: Int) = activity.resources.openRawResource(id).use { it.readBytes() }

    @Test
    fun anEmptyGameFileDoesNotStopTheStockRestoreOfMenuMode() {
        ready()
        // sborks.json lives beside the external files folder, in its parent's config folder.
        File(ext.parentFile, "config/sborks.json").apply { parentFile!!.mkdirs() }.writeText("""{"mode":"menu"}""")
        // A zero-byte file among the server's game files must not stop the launch.
        File(server.root, "Custom/GameFiles/NEIZZIR/empty.wav").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(0))
        // The router's checksums outlive the test: they go before and after it.
        TestHost.forgetRouterChecksums()
        play()
        TestHost.forgetRouterChecksums()
        // The ?. chain turns a missing started activity into a failed comparison with null instead
        // of an exception.
        assertEquals(JNIActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun fpsUpMountsItsTexturesUntilSwitchedOff() {
        ready()
        switches("iFpsUp" to true)
        play()
        // Switching on copies the fpsup resource into NEIZZIR and adds its TEXDB line.
        assertArrayEquals(raw(R.raw.fpsup), File(ext, "NEIZZIR/fpsup.astc.zip").readBytes())
        assertTrue(File(ext, "data/texdb.dat").readLines().contains("TEXDB NEIZZIR/fpsup"))
        switches("iFpsUp" to false)
        play()
        // Switching off on the same activity removes both the archive and the TEXDB line.
        assertFalse(File(ext, "NEIZZIR/fpsup.astc.zip").exists())
        assertFalse(File(ext, "data/texdb.dat").readLines().contains("TEXDB NEIZZIR/fpsup"))
    }

    @Test
    fun driftWritesTheDriftHandlingUntilSwitchedOff() {
        ready()
        switches("iDrift" to true)
        play()
        // The drift handling file is written with an entry containing LANDSTAL, and it is deleted
        // when the switch is off.
        assertTrue(File(ext, "data/handling.cfg").readText().contains("LANDSTAL"))
        switches("iDrift" to false)
        play()
        assertFalse(File(ext, "data/handling.cfg").exists())
    }

    @Test
    fun antiStanReplacesPedAniAndGivesTheOldOneBack() {
        ready()
        // The player's own ped.ani exists before the switch, so the launch has to keep it in order
        // to give it back.
        File(ext, "anim/ped.ani").apply { parentFile!!.mkdirs() }.writeText("own animations")
        switches("iStan" to true)
        play()
        assertArrayEquals(raw(R.raw.ped), File(ext, "anim/ped.ani").readBytes())
        switches("iStan" to false)
        play()
        // Switching off brings back the earlier contents, not the stock file.
        assertEquals("own animations", File(ext, "anim/ped.ani").readText())
    }

    @Test
    fun summerTurnsSnowOffUntilSwitchedOff() {
        ready()
        // iSummer and iDelCarSnow go on and off together here, each with its own texture archive.
        switches("iSummer" to true, "iDelCarSnow" to true)
        play()
        // snow.enabled in weather.json follows iSummer: false while it is on, true again once it
        // is off.
        assertFalse(JSONObject(File(ext, "data/weather.json").readText()).getJSONObject("snow").getBoolean("enabled"))
        assertArrayEquals(raw(R.raw.snow), File(ext, "NEIZZIR/snow.astc.zip").readBytes())
        assertArrayEquals(raw(R.raw.del_car_snow), File(ext, "NEIZZIR/del_car_snow.astc.zip").readBytes())
        switches("iSummer" to false, "iDelCarSnow" to false)
        play()
        assertTrue(JSONObject(File(ext, "data/weather.json").readText()).getJSONObject("snow").getBoolean("enabled"))
        assertFalse(File(ext, "NEIZZIR/snow.astc.zip").exists())
        assertFalse(File(ext, "NEIZZIR/del_car_snow.astc.zip").exists())
    }

    @Test
    fun kolokolCopiesTheSounds() {
        ready()
        switches("iKolokol" to true)
        play()
        assertArrayEquals(raw(R.raw.sound_1), File(ext, "NEIZZIR/sound_1.mp3").readBytes())
    }

    @Test
    fun stockDataFilesAndBotsAreWritten() {
        ready()
        File(ext, "data").mkdirs()
        // A changed config.dat is overwritten with the stock bytes, both inside common.bpc and in
        // data/.
        File(ext, "data/config.dat").writeText("changed")
        play()
        java.util.zip.ZipFile(File(ext, "common.bpc")).use { zip ->
            assertArrayEquals(raw(R.raw.config), zip.getInputStream(zip.getEntry("data/config.dat")).readBytes())
        }
        assertArrayEquals(raw(R.raw.config), File(ext, "data/config.dat").readBytes())
        // Bots go to Custom/bots beside the external files folder, not inside it.
        assertArrayEquals(raw(R.raw.zavod), File(ext.parentFile, "Custom/bots/zavod.json").readBytes())
    }

    @Test
    fun customWeaponGoesIntoClientJsons() {
        ready()
        // A weapon.json under Custom/weapon is copied unchanged into jsons/client-jsons.zip.
        val weapon = File(ext.parentFile, "Custom/weapon/weapon.json").apply { parentFile!!.mkdirs() }
        weapon.writeBytes(raw(R.raw.weapon))
        play()
        java.util.zip.ZipFile(File(ext, "jsons/client-jsons.zip")).use { zip ->
            assertArrayEquals(weapon.readBytes(), zip.getInputStream(zip.getEntry("weapon.json")).readBytes())
        }
    }

    @Test
    fun guiBpcGetsTheNickname() {
        ready()
        // gui.bpc is a zip, and its character-select XAML holds Name and SurName text boxes bound
        // to CharacterName and CharacterSurname.
        java.util.zip.ZipOutputStream(File(ext, "gui.bpc").outputStream()).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("SelectCharacter/AltSelectCharacter.xaml"))
            zip.write("""<Grid xmlns:b="http://schemas.microsoft.com/xaml/behaviors">
                <br:TextBox x:Name="Name" Text="{Binding CharacterName, UpdateSourceTrigger=PropertyChanged}"><b:Interaction.Triggers></b:Interaction.Triggers></br:TextBox>
                <br:TextBox x:Name="SurName" Text="{Binding CharacterSurname, UpdateSourceTrigger=PropertyChanged}"><b:Interaction.Triggers></b:Interaction.Triggers></br:TextBox>
                <Button Command="{Binding SignIn}"/></Grid>""".toByteArray())
        }
        play()
        java.util.zip.ZipFile(File(ext, "gui.bpc")).use { zip ->
            val xaml = zip.getInputStream(zip.getEntry("SelectCharacter/AltSelectCharacter.xaml")).reader().readText()
            // The launch inserts into the XAML a setter for CharacterName with the saved nickname,
            // Tester.
            assertTrue(xaml, xaml.contains("PropertyName=\"CharacterName\" Value=\"Tester\""))
        }
        // gui.bpc must also be listed in NEIZZIR/whitelist.txt.
        assertTrue(File(ext, "NEIZZIR/whitelist.txt").readLines().contains("gui.bpc"))
    }

    @Test
    fun pedIfpBecomesPedAniAndTheAspectRatioIsSet() {
        ready()
        // A 0x30-byte ped.ifp whose bytes count up from 0 to 47.
        File(ext, "anim/ped.ifp").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(0x30) { it.toByte() })
        // The escaped dollar writes the literal text $ratio, which the launch replaces with 1.
        File(activity.filesDir, "settings.ini").appendText("fAspectRatio=\$ratio\n")
        play()
        val ani = File(ext, "anim/ped.ani").readBytes()
        // The converted ped.ani holds 4 at offset 0x20, and the ifp is removed.
        assertEquals(4.toByte(), ani[0x20])
        assertFalse(File(ext, "anim/ped.ifp").exists())
        assertTrue(File(activity.filesDir, "settings.ini").readLines().contains("fAspectRatio=1"))
    }


    @Test
    fun commonBpcTakesTheParticleEditsAndTheLaunchDataFiles() {
        ready()
        // A particle override sets spark's RED column to 200; the launch reads the stored
        // overrides back.
        ParticleRepository.store(activity).save(ParticleOverrides().apply { put("spark", mapOf(ParticleColumn.RED to "200")) })
        switches("iSummer" to true)
        play()
        java.util.zip.ZipFile(File(ext, "common.bpc")).use { zip ->
            fun entry(name: String) = zip.getInputStream(zip.getEntry(name)).reader().readText()
            // The particle line is found by the upper-case name SPARK followed by a space, and
            // split(' ') gives columns indexed by ParticleColumn.index.
            val spark = entry("data/particle.cfg").lines().first { it.startsWith("SPARK ") }.split(' ')
            assertEquals("200", spark[ParticleColumn.RED.index])
            // The weather.json inside common.bpc must equal the one written to data/, here with
            // iSummer on.
            assertEquals(File(ext, "data/weather.json").readText(), entry("data/weather.json"))
        }
    }

    /** The one test with files under Custom/: the router keeps their checksums as last known good for a minute. */
    @Test
    fun gameFilesServerListAndDmFilesComeFromTheContentServer() {
        ready()
        // With isServer at 1, the test expects game files, the server list and DM files to come
        // from the StubServer.
        SettingsRepository(activity).writeKeyValue(File(activity.filesDir, "settings.ini"), "isServer", 1)
        val files = mapOf("GameFiles/data/extra.dat" to "extra", "serverdm/data/peds.ide" to "peds\n",
            "serverdm/NEIZZIR/models/7/a.dff" to "model", "serverdm/NEIZZIR/textures/7/a.png" to "texture")
        // The stand-in builds /Custom/checksums.json from these files.
        files.forEach { (path, text) -> File(server.root, "Custom/$path").apply { parentFile!!.mkdirs() }.writeText(text) }
        File(server.root, "servers.json").writeText("""[{"name":"Test","ip":"127.0.0.1","port":7777}]""")
        play()
        // Paths under GameFiles/ land under ext unchanged, and the data files under serverdm/ also
        // land in data/.
        assertEquals("extra", File(ext, "data/extra.dat").readText())
        // servers.json from the stub is copied verbatim into filesDir/NEIZZIR.
        assertEquals(File(server.root, "servers.json").readText(), File(activity.filesDir, "NEIZZIR/servers.json").readText())
        assertEquals("peds\n", File(ext, "data/peds.ide").readText())
        // The serverdm models and textures under NEIZZIR are packed into DMNEIZZIR.bpc and
        // DMNEIZZIR.astc.zip, and the texture archive is registered in texdb.dat.
        java.util.zip.ZipFile(File(ext, "NEIZZIR/DMNEIZZIR.bpc")).use { assertTrue(it.entries().toList().isNotEmpty()) }
        assertTrue(File(ext, "NEIZZIR/DMNEIZZIR.astc.zip").isFile)
        assertTrue(File(ext, "data/texdb.dat").readLines().contains("TEXDB NEIZZIR/DMNEIZZIR"))
    }

    @Test
    fun hudLayoutMovesInsideAndCustomTimecyclePresetsAreCopied() {
        ready()
        // The HUD layout in ext moves into filesDir and is deleted from ext.
        File(ext, "custom-touchscreen.json").writeText("{}")
        val presets = File(ext.parentFile, "Custom/tcp/timecyclePresets").apply { mkdirs() }
        File(presets, "timecyclePreset4.json").writeText("{\"preset\":4}")
        // Of the two presets, only timecyclePreset4.json is expected in data/timecyclePresets, and
        // preset 3 is not.
        File(presets, "timecyclePreset3.json").writeText("{}")
        play()
        assertEquals("{}", File(activity.filesDir, "custom-touchscreen.json").readText())
        assertFalse(File(ext, "custom-touchscreen.json").exists())
        assertEquals("{\"preset\":4}", File(ext, "data/timecyclePresets/timecyclePreset4.json").readText())
        assertFalse(File(ext, "data/timecyclePresets/timecyclePreset3.json").exists())
    }

    @Test
    fun genrlSoundsAreRepackedIntoTheGenericBank() {
        ready()
        // A .wav under NEIZZIR/GENRL/bank_006 goes into GENERIC.bpc under bank_006 with its name
        // and bytes unchanged, not as an .mp3 entry.
        File(ext, "NEIZZIR/GENRL/bank_006/sound_021.wav").apply { parentFile!!.mkdirs() }.writeText("RIFF wave")
        play()
        java.util.zip.ZipFile(File(ext, "audio/samples/GENERIC.bpc")).use { zip ->
            assertEquals("RIFF wave", zip.getInputStream(zip.getEntry("bank_006/sound_021.wav")).reader().readText())
            assertNull(zip.getEntry("bank_006/sound_021.mp3"))
        }
        // The bank's meta file must be written with some content.
        assertTrue(File(ext, "audio/GENERIC.bpcmeta").length() > 0)
    }

    @Test
    fun aMandatoryInstallerIsDownloadedAndHandedToThePackageInstallerBeforeTheLaunch() {
        ready()
        // The local Installer is deleted and the stub marks it as mandatory, so the launch offers
        // the download first.
        File(ext, "NeizzirInstaller.apk").delete()
        File(server.root, "Installer.apk").writeText("installer apk")
        File(server.root, "installer_mandatory.txt").writeText("1")
        // startGame is called without play() because the dialog has to be answered before the
        // launch can end.
        activity.startGame()
        waitFor { dialogText().contains("Установка обязательна") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { buttons(it.window!!.decorView) }
            .first { it.text == "Установить" }.performClick()
        waitFor { !GameStarter.isStarting }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("installer apk", File(ext, "NeizzirInstaller.apk").readText())
        // nextStartedActivity gives the latest first.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
        assertEquals(started.toString(), listOf("application/vnd.android.package-archive", JNIActivity::class.java.name),
            started.map { it.type ?: it.component?.className })
    }

    /**
     * Umbrella from the Menu tab: refused without the service's access, then with it the build
     * published for the app's version is downloaded and verified, the command is checked and saved,
     * and Play takes the build as far as the kolson stand-in allows.
     */
    @Test
    fun umbrellaSwitchedOnInTheMenuTabIsPreparedAndTakenToPlay() {
        ready()
        // The Kolson library loads in the background, and the Umbrella checks below need it.
        waitFor { KolsonLibrary.isLibraryLoaded() }
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The key stored in MyPreferences is the same one UmbrellaRoutes.allow grants access to
        // later.
        activity.getSharedPreferences("MyPreferences", 0).edit().putString("key", "ABCDEFGHJKLM").commit()
        // The native library from java.library.path is published as the build for this launcher
        // version and build 1.0.
        val library = File(System.getProperty("java.library.path"), "libwndecryptor.so").readBytes()
        val launcher = readLocalLauncherVersionText(activity)
        UmbrellaRoutes.publish(server, launcher, "1.0", library)
        // Opening the Menu tab brings up the Umbrella switch, and waitFor covers it appearing
        // later.
        activity.findViewById<View>(R.id.neizzir_nav_menu).performClick()
        waitFor { activity.findViewById<View>(R.id.neizzir20_menu_umbrella) != null }
        val switch = activity.findViewById<CompoundButton>(R.id.neizzir20_menu_umbrella)
        val status = activity.findViewById<TextView>(R.id.neizzir20_menu_umbrella_status)
        val command = activity.findViewById<EditText>(R.id.neizzir20_menu_umbrella_command)

        switch.performClick()
        // Without access, the switch turns itself back off and the status asks the user to
        // subscribe.
        waitFor { !switch.isChecked }
        assertTrue(status.text.toString(), status.text.startsWith("Подпишитесь"))
        UmbrellaRoutes.allow("ABCDEFGHJKLM")
        switch.performClick()
        // Once the key is allowed, enabling completes and the build is stored in filesDir.
        waitFor { UmbrellaManager.enabled(activity) }
        assertTrue(switch.isChecked)
        val sha = UmbrellaPolicy.sha256(File(server.root, "umbrella/$launcher/1.0/libumbrella.so"))
        // The stored path includes the launcher version, 1.0 and the file's SHA-256, so a
        // different build lands in its own folder.
        assertTrue(File(activity.filesDir, "umbrella/$launcher/1.0/$sha/libumbrella.so").isFile)

        // The default command is /umbrella.
        assertEquals("/umbrella", command.text.toString())
        command.setText("/neiz")
        // /neiz clashes with the Kolson menu's command, so the field shows an error.
        waitFor { command.error == "Команда уже используется меню Kolson" }
        command.setText("/umb2")
        waitFor { command.error == null }
        // An accepted command clears the error and is written as the first line of config.umbr.
        assertEquals("menu_command=/umb2", File(ext, "config.umbr").readLines().first())

        play()
        // At launch the protection refuses the build and says so in a dialog, but the game still
        // starts.
        assertTrue(dialogText(), dialogText().contains("Защита не разрешила эту сборку Umbrella"))
        assertEquals(JNIActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Collects only Button views, depth-first, so dialog buttons can be found by their text.
     */
    private fun buttons(view: View): List<TextView> = when (view) {
        is android.widget.Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
