package com.tallevik.util

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.util.Properties

/**
 * The texts native screens show. JS sends the messages of the user's language through
 * Util.setLocale; until then the defaults in i18n.properties are used.
 */
class I18n private constructor() {
  private val defaults: Map<String, String> = Properties().run {
    I18n::class.java.getResourceAsStream("i18n.properties")?.reader(Charsets.UTF_8)?.use { load(it) }
    stringPropertyNames().associateWith { getProperty(it) }
  }
  private var messages: Map<String, String> = defaults

  fun t(key: String): String? = messages[key] ?: defaults[key]

  /**
   * Fills each {name} placeholder of the message with the value of that name.
   */
  fun t(key: String, params: Map<String, String>): String? {
    var text = t(key) ?: return null
    for ((name, value) in params) text = text.replace("{$name}", value)
    return text
  }

  fun setLocale(lang: String, messages: ReadableMap) {
    val texts = HashMap<String, String>()
    val iterator = messages.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (messages.getType(key) == ReadableType.String) texts[key] = messages.getString(key)!!
    }
    this.messages = texts
  }

  companion object {
    private val instance = I18n()

    @JvmStatic
    fun share(): I18n = instance
  }
}
