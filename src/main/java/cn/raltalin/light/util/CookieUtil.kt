package cn.raltalin.light.util

import android.webkit.CookieManager

/**
 * Cookies of the app's web views, kept by the system CookieManager.
 */
class CookieUtil private constructor() {
  fun save(cookie: String, url: String) {
    val manager = CookieManager.getInstance()
    manager.setCookie(url, cookie)
    manager.flush()
  }

  fun load(url: String): String? = CookieManager.getInstance().getCookie(url)

  companion object {
    private val instance = CookieUtil()

    fun getInstance(): CookieUtil = instance
  }
}
