/*
 * A Media with a duration and an optional thumbnail path. A cursor row supplies the duration from
 * the DURATION column, a bare path leaves it 0, and the Parcel form appends duration then
 * thumbnail after Media's fields, in the order the Parcel constructor reads them back.
 */
package com.tallevik.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.provider.MediaStore;

import java.util.Locale;

public class Video extends Media {
    /** Length in milliseconds; 0 when unknown. */
    private final long duration;
    /**
     * Not final: null until setThumbnail is called, then carried through the Parcel.
     */
    private String thumbnail;

    public Video(Cursor cursor) {
        super(cursor);
        duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));
    }

    public Video(String path) {
        super(path);
        duration = 0;
    }

    Video(Parcel in) {
        super(in);
        duration = in.readLong();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(duration);
        dest.writeString(thumbnail);
    }

    public long getDuration() {
        return duration;
    }

    /** "m:ss", e.g. 65000 ms gives "1:05". */
    public String getDurationStr() {
        long seconds = duration / 1000;
        // Integer division drops leftover milliseconds and minutes are not capped at 60, so
        // 3,725,000 ms gives "62:05".
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
