/*
 * Each case calls CustomOperations.install and reads the refusal as the message of the exception
 * it throws. Past the gates, every case ends in one of the client library's refusals, so no
 * install completes here.
 */
package com.norvavex.bronline.neizzir.custom

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CustomRoutes

// Models need the saved launcher key and, when info.json names a channel, a subscription;
// skins need a target id from R.raw.skins.
@RunWith(RobolectricTestRunner::class)
class CustomGatesTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * Returns the thrown message, or null when install completes. runBlocking sits inside
     * runCatching, so an exception from the coroutine is caught here.
     */
    private fun refusal(category: String, id: String, target: String = "") = runCatching {
        runBlocking {
            CustomOperations.install(fixture.context, JSONObject().put("category", category).put("id", id)
                .put("action", "apply").put("target", target))
        }
    }.exceptionOrNull()?.message

    /**
     * commit writes synchronously, so the next install already sees the key.
     */
    private fun saveKey(key: String) = fixture.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
        .edit().putString("key", key).commit()

    @Test
    fun modelIsRefusedWithoutKeyAndWithoutSubscription() {
        fixture.serve("models/5/car.mod", ByteArray(16) { 1 })
        fixture.serve("models/5/info.json", """{"channel_id":"-100","telegram_link":"https://t.me/author"}""".toByteArray())
        assertEquals("Активируйте ключ лаунчера", refusal("models", "5"))

        saveKey("KEY-1")
        // The subscription refusal carries the telegram_link taken from the served info.json.
        assertEquals("Нужна подписка на канал автора: https://t.me/author", refusal("models", "5"))

        // Past the gate the model goes to the client library's check.
        CustomRoutes.subscribe("KEY-1", "-100")
        assertTrue(refusal("models", "5") in libraryRefusals)
    }

    @Test
    fun skinNeedsATargetFromTheSkinList() {
        fixture.serve("skins/3/skin.mod", ByteArray(16) { 1 })
        assertEquals("Выберите ID из справочника", refusal("skins", "3", "99"))
        // Target 99 is refused and 7 is accepted by the skin list; the install then stops at the
        // library check.
        assertTrue(refusal("skins", "3", "7") in libraryRefusals)
    }

    /** The client library's refusals: not bound yet, or the stand-in's check, which passes nothing. */
    private val libraryRefusals = setOf("Обновите библиотеку клиента для проверки Custom", "Проверка Custom недоступна")
}
