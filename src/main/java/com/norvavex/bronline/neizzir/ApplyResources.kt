/*
 * Runs one resource-apply operation: stages the files through the store, passes the resulting
 * change description to native code, then polls native status every 120 ms until a terminal phase.
 * When native first reports a ready phase, the prepared candidate is published and the outcome is
 * sent back through nativeDecide. The Ref arguments are outputs shared with the caller: committed,
 * acknowledged and mayDiscard record how far the operation got, and rollbackResources reads them.
 */
package com.norvavex.bronline.neizzir

import android.content.Context
import android.util.Log
import com.norvavex.bronline.neizzir.activities.main.util.CustomLayers
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun applyResources(
    category: String,
    request: Long,
    candidate: Ref.ObjectRef<CustomResourceStore.Prepared?>,
    storage: CustomResourceStore,
    token: Ref.LongRef,
    command: JSONObject,
    committed: Ref.BooleanRef,
    acknowledged: Ref.BooleanRef,
    mayDiscard: Ref.BooleanRef,
    host: Context,
    files: List<File>,
    generated: CustomLayers.Payload?
) {
    // Starts as an empty object, so if the installer never replaces it, native receives "{}" and
    // the map log counts 0 textures.
    val change = Ref.ObjectRef<JSONObject>()
    change.element = JSONObject()
    KolsonCustomBridge.publish(category, request, "Подготовка ресурсов…", executing = true)
    candidate.element = storage.prepare(ResourceStageInstaller(change, host, command, files, generated))
    if (category == "map") {
        Log.i(
            "KOLSON_CUSTOM_MAP",
            "op=${token.element} request=$request prepared generation=${candidate.element!!.generation} action=${command.optString("action")} parameters=${command.optJSONObject("parameters")} textures=${change.element.optJSONArray("textures")?.length() ?: 0}"
        )
    }
    KolsonCustomBridge.publish(category, request, "Проверка ресурсов…", executing = true)
    // A false result throws IllegalStateException with this message before any polling starts.
    check(
        KolsonCustomBridge.nativePrepare(
            token.element,
            candidate.element!!.generation,
            change.element.toString().toByteArray()
        )
    ) { "Не удалось начать применение" }
    // Ready phases can repeat across polls, and this flag limits publish and nativeDecide to a
    // single call.
    var decided = false
    var publicationError = ""
    while (true) {
        val state = JSONObject(KolsonCustomBridge.nativeStatus(token.element))
        when (state.getString("phase")) {
            "ready", "ready_cold" -> if (!decided) {
                try {
                    storage.publish(
                        candidate.element!!,
                        state.getString("phase") == "ready_cold"
                    )
                    committed.element = true
                } catch (e: Exception) {
                    // A failed publish leaves committed false, so native is told not to commit and
                    // receives this message; on success the message is empty.
                    publicationError = e.message ?: "Не удалось сохранить выбор"
                }
                KolsonCustomBridge.nativeDecide(
                    token.element,
                    committed.element,
                    publicationError.toByteArray()
                )
                decided = true
            }

            "complete" -> {
                acknowledged.element = true
                return
            }

            "failed" -> {
                acknowledged.element = true
                throw IllegalStateException(
                    state.optString("error", publicationError.ifEmpty { "Не удалось применить ресурс" })
                )
            }

            "rollback_failed" -> {
                // Unlike the other terminal phases, this one leaves acknowledged false.
                mayDiscard.element = false
                throw IllegalStateException(
                    state.optString("error", "Ошибка восстановления. Перезапустите игру")
                )
            }
        }
        // Any other phase ends up here, and once a decision has been declined the status text
        // switches to the restoring message.
        KolsonCustomBridge.publish(
            category,
            request,
            if (decided && !committed.element) "Восстановление…" else "Применение…",
            executing = true,
            done = state.optInt("done"),
            total = state.optInt("total")
        )
        delay(120)
    }
}
