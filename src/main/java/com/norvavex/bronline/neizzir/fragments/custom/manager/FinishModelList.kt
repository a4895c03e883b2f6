package com.norvavex.bronline.neizzir.fragments.custom.manager

/** Reports an empty model list and hands the ids to the caller. */
internal fun ModelsManager.finishModelList(
    files: List<String>,
    lowIds: List<String>,
    callback: (List<String>) -> Unit,
) {
    // The callback still runs on an empty list, after the toast.
    if (files.isEmpty()) {
        toast("Не удалось получить список моделей")
    }
    callback(lowIds)
}
