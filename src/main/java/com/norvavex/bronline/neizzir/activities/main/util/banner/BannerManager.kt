/*
 * Shows a remotely configured banner on a card view and reports its impressions and clicks. load
 * applies any cached config first, then refreshes it in the background unless the cache is at most
 * a minute old, and reapplies the fresh config on the main thread. applyConfig hides the card or
 * prepares it off-screen, and only fades it in once the image has loaded. Show and click events go
 * through a cooldown stored in SharedPreferences before sendTrack posts them as JSON.
 */
package com.norvavex.bronline.neizzir.activities.main.util.banner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkImages
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object BannerManager {
    private const val CONFIG_PATH = "/banners/config.json"
    private const val BANNERS_PATH = "/banners/"
    private const val TRACK_PATH = "/api/track/banner"
    /**
     * Also used in load as the maximum cache age that skips a network refresh.
     */
    private const val SHOW_COOLDOWN_MS = 60 * 1000L
    private const val CLICK_COOLDOWN_MS = 10 * 1000L

    fun load(context: Context, bannerCard: View, bannerImage: ImageView) {
        bannerCard.visibility = View.GONE
        val router = NetworkRuntime.router
        val cacheKey = "banner-config"
        router.cachedBytes(cacheKey)?.let { cached -> parseConfig(cached)?.let { applyConfig(context, it, bannerCard, bannerImage) } }
        // A missing age counts as Long.MAX_VALUE, so the config is fetched. For example, a config
        // cached 30 s ago returns here with only the cached copy applied.
        if ((router.cachedAgeMs(cacheKey) ?: Long.MAX_VALUE) <= SHOW_COOLDOWN_MS) return
        NetworkRuntime.applicationScope.launch {
            // The validator rejects bytes that do not parse, and the accepted bytes are parsed
            // again. A result that is not a Success, or a parse that gives null, ends the
            // coroutine with nothing applied.
            val config = (router.refreshBytes(
                group = EndpointGroup.KOLSON,
                path = CONFIG_PATH,
                cacheKey = cacheKey,
                validator = { bytes -> parseConfig(bytes) != null }
            ) as? NetworkResult.Success<ByteArray>)?.value?.let(::parseConfig) ?: return@launch
            // View changes must run on the main thread, and immediate avoids a second dispatch
            // when the coroutine is already there.
            withContext(Dispatchers.Main.immediate) { applyConfig(context, config, bannerCard, bannerImage) }
        }
    }

    /**
     * Any exception thrown by Gson, such as one for malformed JSON, becomes null.
     */
    private fun parseConfig(bytes: ByteArray): BannerConfig? = runCatching {
        Gson().fromJson(String(bytes, Charsets.UTF_8), BannerConfig::class.java)
    }.getOrNull()

    private fun applyConfig(context: Context, config: BannerConfig, bannerCard: View, bannerImage: ImageView) {
        // applyConfig can run twice in one load, once for the cached config and once for the fresh
        // one. Each run resets the card's state and replaces the click listener.
        bannerCard.post {
            // 1. Проверка на выключение
            if (!config.enabled || config.image.isNullOrEmpty()) {
                bannerCard.visibility = View.GONE
                return@post
            }

            // 2. Начинаем подготовку
            bannerCard.alpha = 0f
            bannerCard.translationY = 40f
            bannerCard.scaleX = 0.98f
            bannerCard.scaleY = 0.98f
            bannerCard.visibility = View.INVISIBLE // Невидим, но занимает место

            // For example, image "a.png" resolves to /banners/a.png on the KOLSON endpoint group.
            val bannerUrl = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, BANNERS_PATH + config.image)

            // 3. Передаем метод анимации прямо в loadUrl
            NetworkImages.loadUrl(
                view = bannerImage,
                url = bannerUrl.toString(),
                onSuccess = {
                    bannerCard.post { animateBannerAppear(bannerCard) }
                },
                onError = {
                    bannerCard.post { bannerCard.visibility = View.GONE }
                }
            )

            // 4. Логика трекинга и кликов (Кэш и Аналитика)
            trackOncePerCooldown(context, "show_${config.image}", SHOW_COOLDOWN_MS) {
                // The key includes the image name, so each image has its own show cooldown. Two
                // applyConfig runs within a minute send a single show event.
                sendTrack(context, "show", config.image)
            }

            bannerCard.setOnClickListener {
                // The link is opened inside the cooldown action, so a click within 10 s of the
                // last counted click neither tracks nor navigates.
                trackOncePerCooldown(context, "click_${config.image}", CLICK_COOLDOWN_MS) {
                    sendTrack(context, "click", config.image, config.clickUrl)
                    config.clickUrl?.let { url ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // NEW_TASK lets startActivity work when the context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    private fun animateBannerAppear(view: View) {
        // Returns early when the banner is already fully shown, so a repeated success callback
        // does not restart the animation.
        if (view.visibility == View.VISIBLE && view.alpha == 1f) return

        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(360L)
            .setInterpolator(DecelerateInterpolator(2f))
            .start()
    }

    private fun sendTrack(context: Context, eventType: String, bannerImage: String?, clickUrl: String? = null) {
        val json = JSONObject().apply {
            put("android_id", getAndroidId(context))
            put("event_type", eventType)
            put("banner_image", bannerImage)
            // org.json removes a key whose value is null, so a show event carries no click_url
            // field.
            put("click_url", clickUrl)
            put("app_version", getAppVersion(context))
        }

        NetworkRuntime.applicationScope.launch {
            val router = NetworkRuntime.router

            // The result is ignored, so a failed tracking post is not retried.
            router.postBytes(
                group = EndpointGroup.KOLSON,
                path = TRACK_PATH,
                bodyFactory = {
                    json.toString().toRequestBody("application/json".toMediaType())
                },
                readOnly = false
            )
        }
    }

    private fun trackOncePerCooldown(context: Context, key: String, cooldownMs: Long, action: () -> Unit) {
        val prefs = context.getSharedPreferences("banner_anti_fraud", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastTs = prefs.getLong(key, 0L)
        // With no stored timestamp lastTs is 0, so the first call always runs. For example, now
        // 100000 and lastTs 50000 give 50000, which is below the 60000 show cooldown, so the call
        // is skipped.
        if (now - lastTs >= cooldownMs) {
            // The timestamp is saved before the action runs, so an action that throws still uses
            // up the cooldown.
            prefs.edit().putLong(key, now).apply()
            action()
        }
    }

    private fun getAndroidId(context: Context): String =
        DeviceIdentity.current(context) ?: ""

    private fun getAppVersion(context: Context): String =
        try {
            // A null versionName, like any exception, falls through to "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        } ?: "unknown"

    /**
     * Every field has a default, so Kotlin generates a no-argument constructor, and Gson leaves
     * fields missing from the JSON at those defaults.
     */
    data class BannerConfig(
        val enabled: Boolean = false,
        val image: String? = null,
        @SerializedName("click_url") val clickUrl: String? = null,
        @SerializedName("cache_seconds") val cacheSeconds: Int = 3600
    )
}
