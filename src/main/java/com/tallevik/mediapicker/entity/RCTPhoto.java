/*
 * Carries a photo's file path and pixel size, either as a new React Native map for JS or parcelled
 * between Android components. The Parcel constructor reads path, width and height in the order
 * writeToParcel writes them, and toFile only wraps the path, without checking that a file exists
 * there.
 */
package com.tallevik.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/** A photo handed back to JS: {type: "image", path, width, height}. */
public class RCTPhoto implements Parcelable {
    private final String path;
    private final int width;
    private final int height;

    public RCTPhoto(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    RCTPhoto(Parcel in) {
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("type", "image");
        map.putString("path", path);
        map.putInt("width", width);
        map.putInt("height", height);
        // Width and height go out as ints exactly as given; nothing here reads them from the file.
        return map;
    }

    public File toFile() {
        return new File(path);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format; any change needs the same change in the Parcel
        // constructor.
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RCTPhoto> CREATOR = new Creator<RCTPhoto>() {
        @Override
        public RCTPhoto createFromParcel(Parcel in) {
            return new RCTPhoto(in);
        }

        @Override
        public RCTPhoto[] newArray(int size) {
            return new RCTPhoto[size];
        }
    };
}
