/*
 * Shows a full-screen video screen with a close button while counting the seconds it stays on
 * screen. VideoPlayerGUI takes a VideoPlayerViewModel, reads the uri from its uiState, and keeps a
 * tick counter that a coroutine raises each second and passes to saveTime. The close button hands
 * the current count to sendCloseScreen along with false. VideoPlayerContent holds no state: it
 * lays the player and the close icon side by side, and the previews render it at three screen
 * sizes.
 */
package com.norvavex.bronline.game.ui.videoPlayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerViewModel
import com.norvavex.bronline.game.theme.BRTheme
import com.norvavex.bronline.game.ui.widget.YoutubeVideoPlayer
import com.norvavex.bronline.game.ui.widget.block.ClickAnimateBlock

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@Composable
fun VideoPlayerGUI(
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so recomposition
    // reuses the same view model.
    val viewModel: VideoPlayerViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, and the delegate always yields the
    // latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps the count across recompositions, but it starts again at 0 if this composable
    // leaves and re-enters composition.
    var ticks by remember { mutableIntStateOf(0) }

    // Counts watched seconds and reports each tick to the view model
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the composable leaves
        // composition. For example, after three seconds saveTime has received 1, 2 and 3.
        while (true) {
            delay(1.seconds)
            ticks = ticks + 1
            viewModel.saveTime(ticks)
        }
    }

    // The close lambda reads ticks when it is clicked, so it reports the count at that moment.
    VideoPlayerContent(
        modifier = modifier.fillMaxSize(),
        uri = uiState.uri,
        closeClick = { viewModel.sendCloseScreen(ticks, false) }
    )
}

@Composable
fun VideoPlayerContent(
    modifier: Modifier = Modifier,
    uri: String? = String.empty(),
    closeClick: () -> Unit
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // In a Row, weighted children are measured after the unweighted ones, so the player
            // takes whatever width the close block leaves.
            YoutubeVideoPlayer(
                Modifier.fillMaxSize().weight(1f),
                uri
            )
            ClickAnimateBlock(modifier = Modifier, onClick = { closeClick() }) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "close",
                    modifier = Modifier
                        .size(dimensionResource(id = R.dimen._16sdp))
                        .background(
                            color = colorResource(id = R.color.orange1),
                            shape = RoundedCornerShape(dimensionResource(id = R.dimen._3sdp))
                        ),
                    tint = Color.White
                )
            }
        }
    }
}

@Composable
@Preview(name = "VideoPlayerContent Phone", widthDp = 914, heightDp = 411, apiLevel = 31)
fun PreviewVideoPlayerContentPhone() {
    // With no uri given, the default empty string reaches the player.
    BRTheme {
        VideoPlayerContent(
            closeClick = {}
        )
    }
}

@Composable
@Preview(name = "VideoPlayerContent Table", widthDp = 1133, heightDp = 744, apiLevel = 28)
fun PreviewVideoPlayerContentTable() {
    BRTheme {
        VideoPlayerContent(
            closeClick = {}
        )
    }
}

@Composable
@Preview(name = "VideoPlayerContent Table 11", widthDp = 2000, heightDp = 1200, apiLevel = 28)
fun PreviewVideoPlayerContentTable11() {
    BRTheme {
        VideoPlayerContent(
            closeClick = {}
        )
    }
}
