/*
 * A Media that adds no fields; its CREATOR rebuilds a Photo from what Media wrote to the Parcel,
 * so an unparcelled item keeps its photo type.
 */
package com.tallevik.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;

public class Photo extends Media {
    public Photo(Cursor cursor) {
        super(cursor);
    }

    public Photo(String path) {
        super(path);
    }

    Photo(Parcel in) {
        super(in);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
