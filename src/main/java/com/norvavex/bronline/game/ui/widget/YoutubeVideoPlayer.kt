/*
 * Embeds a Media3 ExoPlayer in a Compose layout through a PlayerView. The player's lifetime is
 * tied both to the composition and to the current uri.
 */
package com.norvavex.bronline.game.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Plays the video at [uri] (none while it is empty), from the start, until it leaves the screen. */
@Composable
fun YoutubeVideoPlayer(modifier: Modifier = Modifier, uri: String?) {
    val context = LocalContext.current
    // Keyed on uri, so a new uri builds a fresh player. The old one is then released by the effect
    // below, because that effect's key changes too.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            // A null or empty uri leaves the player with no media, so the view stays blank.
            if (!uri.isNullOrEmpty()) {
                setMediaItem(MediaItem.fromUri(uri))
                prepare()
                playWhenReady = true
            }
        }
    }
    // release() frees the player's resources. Without it, each uri change or exit from the screen
    // would leave a player alive.
    DisposableEffect(player) { onDispose { player.release() } }
    // update runs again on recomposition and reattaches the current player, so the view follows a
    // newly built one.
    AndroidView(modifier = modifier, factory = { PlayerView(it) }, update = { it.player = player })
}
