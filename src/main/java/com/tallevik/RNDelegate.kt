/*
 * Plugs a custom RNRootView into React Native's activity delegate and keeps it so setBackground
 * can forward colours, and passes the intent's page and options extras to JS as launch options.
 */
package com.tallevik

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView

class RNDelegate(val activity: ReactActivity, mainComponentName: String?) : ReactActivityDelegate(
  activity,
  mainComponentName
) {
  var view: RNRootView? = null

  override fun createRootView(): ReactRootView {
    view = RNRootView(activity)
    return view!!
  }

  /**
   * The page and options extras the activity was started with (a tapped push) go to JS.
   */
  override fun getLaunchOptions(): Bundle? {
    val intent = activity.intent ?: return null
    // Either extra alone is enough, and the missing one is stored as null.
    if (!intent.hasExtra("page") && !intent.hasExtra("options")) return null
    return Bundle().apply {
      putString("page", intent.getStringExtra("page"))
      putString("options", intent.getStringExtra("options"))
    }
  }

  fun setBackground(color: Int) {
    // Does nothing until createRootView has run.
    view?.setBackground(color)
  }
}
