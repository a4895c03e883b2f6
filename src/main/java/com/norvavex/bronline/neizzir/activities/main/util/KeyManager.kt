/*
 * Collects a licence key in a dialog, stores it in shared preferences and confirms it with two
 * back-to-back server checks before starting security initialisation in KolsonLibrary. Control
 * runs from showKeyInputDialog or handleKeyInput into startDoubleVerification, then verifyKey,
 * verifyWithFallback and callOnce, and finally handleKeyVerificationResult, which calls verifyKey
 * again until two successes are counted. Shared state sits in mutable fields: isVerifying guards
 * against overlapping requests, successfulChecks and lastSuccessPremium carry progress between
 * checks, and pendingKey holds a key until onLibraryReady runs. All coroutines run in one
 * main-thread scope that clear() cancels for good.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.KolsonTlsBridge
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.support.SupportJournal

import java.io.File
import java.io.IOException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class KeyManager(
    private val context: Context
) {

    /**
     * Does nothing unless the context is a live Activity and no dialog is already showing. A saved
     * key of exactly KEY_LEN characters starts verification at once. If the library is not ready
     * yet, the key is parked in pendingKey for onLibraryReady. When offline, only a toast is
     * shown.
     */
    fun showKeyInputDialog() {
        if (keyInputDialog?.isShowing == true) return
        val act = context as? Activity
        if (!isActivityAlive(act)) return
        // isActivityAlive already rejects null; this check is there so act can be used as non-null
        // below.
        if (act == null) return

        val saved = readSavedKey(context)

        // Dialog callbacks lead back into this class: entering a key goes to handleKeyInput and
        // cancelling goes to cancelVerification.
        keyInputDialog = KeyInputDialog(
            context = act,
            initialKey = saved,
            onVerify = { key -> handleKeyInput(key) },
            onHelp = { openLink("https://t.me/sample_support_bot") },
            onGoToGame = { act.startActivity(Intent(act, JNIActivity::class.java)) },
            onExit = { act.finish() },
            onCancelRequest = { cancelVerification() }
        )
        keyInputDialog?.show()
        // Registered after show, so destroying the activity dismisses the dialog.
        bindDialogToActivityLifecycle(act)

        if (saved.length == KEY_LEN) {
            if (isLibraryReady) {
                if (isOnline()) {
                    startDoubleVerification(saved)
                } else {
                    toast("Нет интернета — верификацию запустим при подключении")
                }
            } else {
                pendingKey = saved
            }
        }
    }

    /**
     * Input is ignored once the dialog is gone. While the library loads, the key waits in
     * pendingKey and is resumed by onLibraryReady, but only if it has 12 characters.
     */
    private fun handleKeyInput(key: String) {
        if (keyInputDialog?.isShowing != true) return

        if (!isLibraryReady) {
            pendingKey = key
            keyInputDialog?.setStatus("Загрузка модуля...")
            toast("Подождите, идёт загрузка модуля…")
            return
        }

        if (!isOnline()) {
            toast("Нет интернета — подключитесь и попробуйте снова")
            return
        }

        startDoubleVerification(key)
    }

    /**
     * Removes any previous observer first, so at most one is registered. An activity that is not a
     * LifecycleOwner gets no binding.
     */
    private fun bindDialogToActivityLifecycle(act: Activity?) {
        removeDialogLifecycleObserver()
        val owner = act as? LifecycleOwner ?: return
        activityOwner = owner


        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                keyInputDialog?.dismiss()
            }
        }

        dialogLifecycleObserver = observer
        owner.lifecycle.addObserver(observer)
    }

    /**
     * Errors on removal are swallowed, and both fields are cleared either way.
     */
    private fun removeDialogLifecycleObserver() {
        val owner = activityOwner
        val observer = dialogLifecycleObserver
        if (owner != null && observer != null) {
            try {
                owner.lifecycle.removeObserver(observer)
            } catch (_: Throwable) {

            }
        }
        dialogLifecycleObserver = null
        activityOwner = null
    }

    /**
     * cancelChildren stops the request in flight but leaves the scope usable, unlike clear(). A
     * cancelled verifyKey coroutine never reaches its own isVerifying reset, so the flags are
     * reset here and the next attempt starts at 0/2.
     */
    private fun cancelVerification() {
        scope.coroutineContext.cancelChildren()
        isVerifying = false
        successfulChecks = 0
        lastSuccessPremium = null
        keyInputDialog?.setEnabled(true)
        toast("Проверка отменена")
    }

    /**
     * The key is saved before any network call, so it persists even if verification fails. The
     * dialog is disabled here; the failure callback re-enables it, and the success path is counted
     * in handleKeyVerificationResult.
     */
    private fun startDoubleVerification(key: String) {
        if (isVerifying) return

        if (!isLibraryReady) {
            pendingKey = key
            keyInputDialog?.setStatus("Загрузка модуля защиты...")
            keyInputDialog?.setEnabled(true)
            return
        }

        if (!isOnline()) {
            toast("Нет интернета — верификация недоступна офлайн")
            keyInputDialog?.setEnabled(true)
            return
        }

        successfulChecks = 0
        lastSuccessPremium = null
        saveKeyToPreferences(key)

        keyInputDialog?.setEnabled(false)
        keyInputDialog?.setStatus("Проверка ключа...")

        verifyKey(
            key,
            android.os.Build.MODEL,
            { handleKeyVerificationResult(true) },
            { reason ->
                keyInputDialog?.setEnabled(true)
                handleKeyVerificationResult(false, reason)
            }
        )
    }


    /**
     * A call made while another is running returns without calling either callback. The request
     * sends an empty android_id if DeviceIdentity throws or returns null. Callbacks run on the
     * main thread because the scope uses Dispatchers.Main.immediate.
     */
    fun verifyKey(
        key: String,
        deviceName: String,
        onSuccess: () -> Unit,
        onFailure: (reason: String) -> Unit
    ) {
        if (isVerifying) return
        isVerifying = true

        if (!isOnline()) {
            isVerifying = false
            SupportJournal.event("K2_api_result", false, mapOf("result" to "offline"))
            onFailure("offline"); return
        }

        val req = VerifyKeyRequest(
            android_id = runCatching { DeviceIdentity.current(context) }.getOrNull().orEmpty(),
            key = key,
            device = deviceName
        )


        scope.launch {
            // The whole primary-plus-backup attempt is limited to 9 seconds in total. For example,
            // if the primary hangs, withTimeoutOrNull returns null, the result becomes Network,
            // and onFailure gets "network".
            val finalResult = withTimeoutOrNull(9.seconds) { verifyWithFallback(req) } ?: VerifyResult.Network

            // Cleared before the callbacks run, so a callback can start the next verifyKey, as the
            // double check and activatePurchasedKey do.
            isVerifying = false
            when (finalResult) {
                is VerifyResult.Success -> {
                    lastSuccessPremium = finalResult.premium
                    onSuccess()
                }
                is VerifyResult.ServerError -> onFailure("server_error")
                VerifyResult.InvalidKey -> onFailure("invalid_key")
                VerifyResult.AndroidIdMismatch -> onFailure("android_id_mismatch")
                VerifyResult.BadRequest -> onFailure("bad_request")
                VerifyResult.Unauthorized -> onFailure("unauthorized")
                // The subscription dialog is posted before the failure is reported;
                // handleKeyVerificationResult shows no toast for this reason.
                VerifyResult.RequireSubscription -> {
                    val act = context as? Activity
                    if (act != null) {
                        runOnMain { showSubscriptionDialog(act) }
                    }
                    onFailure("require_subscription")
                }
                VerifyResult.Network -> onFailure("network")
            }
        }
    }


    /**
     * Refuses with "key_changed" if the key differs from the stored one. Two nested verifyKey
     * calls must both succeed, and only the premium flag from the second decides the outcome. The
     * status file is written in both cases; only Premium starts security init and calls onSuccess.
     */
    fun activatePurchasedKey(
        key: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {

        val saved = readSavedKey(context)
        if (key != saved) {
            onFailure("key_changed"); return
        }

        verifyKey(key, android.os.Build.MODEL, {

            verifyKey(key, android.os.Build.MODEL, {
                val isPremium = lastSuccessPremium == true
                saveStatusToFile(if (isPremium) "Premium" else "Free")
                if (isPremium) {
                    proceedWithSecurityInit(
                        key,
                        com.norvavex.bronline.neizzir.DeviceIdentity.current(context).orEmpty(),
                        android.os.Build.MODEL
                    )
                    onSuccess()
                } else {
                    onFailure("premium_pending")
                }
            }, onFailure)
        }, onFailure)
    }

    private fun showSubscriptionDialog(act: Activity) {
        SubscriptionRequiredDialog(
            context = act,
            onSubscribeClick = {
                openLink("https://t.me/+SampleInviteLink")
            }
        ).show()
    }

    /**
     * Trace: the first success sets successfulChecks to 1, shows 1/2 and sends a second request.
     * The second success sets it to 2 and falls through to finish. A failure during the second
     * request resets the count to 0. The key for the second request is read back from the dialog's
     * input and is empty if there is no dialog.
     */
    fun handleKeyVerificationResult(
        verificationResult: Boolean,
        reason: String = ""
    ) {
        if (verificationResult) {
            successfulChecks++
            keyInputDialog?.setStatus("Проверка $successfulChecks/2...")
            val key = keyInputDialog?.getInputText().orEmpty()

            if (successfulChecks < 2) {
                verifyKey(
                    key,
                    android.os.Build.MODEL,
                    { handleKeyVerificationResult(true) },
                    { r ->
                        successfulChecks = 0
                        keyInputDialog?.setEnabled(true)
                        handleKeyVerificationResult(false, r)
                    }
                )
                return
            }


            // The premium flag comes from the most recent Success. Null, meaning no Success was
            // recorded, counts as Free.
            val isPremium = lastSuccessPremium ?: false
            saveStatusToFile(if (isPremium) "Premium" else "Free")

            keyInputDialog?.dismiss()
            // The counters are reset after init is requested, so a later run starts from 0/2.
            proceedWithSecurityInit(key, runCatching { DeviceIdentity.current(context) }.getOrNull().orEmpty(), android.os.Build.MODEL)
            successfulChecks = 0
            lastSuccessPremium = null
        } else {
            // Each failure reason maps to one toast. Reasons not listed here, such as
            // "premium_pending" or "key_changed", show nothing.
            when (reason) {
                "offline" -> toast("Нет интернета — подключитесь и попробуйте снова")
                "invalid_key" -> toast("Неверный ключ")
                "require_subscription" -> {
                    // the subscription dialog is already shown by verifyKey
                }
                "android_id_mismatch" -> toast("Ключ привязан к другому устройству. Введите /del в боте.")
                "bad_request" -> toast("Неверный формат запроса")
                "unauthorized" -> toast("Ошибка авторизации. Проверьте ключ.")
                "server_error" -> toast("Ошибка сервера. Попробуйте позже")
                "network" -> toast("Проблемы с сетью или сервером")
            }
        }
    }

    /**
     * Goes through writeSavedKey, which also notifies UmbrellaManager when the stored value
     * changes.
     */
    fun saveKeyToPreferences(key: String) {
        writeSavedKey(context, key)
    }

    /**
     * Initialisation is asynchronous and only the callback reports the outcome. Any exception in
     * the status checks inside onSuccess is treated as false, so the warning toast is then
     * skipped.
     */
    fun proceedWithSecurityInit(key: String, androidId: String, deviceName: String) {
        SupportJournal.mark("J0_init_requested")
        KolsonLibrary.initSecurityAsync(context, key, androidId, deviceName, object : KolsonLibrary.Callback {
            override fun onSuccess() {
                Log.i(TAG, "initSecurity OK")


                val unconfirmed = runCatching {
                    KolsonLibrary.isLibraryLoaded() && KolsonLibrary.getSecurityStatus() in setOf(10, 20)
                }.getOrDefault(false)

                // The warning shows only when the security status is 10 or 20 and the TLS bridge
                // also reports the attested package as unknown.
                if (unconfirmed && runCatching { KolsonTlsBridge.isAttestedPackageUnknown() }.getOrDefault(false)) {
                    NeizzirToast.show(
                        context,
                        "Телефон не подтвердил приложение (сбой службы ключей Android), доступен только базовый режим. Перезагрузите телефон; если не поможет — напишите в поддержку.",
                        android.widget.Toast.LENGTH_LONG
                    )
                }



                // The extra outcome toast is shown only while SupportJournal is active; a null
                // message shows nothing.
                if (SupportJournal.isActive()) {
                    runCatching {
                        if (KolsonLibrary.isLibraryLoaded()) {
                            val rc = KolsonLibrary.getSecurityStatus()
                            val reason = runCatching { KolsonLibrary.getSecurityReason() }.getOrNull()
                            com.norvavex.bronline.neizzir.support.SupportTrace
                                .securityOutcomeMessage(rc, reason)
                                ?.let { msg -> NeizzirToast.show(context, msg, android.widget.Toast.LENGTH_LONG) }
                        }
                    }
                }
            }
            // The error text from the library is shown to the user as is, then logged.
            override fun onError(message: String) {



                NeizzirToast
                    .show(context, message, android.widget.Toast.LENGTH_LONG)
                Log.e(TAG, "initSecurity failed: $message")
            }
        })
    }

    /**
     * Dialog cleanup is sent to the main thread, but scope.cancel runs at once. The cancellation
     * is permanent, so coroutines that verifyKey launches afterwards do not run their body.
     */
    fun clear() {
        runOnMain {
            keyInputDialog?.dismiss()
            removeDialogLifecycleObserver()
        }
        scope.cancel()
    }

    /**
     * isLibraryReady becomes true even when success is false; the result only changes what is
     * logged and journalled.
     */
    fun onLibraryReady(success: Boolean) {
        SupportJournal.mark("L0_library_ready", success)

        if (!success) {
            Log.e(TAG, "❌ Library loading failed, but forcing unlock")
        } else {
            Log.i(TAG, "✅ Library loaded successfully")
        }

        isLibraryReady = true

        keyInputDialog?.setStatus("")

        val key = pendingKey
        // A pending key of another length stays in pendingKey, and the dialog is only re-enabled.
        if (key != null && key.length == KEY_LEN) {
            pendingKey = null
            Log.i(TAG, "Starting deferred verification for saved key")
            if (isOnline()) {
                startDoubleVerification(key)
            } else {
                keyInputDialog?.setStatus("Нет интернета")
                keyInputDialog?.setEnabled(true)
                toast("Нет интернета — подключитесь и попробуйте снова")
            }
        } else {
            keyInputDialog?.setEnabled(true)
        }
    }

    /**
     * The relative path is resolved against a base URL ending in "/api/", which Retrofit needs to
     * have a trailing slash.
     */
    interface ApiService {
        @POST("verify_key")
        suspend fun verifyKey(@Body body: VerifyKeyRequest): Response<VerifyKeyResponse>
    }

    /**
     * Property names match the JSON fields directly, because Gson uses field names as they are by
     * default.
     */
    data class VerifyKeyRequest(
        val android_id: String,
        val key: String,
        val device: String
    )

    data class VerifyKeyResponse(
        val is_key: Boolean,
        val is_premium: Boolean,
        val is_subscribed: Boolean,
        val message: String?
    )

    /**
     * callOnce maps each HTTP or body outcome to one of these. verifyKey then turns each into the
     * reason string that handleKeyVerificationResult switches on.
     */
    private sealed class VerifyResult {
        data class Success(val premium: Boolean) : VerifyResult()
        data class ServerError(val code: Int) : VerifyResult()
        data object InvalidKey : VerifyResult()
        data object AndroidIdMismatch : VerifyResult()
        data object BadRequest : VerifyResult()
        data object Unauthorized : VerifyResult()
        data object RequireSubscription : VerifyResult()
        data object Network : VerifyResult()
    }

    /**
     * Null until the first showKeyInputDialog. dismiss does not null it, so the isShowing checks
     * decide whether it is usable.
     */
    private var keyInputDialog: KeyInputDialog? = null
    /**
     * Stays between 0 and 2 during a double check.
     */
    private var successfulChecks = 0
    @Volatile private var isVerifying = false
    /**
     * Starts true if the library was already loaded when this object was built, so no
     * onLibraryReady call is needed in that case.
     */
    @Volatile private var isLibraryReady: Boolean =  KolsonLibrary.isLibraryLoaded()
    private var pendingKey: String? = null
    private var lastSuccessPremium: Boolean? = null

    /**
     * With SupervisorJob, one failing child does not cancel the scope. Main.immediate runs
     * launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var activityOwner: LifecycleOwner? = null
    private var dialogLifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Built on first use. The OkHttpClient is read from NetworkRuntime at that moment and then
     * kept by this Retrofit instance.
     */
    private val primaryApi: ApiService by lazy { retrofit(PRIMARY_URL).create(ApiService::class.java) }

    private val backupApi: ApiService by lazy { retrofit(BACKUP_URL).create(ApiService::class.java) }
    private val httpClient: OkHttpClient get() = NetworkRuntime.apiClient
    private fun retrofit(baseUrl: String) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()


    /**
     * The backup host is tried only after Network, a 5xx code, or -1 for an empty body. For
     * example, a primary 503 goes to the backup, while a primary 404 returns InvalidKey at once.
     */
    private suspend fun verifyWithFallback(req: VerifyKeyRequest): VerifyResult = coroutineScope {


        val primary = callOnce(primaryApi, req, "PRIMARY")

        val shouldFallback = when (primary) {
            is VerifyResult.Network -> true
            is VerifyResult.ServerError -> (primary.code >= 500 || primary.code == -1)
            else -> false
        }
        if (!shouldFallback) return@coroutineScope primary

        return@coroutineScope callOnce(backupApi, req, "BACKUP")
    }

    /**
     * HTTP 400, 401, 403 and 404 map to specific results; any other error code becomes ServerError
     * carrying that code. Every thrown exception is reported as Network, which makes
     * verifyWithFallback try the backup.
     */
    private suspend fun callOnce(
        api: ApiService,
        req: VerifyKeyRequest,
        tag: String
    ): VerifyResult {
        return try {
            val resp = api.verifyKey(req)
            if (!resp.isSuccessful) {
                SupportJournal.event("K2_api_result", false, mapOf("host" to tag, "http" to resp.code(), "result" to "http_error"))
                return when (resp.code()) {
                    400 -> VerifyResult.BadRequest
                    401 -> VerifyResult.Unauthorized
                    403 -> VerifyResult.AndroidIdMismatch
                    404 -> VerifyResult.InvalidKey
                    else -> VerifyResult.ServerError(resp.code())
                }
            }

            val body = resp.body()
            if (body == null) {
                SupportJournal.event("K2_api_result", false, mapOf("host" to tag, "http" to resp.code(), "result" to "empty_body"))
                VerifyResult.ServerError(-1)
            } else {
                // Success needs both flags. If is_subscribed is false, the result is
                // RequireSubscription even when is_key is also false. If only is_key is false, the
                // result is InvalidKey.
                val ok = body.is_key && body.is_subscribed
                SupportJournal.event("K2_api_result", ok, mapOf(

                    "host" to tag, "http" to resp.code(), "isKey" to body.is_key,

                    "isPremium" to body.is_premium, "isSubscribed" to body.is_subscribed,

                    "result" to if (ok) "ok" else if (!body.is_subscribed) "not_subscribed" else "invalid_key"))
                if (body.is_key && body.is_subscribed) {
                    VerifyResult.Success(body.is_premium)
                } else {
                    if (!body.is_subscribed) VerifyResult.RequireSubscription
                    else VerifyResult.InvalidKey
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error [$tag]: ${e.message}")
            SupportJournal.event("K2_api_result", false, mapOf("host" to tag, "result" to "network", "detail" to e.javaClass.simpleName))
            VerifyResult.Network
        } catch (t: Throwable) {
            Log.e(TAG, "Unexpected error [$tag]: ${t.message}", t)
            SupportJournal.event("K2_api_result", false, mapOf("host" to tag, "result" to "error", "detail" to t.javaClass.simpleName))
            VerifyResult.Network
        }
    }

    /**
     * Takes the parent of filesDir and appends "files/NEIZZIR". When that parent exists, this
     * resolves to filesDir/NEIZZIR, and status.txt there is overwritten. Failures are only logged.
     */
    private fun saveStatusToFile(status: String) {
        try {
            val externalAppRoot = context.filesDir.parentFile ?: context.filesDir
            val neizzirDir = File(externalAppRoot, "files/NEIZZIR")
            if (!neizzirDir.exists()) neizzirDir.mkdirs()

            val statusFile = File(neizzirDir, "status.txt")
            statusFile.writeText(status)

            Log.i(TAG, "Status saved: $status")
            SupportJournal.event("K3_status_saved", true, mapOf("value" to status))
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to save status: ${t.message}", t)
        }
    }

    /**
     * Fails silently when the context is not an Activity. A toast appears only if starting the
     * activity throws, for example when nothing can handle the link.
     */
    private fun openLink(url: String) {
        try {
            (context as? Activity)?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            toast("Не удалось открыть ссылку")
        }
    }

    private fun toast(msg: String) = NeizzirToast.show(context, msg, Toast.LENGTH_LONG)

    /**
     * Both INTERNET and VALIDATED are required, so a connected network that has not passed the
     * system's validation counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return hasInternet && validated
    }

    /**
     * Runs the block inline on the main thread; from any other thread it posts the block to the
     * main looper.
     */
    private inline fun runOnMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }

    private fun isActivityAlive(act: Activity?): Boolean {
        if (act == null) return false
        if (act.isFinishing) return false
        if (act.isDestroyed) return false
        return true
    }

    companion object {
        private const val TAG = "KeyManager"
        /**
         * The exact length a saved or pending key must have for verification to start
         * automatically.
         */
        private const val KEY_LEN = 12


        private const val KEY_PREFERENCES_NAME = "MyPreferences"
        private const val KEY_PREFERENCE = "key"

        private const val PRIMARY_URL = "https://cdn.keyhost.example/api/"
        private const val BACKUP_URL  = "https://cdnru.keyhost.example/api/"


        private const val CONNECT_TIMEOUT_S = 2L
        private const val READ_TIMEOUT_S    = 2L
        private const val WRITE_TIMEOUT_S   = 2L
        private const val CALL_TIMEOUT_S    = 4L

        /**
         * Returns an empty string when no key has been stored.
         */
        fun readSavedKey(context: Context): String {

            return context
                .getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PREFERENCE, "") ?: ""
        }

        /**
         * apply writes asynchronously. The comparison reads the value that was stored before this
         * write, so repeating the same key triggers no notification.
         */
        fun writeSavedKey(context: Context, key: String) {

            // Notify the umbrella manager only when the stored key actually changes.
            if (readSavedKey(context) != key) {
                com.norvavex.bronline.neizzir.umbrella.UmbrellaManager.onKeyChanged(context)
            }
            context
                .getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PREFERENCE, key)
                .apply()
        }
    }
}
