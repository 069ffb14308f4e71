/*
 * Converts between plain Kotlin maps and React Native bridge maps that can be handed to
 * JavaScript.
 */
package com.tallevik.util

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

class MapUtil {
  /**
   * Keys must be Strings. A null value stays null; any value other than String, Boolean or Int is
   * cast to Double, so a Long or Float value throws.
   */
  fun toWritableMap(map: HashMap<*, *>): WritableMap {
    val writableMap = Arguments.createMap()
    val iterator: Iterator<Map.Entry<*, *>> = map.entries.iterator()
    while (iterator.hasNext()) {
      val pair = iterator.next()
      val key: String = pair.key as String
      val value = pair.value
      when (value) {
        null -> writableMap.putNull(key)
        is String -> {
          writableMap.putString(key, value)
        }
        is Boolean -> {
          writableMap.putBoolean(key, value)
        }
        is Int -> {
          writableMap.putInt(key, value)
        }
        else -> {
          writableMap.putDouble(key, value as Double)
        }
      }
    }
    return writableMap
  }

  /**
   * Makes a shallow copy that keeps only number, boolean and string entries and drops Null, Map
   * and Array entries. Every number is read as a Double, so an integer 3 comes out as 3.0.
   */
  fun copy(map: ReadableMap): WritableMap {
    val writableMap: WritableMap = Arguments.createMap()
    val iterator: ReadableMapKeySetIterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      when (map.getType(key)) {
        ReadableType.Number -> writableMap.putDouble(key, map.getDouble(key))
        ReadableType.Boolean -> writableMap.putBoolean(key, map.getBoolean(key))
        ReadableType.String -> writableMap.putString(key, map.getString(key))
        else -> {}
      }
    }
    return writableMap
  }
}
