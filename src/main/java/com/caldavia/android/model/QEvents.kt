/*
 * Keeps a process-wide registry of listeners keyed by Event and delivers each broadcast through a
 * posted QRunnable, so listeners run after broadcastEvent returns rather than inside it.
 * Persistent listeners stay until removeListener drops them, while one-time listeners for an event
 * are cleared on its first dispatch. Listeners get the broadcasting object as a WeakReference that
 * is never null but may hold null. The init block registers the logging and video-upload listeners
 * on first access to QEvents.
 */
package com.caldavia.android.model

import com.caldavia.android.logging.QAtLeastOnceLogger
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import com.caldavia.android.videos.VideoUploader
import java.lang.ref.WeakReference

object QEvents {
  private val TAG = QUtil.makeTagName(QEvents::class.java)
  /**
   * Lists allow duplicates, so a listener registered twice is called twice per broadcast.
   */
  private val oneTimeListeners = mutableMapOf<Event, ArrayList<EventListener>>()
  private val listeners = mutableMapOf<Event, ArrayList<EventListener>>()

  init {
    QAtLeastOnceLogger.registerEventListeners()
    VideoUploader.registerEventListeners()
  }

  enum class Event {
    CONNECTION_AVAILABLE_EVENT, DISMISS_EVENT, PERMISSIONS_REQUEST_FINISH, ACTIVITY_STARTED, USER_LOGGED_OUT, USER_LOGGED_IN, WINDOW_ATTRIBUTES_CHANGED, VOICE_INPUT_COMPLETE, DEFAULT_TAB_FINISH_LOADING, VIDEO_CREATED_EVENT
  }

  interface EventListener {
    fun onEvent(broadcastingObjectRef: WeakReference<Any>?)
  }

  @Synchronized
  @JvmStatic
  fun registerOneTimeListener(event: Event, listener: EventListener) {
    if (!oneTimeListeners.containsKey(event)) {
      oneTimeListeners[event] = ArrayList()
    }
    oneTimeListeners[event]?.add(listener)
  }

  @JvmStatic
  fun registerListener(event: Event, listener: EventListener) {
    if (!listeners.containsKey(event)) {
      listeners[event] = ArrayList()
    }
    listeners[event]?.add(listener)
  }

  fun removeListener(event: Event, listener: EventListener) {
    // Removes one occurrence and drops the key once its list is empty.
    if (!listeners.containsKey(event)) return
    listeners[event]?.remove(listener)
    if (listeners[event]?.size == 0) {
      listeners.remove(event)
    }
  }

  @Synchronized
  @JvmStatic
  fun broadcastEvent(event: Event) {
    broadcastEvent(event, null)
  }

  @Synchronized
  @JvmStatic
  fun broadcastEvent(event: Event, broadcastingObject: Any?) {
    val broadcastingObjectRef = WeakReference<Any>(broadcastingObject)

    val broadcastRunnable = object : QRunnable(TAG) {
      override fun tryRun() {
        if (listeners.containsKey(event)) {
          // The maps are read when the runnable runs, not at broadcast time, and toList copies the
          // list so listeners may register or remove during the loop.
          listeners[event]?.toList()?.forEach { listener ->
            listener.onEvent(broadcastingObjectRef)
          }
        }
        if (oneTimeListeners.containsKey(event)) {
          val listeners = oneTimeListeners[event]
          // Removing the list before calling means each one-time registration fires once, and
          // registrations made inside these callbacks wait for the next broadcast.
          oneTimeListeners.remove(event)
          listeners?.forEach { listener ->
            listener.onEvent(broadcastingObjectRef)
          }
        }
      }
    }
    QHandler(TAG).post(broadcastRunnable)
  }
}
