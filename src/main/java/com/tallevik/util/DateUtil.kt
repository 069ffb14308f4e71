package com.tallevik.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtil {
  private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

  /**
   * EXIF DateTime ("yyyy:MM:dd HH:mm:ss") in the app's date format; unparsable text is returned as it is.
   */
  fun formatDate(exifDateTime: String): String {
    val date = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(exifDateTime, java.text.ParsePosition(0))
    return if (date == null) exifDateTime else format.format(date)
  }

  fun curDate(): String = format.format(Date())
}
