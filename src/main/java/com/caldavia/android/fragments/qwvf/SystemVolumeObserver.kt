/*
 * Reports changes to the music stream volume as a fraction of that stream's maximum, found by
 * watching for any system setting change. start() takes media volume control from the activity,
 * records the current level and registers; stop() unregisters and then releases control. An
 * AtomicBoolean makes repeated start or stop calls do nothing, and the main looper's Handler
 * delivers onChange.
 */
package com.caldavia.android.fragments.qwvf

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.caldavia.android.components.activities.QBaseActivity
import java.util.concurrent.atomic.AtomicBoolean

class SystemVolumeObserver(
    private val activity: QBaseActivity,
    private val onVolumeChanged: (Double) -> Unit
) : ContentObserver(Handler(Looper.getMainLooper())) {

  private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * The level at the last callback; onChange compares against it to skip notifications that leave
   * the volume unchanged.
   */
  private var lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
  private val isObserving = AtomicBoolean(false)

  fun start() {
    if (!isObserving.compareAndSet(false, true)) return

    activity.acquireMediaVolumeControl()
    // Re-read here so a change made while stopped is not reported as the first callback.
    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    activity.contentResolver.registerContentObserver(
      Settings.System.CONTENT_URI,
      true,
      this
    )
  }

  fun stop() {
    if (!isObserving.compareAndSet(true, false)) return

    activity.contentResolver.unregisterContentObserver(this)
    activity.releaseMediaVolumeControl()
  }

  override fun onChange(selfChange: Boolean) {
    // Drops notifications already queued on the main looper when stop() ran.
    if (!isObserving.get()) return

    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    if (currentVolume == lastVolume) return

    lastVolume = currentVolume
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    if (maxVolume > 0) {
      // For example, level 7 with a maximum of 15 reports about 0.467, and a maximum of 0 reports
      // nothing because it would divide by zero.
      val normalizedVolume = currentVolume.toDouble() / maxVolume
      onVolumeChanged(normalizedVolume)
    }
  }
}
