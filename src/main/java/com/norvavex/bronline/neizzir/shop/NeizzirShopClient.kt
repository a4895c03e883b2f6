package com.norvavex.bronline.neizzir.shop

import android.content.Context
import android.os.SystemClock
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

// The shop's API client: calls go through NeizzirShopTransport with the session token from
// /session; the unfinished checkout draft and the last order id are kept in preferences.
class NeizzirShopClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val transport = NeizzirShopTransport(
        NetworkRuntime.apiClient, PRIMARY.toHttpUrl(), BACKUP.toHttpUrl(), SystemClock::elapsedRealtime,
    )
    private var token = ""

    /** Throws ShopHttpException when the shop refuses the call or cannot be reached. */
    suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        // The session is opened once per client, for the key the launcher is signed in with.
        if (token.isEmpty()) {
            val session = JSONObject().put("key", KeyManager.readSavedKey(context))
            token = transport.request("POST", "/session", session, "").getString("token")
        }
        return transport.request(method, path, body, token)
    }

    fun draft(): JSONObject? = prefs.getString(DRAFT, null)?.let { JSONObject(it) }

    fun saveDraft(draft: JSONObject?) {
        prefs.edit().apply { if (draft == null) remove(DRAFT) else putString(DRAFT, draft.toString()) }.apply()
    }

    fun lastOrder(): String = prefs.getString(LAST_ORDER, "").orEmpty()

    fun rememberOrder(id: String) {
        prefs.edit().putString(LAST_ORDER, id).apply()
    }

    /** Forgets the id only while it is still the last order. */
    fun forgetOrder(id: String) {
        if (lastOrder() == id) prefs.edit().remove(LAST_ORDER).apply()
    }

    private companion object {
        const val PREFS = "neizzir_shop"
        const val DRAFT = "draft"
        const val LAST_ORDER = "last_order"
        const val PRIMARY = "https://shop.example/shop/"
        const val BACKUP = "https://shop-backup.example/shop/"
    }
}
