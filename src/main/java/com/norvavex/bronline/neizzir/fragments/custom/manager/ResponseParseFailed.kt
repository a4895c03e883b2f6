package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Разбор ответа сервера при проверке подписки не удался. */
private class ResponseParseFailed(
    private val manager: ModelsManager,
) {
    /**
     * The message is fixed, and the unparsed response body is not shown.
     */
    fun invoke() = manager.toast("Ошибка разбора ответа сервера")
}
