/*
 * Carries one picked media result (MIME type, content Uri and a time string) across Parcel
 * boundaries; the Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them (mime, uri, time), so reordering either side breaks the other.
 */
package com.tallevik.media.picker.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ImageResult(val mime:String, val uri: Uri, val time:String) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readString().toString(), parcel.readParcelable(Uri::class.java.classLoader)!!, parcel.readString().toString()) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(mime)
    parcel.writeParcelable(uri, flags)
    parcel.writeString(time)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<ImageResult> {
    override fun createFromParcel(parcel: Parcel): ImageResult {
      return ImageResult(parcel)
    }

    override fun newArray(size: Int): Array<ImageResult?> {
      return arrayOfNulls(size)
    }
  }

}
