/*
 * Registers activity lifecycle callbacks when the process starts and keeps a running count in
 * Visibilidade.visiveis, adding one on each activity start and taking one away on each stop.
 */
package com.dalvelio.gps

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** conta em [Visibilidade] quantas telas do app estão visíveis. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                // Each start also resets Visibilidade.externo to false, while a stop changes only
                // the count.
                Visibilidade.visiveis++
                Visibilidade.externo = false
            }
            override fun onActivityStopped(a: Activity) { Visibilidade.visiveis-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
