/*
 * Carries a video's file path and thumbnail path, as a new React Native map for JS or through a
 * Parcel. Both strings are written and read in the same order, path then thumbnail, and toFile
 * wraps the video path without checking it.
 */
package com.tallevik.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/** A video handed back to JS: {type: "video", path, thumbnail} (thumbnail: a JPEG path). */
public class RCTVideo implements Parcelable {
    private final String path;
    private final String thumbnail;

    public RCTVideo(String path, String thumbnail) {
        this.path = path;
        this.thumbnail = thumbnail;
    }

    RCTVideo(Parcel in) {
        path = in.readString();
        thumbnail = in.readString();
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("type", "video");
        map.putString("path", path);
        // The thumbnail is passed on as given, with no check that the JPEG exists.
        map.putString("thumbnail", thumbnail);
        return map;
    }

    public File toFile() {
        return new File(path);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format, matched by the Parcel constructor; keep both in step.
        dest.writeString(path);
        dest.writeString(thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RCTVideo> CREATOR = new Creator<RCTVideo>() {
        @Override
        public RCTVideo createFromParcel(Parcel in) {
            return new RCTVideo(in);
        }

        @Override
        public RCTVideo[] newArray(int size) {
            return new RCTVideo[size];
        }
    };
}
