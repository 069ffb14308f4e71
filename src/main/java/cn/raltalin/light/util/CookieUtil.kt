package cn.raltalin.light.util

import android.content.Context
import android.webkit.CookieManager

/**
 * Cookies of the app's web views: each url's cookie is kept in the app's preferences and set into
 * the system CookieManager, where web views and React Native's networking read it.
 */
class CookieUtil private constructor() {
  fun save(context: Context, cookie: String, url: String) {
    kept(context).edit().putString(url, cookie).apply()
    set(cookie, url)
  }

  /** Sets the kept cookie of the url into the CookieManager again; a url never saved changes nothing. */
  fun load(context: Context, url: String) {
    kept(context).getString(url, null)?.let { set(it, url) }
  }

  /** The app's preferences that keep each url's cookie. */
  private fun kept(context: Context) = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

  private fun set(cookie: String, url: String) {
    val manager = CookieManager.getInstance()
    manager.setCookie(url, cookie)
    manager.flush()
  }

  companion object {
    private val instance = CookieUtil()

    fun getInstance(): CookieUtil = instance
  }
}
