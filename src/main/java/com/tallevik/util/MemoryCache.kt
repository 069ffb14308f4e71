/*
 * Process-wide key-value store held by MainApplication, where each value expires 10 minutes after
 * it was set.
 */
package com.tallevik.util

import android.content.Context
import com.tallevik.MainApplication
import java.util.Date

class MemoryCache {
  private val cache: HashMap<String, CacheValue> = HashMap()

  private class CacheValue(val value: Any, val at: Date)

  companion object {
    private const val KEEP = 600000

    @JvmStatic operator fun get(key: String): Any? {
      val cache: MemoryCache = MainApplication.getCache()
      if (!(cache.cache.containsKey(key))) return null
      // Expired entries are hidden, not removed: a value set 600001 ms ago returns null but stays
      // in the map until clear or clearAll.
      return if (Date().time - cache.cache[key]!!.at.time > KEEP) null else cache.cache[key]!!.value
    }

    @JvmStatic operator fun set(key: String, value: Any) {
      val cache: MemoryCache = MainApplication.getCache()
      cache.cache.put(key, CacheValue(value, Date()))
    }

    // The context argument is ignored and only gives callers a second signature.
    @JvmStatic fun get(key: String, context: Context?): Any? = get(key)

    @JvmStatic fun clearAll(context: Context?) = MainApplication.getCache().cache.clear()

    @JvmStatic fun clear(key: String) {
      val cache: MemoryCache = MainApplication.getCache()
      cache.cache.remove(key)
    }

  }
}
