/*
 * Declares a singleton object with no members.
 */
package com.norvavex.bronline.game.gui.videoPlayer

object VideoPlayerValue
