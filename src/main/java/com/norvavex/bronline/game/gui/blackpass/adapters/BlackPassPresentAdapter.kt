package com.norvavex.bronline.game.gui.blackpass.adapters

/**
 * Top-level private is file-scoped, so this does not clash with BlackPassMarathonAdapter's
 * constant.
 */
private const val DEFAULT_DURATION = 300L
