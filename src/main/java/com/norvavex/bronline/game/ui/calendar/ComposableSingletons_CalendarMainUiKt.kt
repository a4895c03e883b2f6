/*
 * Holds fixed composable lambdas for the calendar UI. Three of them fill their parent with an info
 * or awards icon, and two draw a full-size surface in the total_black_90 color over empty content.
 * Because each is a val in an object, callers pass one shared instance as slot content instead of
 * building a new lambda.
 */
package com.norvavex.bronline.game.ui.calendar

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource

import com.norvavex.bronline.R

object `ComposableSingletons$CalendarMainUiKt` {
  /**
   * The info icon has a null contentDescription, so accessibility services treat it as decorative.
   */
  internal val `lambda$_1912610374`: @Composable () -> Unit = {
    Image(
      painter = painterResource(R.drawable.ic_info_in_gray_rectangle),
      contentDescription = null,
      modifier = Modifier.fillMaxSize()
    )
  }

  /**
   * Awards icon, sized like the info icon.
   */
  internal val `lambda$834541141`: @Composable () -> Unit = {
    Image(
      painter = painterResource(R.drawable.ic_awards_in_gray_rectangle),
      contentDescription = null,
      modifier = Modifier.fillMaxSize()
    )
  }

  /**
   * Draws the same info image as the first lambda, but as its own separate value.
   */
  internal val `lambda$230573453`: @Composable () -> Unit = {
    Image(
      painter = painterResource(R.drawable.ic_info_in_gray_rectangle),
      contentDescription = null,
      modifier = Modifier.fillMaxSize()
    )
  }

  // Empty content for the dimming surface
  internal val `lambda$_1258375923`: @Composable () -> Unit = {
  }

  /**
   * Full-size dimming layer that only paints a color, because its content is empty.
   */
  internal val `lambda$914315954`: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = colorResource(R.color.total_black_90),
      content = `lambda$_1258375923`
    )
  }

  // Empty content for the dimming surface
  internal val `lambda$996866191`: @Composable () -> Unit = {
  }

  /**
   * A second dimming layer that matches the one above but uses its own empty content lambda.
   */
  internal val `lambda$_1125409228`: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = colorResource(R.color.total_black_90),
      content = `lambda$996866191`
    )
  }
}
