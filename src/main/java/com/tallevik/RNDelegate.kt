package com.tallevik

import android.content.Context

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView

class RNDelegate(val activity: ReactActivity, mainComponentName: String?) : ReactActivityDelegate(
  activity,
  mainComponentName
) {
  var view: RNRootView? = null

  /**
   * Keeps the created view so setBackground can reach it later.
   */
  override fun createRootView(): ReactRootView {
    view = RNRootView(activity as Context)
    return view!!
  }

  /**
   * Does nothing until createRootView has run and set view.
   */
  fun setBackground(color: Int) {
    view?.setBackground(color)
  }
}
