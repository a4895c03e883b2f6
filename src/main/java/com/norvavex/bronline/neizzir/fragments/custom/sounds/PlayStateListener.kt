/*
 * Switches a play button between play and stop states, changing its icon, tint colour and
 * accessibility description together.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.graphics.Color
import android.widget.ImageView
import com.norvavex.bronline.R

class PlayStateListener(private val play: ImageView) : (Boolean) -> Unit {
    override fun invoke(playing: Boolean) {
        play.setImageResource(if (playing) R.drawable.neizzir20_ic_stop else R.drawable.neizzir_ic_play)
        play.setColorFilter(Color.parseColor(if (playing) "#EF4444" else "#00E5CC"))
        play.contentDescription = if (playing) "Остановить звук" else "Прослушать звук"
    }
}
