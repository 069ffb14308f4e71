/*
 * Holds the fields shared by a picked photo or video and carries them through a Parcel. A
 * MediaStore cursor row, a bare file path or a Parcel fills them; writeToParcel writes the six
 * fields in the order the Parcel constructor reads them, and Video appends its own after calling
 * super. Only bucketName can change later, through setBucketName.
 */
package com.tallevik.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;

/**
 * A photo or video row of the MediaStore Files table, or a plain file path. Parcelable, so the
 * picker can hand a selection to PreviewActivity.
 */
public abstract class Media implements Parcelable {
    private final long id;
    private final String path;
    private final long size;
    private final String bucketId;
    private String bucketName;
    private final long dateAdded;

    Media(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID));
        bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));
    }

    Media(String path) {
        // The id is the path's String hash, so it fits in an int and equal paths get equal ids.
        this.id = path.hashCode();
        this.path = path;
        // File.length() returns 0 for a missing file instead of throwing.
        this.size = new java.io.File(path).length();
        this.bucketId = null;
        // Seconds, like the DATE_ADDED column; bucketName is left null.
        this.dateAdded = System.currentTimeMillis() / 1000;
    }

    /**
     * Reads in writeToParcel's exact order; a subclass reads its own fields only after this
     * returns.
     */
    Media(Parcel in) {
        id = in.readLong();
        path = in.readString();
        size = in.readLong();
        bucketId = in.readString();
        bucketName = in.readString();
        dateAdded = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(bucketId);
        dest.writeString(bucketName);
        dest.writeLong(dateAdded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /** The month the item was added, shown over the grid while it scrolls. */
    public String getCreateStr() {
        // dateAdded holds seconds, so it is scaled to milliseconds before DateFormat renders year
        // and month.
        return DateFormat.format("yyyy-MM", dateAdded * 1000).toString();
    }
}
