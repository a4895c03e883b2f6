/*
 * Shows the prize bitmap held in shared mutable state, centred within the column content.
 */
package com.norvavex.bronline.game.ui.calendar

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norvavex.bronline.game.ui.widget.utils.ImageBitmap

private class PrizeImageContent(
   private val prizeImage: MutableState<Bitmap?>,
) {

   @Composable
   operator fun ColumnScope.invoke() {

      Box(
         modifier = Modifier.fillMaxSize(),
         contentAlignment = Alignment.Center
      ) {
         ImageBitmap(
            bitmap = prizeImage.value,
            modifier = Modifier.fillMaxSize(.9f)
         )
      }
   }
}
