/*
 * Declares one package-level string constant, KEY_FOR_SIM, for the dialog menu code.
 */
package com.norvavex.bronline.game.gui.brDialogMenu

const val KEY_FOR_SIM = "showSIM"
