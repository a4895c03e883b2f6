/*
 * Shortcuts that launch view-model coroutines on a chosen dispatcher, cancelled when the view
 * model is cleared.
 */
package com.norvavex.bronline.game.core.extension

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ViewModel.launchOnIO(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO, block = block)

fun ViewModel.launchOnDefault(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.Default, block = block)

fun ViewModel.launchOnMain(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.Main, block = block)

/**
 * Suspends the caller while the block runs on IO, then resumes it on its own dispatcher with the
 * block's result.
 */
suspend fun <T> doOnIO(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
