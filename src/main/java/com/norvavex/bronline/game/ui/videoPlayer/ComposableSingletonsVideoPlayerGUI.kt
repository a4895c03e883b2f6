package com.norvavex.bronline.game.ui.videoPlayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import com.norvavex.bronline.R

// Shared composable lambda instances used by VideoPlayerGUI
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$VideoPlayerGUIKt` {

    /**
     * Each lambda is created once in this object and reused, not rebuilt on every composition. The
     * false flag leaves it untracked, since it captures nothing that could change. The close icon
     * has a null contentDescription, so accessibility services announce nothing for it.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -7111082,
        false,
        @Composable {
            // Close icon on an orange rounded background
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .size(dimensionResource(id = R.dimen._16sdp))
                    .background(
                        color = colorResource(id = R.color.orange1),
                        shape = RoundedCornerShape(dimensionResource(id = R.dimen._3sdp))
                    ),
                tint = Color.White
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1849535672,
        false,
        @Composable {
            // The three identical content lambdas each keep their own key, so each place that uses
            // one gets its own composition group. The settings callback does nothing here.
            VideoPlayerContent(
                token = "",
                onChangeVideoSettings = {}
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1832841816,
        false,
        @Composable {
            VideoPlayerContent(
                token = "",
                onChangeVideoSettings = {}
            )
        }
    ) as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -215187720,
        false,
        @Composable {
            VideoPlayerContent(
                token = "",
                onChangeVideoSettings = {}
            )
        }
    ) as Function2<Composer, Int, Unit>
}
