/*
 * Exercises NeizzirShopDialog and NeizzirPremiumNotice in a bare FragmentActivity, with the shop's
 * requests sent to a stub server through the neizzir.stub property. Each step finds a view by its
 * visible text or content description and clicks its nearest clickable ancestor. It then waits
 * until no ProgressBar is left in the dialog. placeOrder builds on fillCoins, which opens the
 * shop, picks Black Coins, types a nickname and an amount, and picks card payment. The tests check
 * the order screens, the Premium key rules and the restoring of a draft.
 */
package com.norvavex.bronline.neizzir.shop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NeizzirShopDialogTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: StubServer
    private lateinit var activity: FragmentActivity

    @Before
    fun startStandIn() {
        server = StubServer.start(folder.root, 0)
        System.setProperty("neizzir.stub", server.url())
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        System.clearProperty("neizzir.stub")
        server.stop()
    }

    @Test
    fun catalogComesFromTheStandIn() {
        openShop()
        assertNotNull(find("199 ₽"))
        assertNotNull(find("Сборка Blue"))
        assertNotNull(find("Black Coins"))
    }

    @Test
    fun coinsOrderOutsideTheLimitsIsRefused() {
        // Both attempts must show the same message: first 20 is below the 50 minimum, then 100 is
        // paired with the two-letter nickname ab; the invoice button never appears.
        val message = "Укажите точный игровой ник и количество от 50 до 10 000 BC."
        fillCoins("Player", "20")
        assertNotNull(find(message))
        type("Количество BC", "100")
        type("Точный никнейм в игре", "ab")
        tap("Банковская карта")
        assertNotNull(find(message))
        assertNull(find("Создать счёт"))
    }

    @Test
    fun validOrderIsCreatedAndWaits() {
        placeOrder()
        assertNotNull(find("Ожидаем оплату"))
        assertNotNull(find("Заказ NZ100001"))
    }

    @Test
    fun payOpensTheBrowser() {
        placeOrder()
        tap("Оплатить в браузере")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Paying starts an ACTION_VIEW intent for the order's checkout address.
        assertEquals("https://pay.example/checkout/NZ100001", intent.dataString)
    }

    @Test
    fun checkStatusStaysUnpaid() {
        placeOrder()
        tap("Проверить статус")
        assertNotNull(find("Ожидаем оплату"))
        assertNotNull(find("Оплатить в браузере"))
    }

    @Test
    fun historyListsTheOrder() {
        placeOrder()
        tap("Мои покупки")
        assertNotNull(find("В лаунчере"))
        assertNotNull(find("Black Coins"))
        assertNotNull(find("50 ₽"))
    }

    @Test
    fun cancelEndsTheWaiting() {
        placeOrder()
        tap("Отменить ожидание")
        assertNotNull(find("Ожидание отменено"))
        assertNull(find("Оплатить в браузере"))
    }

    @Test
    fun premiumNeedsASavedKeyOrAGiftKey() {
        openShop()
        tap("Оформить Premium")
        tap("Банковская карта")
        assertNotNull(find("Войдите в лаунчер с ключом, чтобы оформить Premium."))
        tap("В подарок")
        // A 12-character recipient key is accepted and shown in upper case with its middle masked,
        // so abcdefgh1234 becomes ABCD••••1234.
        type("Ключ получателя (12 символов)", "abcdefgh1234")
        tap("Банковская карта")
        assertNotNull(find("ABCD••••1234"))
    }

    @Test
    fun lastOrderOpensFromTheCatalog() {
        placeOrder()
        // The dialog is closed and the looper idled before the shop is shown again.
        find("Закрыть магазин")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        openShop()
        tap("Последний заказ")
        assertNotNull(find("Заказ NZ100001"))
    }

    @Test
    fun draftOfAFailedOrderIsRestored() {
        fillCoins("Player_One", "100")
        // Port 1 on localhost refuses connections, so creating the invoice fails while the draft
        // is kept.
        System.setProperty("neizzir.stub", "http://127.0.0.1:1")
        tap("Создать счёт")
        assertNotNull(find("Магазин сейчас недоступен. Проверьте подключение и повторите."))
        // The stub is pointed back at the server before going back, so the restored draft can be
        // submitted.
        System.setProperty("neizzir.stub", server.url())
        tap("Назад")
        tap("Назад")
        tap("Восстановить заказ")
        assertNotNull(find("Ожидаем оплату"))
    }

    @Test
    fun premiumNoticeLeadsToTheShop() {
        NeizzirPremiumNotice.show(activity, "Хитбокс")
        val notice = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(find("Хитбокс работает только с Premium-доступом.", notice))
        tap("В магазин", notice)
        assertNotNull(find("Black Coins"))
    }

    private fun openShop() {
        NeizzirShopDialog.show(activity)
        settle()
    }

    private fun fillCoins(nickname: String, units: String) {
        openShop()
        tap("Black Coins")
        type("Точный никнейм в игре", nickname)
        type("Количество BC", units)
        tap("Банковская карта")
    }

    private fun placeOrder() {
        fillCoins("Player_One", "100")
        tap("Создать счёт")
    }

    private fun type(hint: String, value: String) = (find(hint) as EditText).setText(value)

    private fun tap(text: String, root: View = root()) {
        var view = find(text, root) ?: throw AssertionError("no \"$text\" on screen")
        // Labels are often plain TextViews inside a clickable row, so the search climbs parents
        // until one is clickable; reaching the root without one fails the cast.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    /** Runs the main looper until no task shows its progress row. */
    private fun settle() {
        // 500 rounds of about 10 ms give each task roughly five seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Any ProgressBar in the tree counts as a task still running, whether it is visible or
            // not.
            if (all(root()).none { it is ProgressBar }) return
            Thread.sleep(10)
        }
        fail("the shop task did not finish")
    }

    /**
     * The dialog is looked up by its neizzir_shop tag and must already be showing; otherwise the
     * cast or requireDialog throws.
     */
    private fun root(): View =
        (activity.supportFragmentManager.findFragmentByTag("neizzir_shop") as DialogFragment).requireDialog().window!!.decorView

    /**
     * An EditText matches only through its content description, which is how type() finds a field;
     * the text typed into it never matches.
     */
    private fun find(text: String, root: View = root()): View? = all(root).firstOrNull {
        (it is TextView && it !is EditText && it.text.toString() == text) || it.contentDescription?.toString() == text
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
}
