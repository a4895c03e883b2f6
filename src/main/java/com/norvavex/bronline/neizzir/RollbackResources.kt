/*
 * Cleans up after a failed apply. If a native operation was reserved but not acknowledged, it
 * sends the decision with the error text and polls until a terminal phase. It then undoes a
 * committed selection when native did not reach complete. Any failure along the way clears
 * mayDiscard.
 */
package com.norvavex.bronline.neizzir

import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun rollbackResources(
    reserved: Ref.BooleanRef,
    acknowledged: Ref.BooleanRef,
    committed: Ref.BooleanRef,
    token: Ref.LongRef,
    error: Exception,
    mayDiscard: Ref.BooleanRef,
    category: String,
    request: Long,
    candidate: Ref.ObjectRef<CustomResourceStore.Prepared?>
) {
    if (reserved.element && !acknowledged.element) runCatching {
        KolsonCustomBridge.nativeDecide(
            token.element,
            committed.element,
            (error.message ?: "Ошибка").toByteArray()
        )
        // Wait until the native side has finished rolling back
        while (true) {
            // Both complete and failed end the wait here, while rollback_failed also forbids
            // discarding.
            when (JSONObject(KolsonCustomBridge.nativeStatus(token.element)).getString("phase")) {
                "complete", "failed" -> {
                    acknowledged.element = true
                    break
                }
                "rollback_failed" -> {
                    mayDiscard.element = false
                    acknowledged.element = true
                    break
                }
            }
            KolsonCustomBridge.publish(category, request, "Восстановление…", executing = true)
            delay(120)
        }
    }.onFailure { mayDiscard.element = false }
    if (committed.element
            && JSONObject(KolsonCustomBridge.nativeStatus(token.element)).optString("phase") != "complete"
    ) runCatching {
        // With no candidate, nothing is restored, but committed is still cleared.
        candidate.element?.let { KolsonCustomBridge.store().restore(it) }
        committed.element = false
    }.onFailure {
        mayDiscard.element = false
        // A failed restore marks the operation as unacknowledged again.
        acknowledged.element = false
    }
}
