package com.norvavex.bronline.game.core.utils

import androidx.compose.ui.tooling.preview.Preview

/** Preview at the size of the design's large frames. */
@Preview(name = "Figma large", widthDp = 1280, heightDp = 720)
annotation class FigmaLargePreview
