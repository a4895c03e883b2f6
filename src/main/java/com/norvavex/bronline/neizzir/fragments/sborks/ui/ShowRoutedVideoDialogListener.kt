/*
 * Plays a video path through an ExoPlayer from an endpoint chosen by the shared router. On a
 * playback error it retries once, on the router's alternate endpoint, from the same position. The
 * listener and the play function share the current endpoint and the fallback flag through Ref
 * holders, so success and failure are reported against the endpoint actually playing.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@UnstableApi
internal class ShowRoutedVideoDialogListener(
    private val currentEndpoint: Ref.ObjectRef<Endpoint>,
    private val didFallback: Ref.BooleanRef,
    private val player: ExoPlayer,
    private val path: String,
) : Player.Listener {

    // Retries once on the alternate endpoint, resuming from the current position.
    override fun onPlayerError(error: PlaybackException) {
        if (didFallback.element) return
        // With no alternate endpoint the flag stays false, so a later error may try again.
        val fallback = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, currentEndpoint.element) ?: return
        didFallback.element = true
        val resumePosition = player.currentPosition.coerceAtLeast(0L)
        // The failure is reported before the play call, because that call overwrites
        // currentEndpoint with the fallback.
        NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, currentEndpoint.element)
        showRoutedVideoDialogPlay(
            currentEndpoint = currentEndpoint,
            path = path,
            player = player,
            endpoint = fallback,
            startPosition = resumePosition,
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Runs on every change into the ready state, so recovering after buffering reports
            // success again.
            NetworkRuntime.router.reportSuccess(EndpointGroup.KOLSON, currentEndpoint.element)
        }
    }
}

/** Plays [path] from [endpoint], starting at [startPosition]; the listener falls back once. */
@UnstableApi
internal fun showRoutedVideoDialogPlay(
    currentEndpoint: Ref.ObjectRef<Endpoint>,
    path: String,
    player: ExoPlayer,
    endpoint: Endpoint,
    startPosition: Long,
) {
    currentEndpoint.element = endpoint
    val url = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, path, endpoint)
    player.setMediaItem(MediaItem.fromUri(viaStub(url).toString()), startPosition)
    // prepare is needed after an error, since the player stays idle until it is prepared again.
    player.prepare()
    player.play()
}

/**
 * Players fetch by themselves, not through NetworkRuntime's clients, so their URLs follow the
 * stand-in setting here.
 */
internal fun viaStub(url: HttpUrl): HttpUrl {
    val stub = System.getProperty(NetworkRuntime.STUB_PROPERTY)?.toHttpUrlOrNull() ?: return url
    // Only the scheme, host and port are swapped; the path and query of url are kept, and a
    // property that does not parse leaves url unchanged.
    return url.newBuilder().scheme(stub.scheme).host(stub.host).port(stub.port).build()
}
