/*
 * Shared helpers for the Compose screen tests. composeNodes walks an activity's view tree for
 * every Compose root and returns their semantics nodes after a fresh measure and layout, texts
 * reads the strings a node shows, and freeComposeDispatcher releases Compose's main dispatcher
 * before a test composes.
 */
package com.norvavex.bronline.game.ui

import android.app.Activity
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.coroutines.ContinuationInterceptor

/** The semantics nodes of every composed view in [activity]'s window, laid out first. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun composeNodes(activity: Activity, merged: Boolean = true): List<SemanticsNode> {
    // The walk is depth-first and keeps descending below a root, so a Compose view nested under
    // another view is still found.
    fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
    return roots(activity.window.decorView).flatMap { root ->
        root.measureAndLayoutForTest()
        // With merging on, the texts of a clickable's children are folded into it; merged=false
        // keeps each child as its own node.
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
    }
}

/** The texts a node shows. */
internal fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/**
 * Robolectric empties the main looper after each test. Compose's main dispatcher posts one runnable
 * (and one frame callback) at a time and waits for it to run; if another thread made it post just
 * before the looper was emptied, it waits for good and no later screen in this JVM recomposes. A
 * test that composes calls this first: it runs what the dispatcher holds, which frees it.
 */
internal fun freeComposeDispatcher() {
    // The AndroidUiDispatcher behind Main is one shared instance, used by every Compose screen in
    // the JVM.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    // The private fields are read by name, so if the library renames them, getDeclaredField throws
    // and every calling test fails in setup. When neither flag is set, nothing is pending and
    // nothing runs.
    if (field("scheduledTrampolineDispatch").getBoolean(dispatcher) || field("scheduledFrameDispatch").getBoolean(dispatcher)) {
        (field("dispatchCallback").get(dispatcher) as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }
}
