// Stand-in for the ad service (ads are not rebuilt): shows no ad, so the editor runs without one.
package com.file.manager.shell

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object NativeAdManager {

    fun showNativeAd(activity: Activity, container: ViewGroup) {
        container.visibility = View.GONE
    }

    fun loadAd(activity: Activity) {}
}
