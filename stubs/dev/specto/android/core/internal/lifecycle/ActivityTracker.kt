// Stand-in for the Specto SDK's ActivityTracker (dev.specto.android.core.internal.lifecycle, not on Maven
// Central): once registered, its callbacks keep the set of started (visible) activities.
package dev.specto.android.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityTracker(val application: Application) {

    var visibleActivities: MutableSet<Activity>? = null

    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            visibleActivities?.add(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            visibleActivities?.remove(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
