package com.norvavex.bronline.neizzir.activities.main.ui

/**
 * Preference key for whether the legacy storage prompt has been asked.
 */
private const val PREF_LEGACY_STORAGE_ASKED = "neizzir_legacy_storage_asked"
