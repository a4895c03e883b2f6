/*
 * Plays audio URLs one after another on a background thread; a call made while a sequence is
 * running is ignored, and any exception ends the sequence.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.media

import android.media.MediaPlayer
import android.util.Log
import java.util.concurrent.CountDownLatch

object SoundPlayer {

	@Volatile
	private var isPlaying = false

	fun playSequential(urls: List<String>) {

		if (isPlaying) {
			Log.d("SoundDebug", "Already playing. Skip.")
			return
		}

		isPlaying = true

		Thread {

			try {

				for (url in urls) {

					Log.d("SoundDebug", "Play: $url")

					val mp = MediaPlayer()
					val latch = CountDownLatch(1)

					mp.setDataSource(url)

					mp.prepare()
					mp.start()

					mp.setOnCompletionListener {
						mp.release()
						latch.countDown()
					}

					// Waits for the completion listener, so clips never overlap.
					latch.await()
				}

			} catch (_: Exception) {}

			finally {
				isPlaying = false
			}

		}.start()
	}
}
