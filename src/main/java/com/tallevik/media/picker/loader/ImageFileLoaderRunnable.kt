/*
 * Queries MediaStore for device images and videos and turns each cursor into Image objects grouped
 * into Folders. run picks the query form by SDK level, and processData walks the rows through
 * cursorToImage and cursorToFolder. It then closes the cursor and hands that batch to the
 * listener. The constructor flags decide the source Uri, the media-type filter, GIF skipping and
 * whether folders are built at all.
 */
package com.tallevik.media.picker.loader

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi

import com.tallevik.media.picker.model.Folder
import com.tallevik.media.picker.model.Image
import com.tallevik.util.FileUtil
import com.tallevik.util.I18n

import java.io.File

class ImageFileLoaderRunnable(
    private val context: Context,
    private val isFolderMode: Boolean,
    private val onlyVideo: Boolean,
    private val includeVideo: Boolean,
    private val includeAnimation: Boolean,
    private val excludedImages: List<File>?,
    private val listener: ImageFileLoaderListener
) : Runnable {

  /**
   * Column order matters: cursorToFolder reads the bucket name as projection[2].
   */
  private val projection = arrayOf(
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.DISPLAY_NAME,
    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
    MediaStore.Files.FileColumns.MIME_TYPE,
    MediaStore.Files.FileColumns.DATE_MODIFIED
  )

  override fun run() {
    // The first query takes only the newest 1000 items so results arrive quickly. Exactly 1000
    // rows means more may exist, so a second query with no limit reloads everything. For example,
    // 2500 items give a callback with 1000, then one with all 2500. A query that throws (no
    // storage permission) goes to onFailed.
    try {
      val cursor = queryData(FIRST_LIMIT)
      val hasOtherBatch = (cursor?.count ?: 0) == FIRST_LIMIT
      processData(cursor)

      if (hasOtherBatch)
        processData(queryData())
    } catch (e: Exception) {
      listener.onFailed(e)
    }
  }

  private fun queryData(limit: Int? = null): Cursor? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      queryDataO(limit)
    } else {
      queryDataM(limit)
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun queryDataO(limit: Int? = null): Cursor? {
    val sourceUri = getSourceUri()
    // onlyVideo is checked first, so a caller setting both flags still gets video alone; an empty
    // selection leaves the images-only Uri unfiltered.
    val selection = when {
      onlyVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_VIDEO}"
      includeVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_VIDEO}"
      else -> ""
    }

    val queryArgs = Bundle().apply {
      putStringArray(
        ContentResolver.QUERY_ARG_SORT_COLUMNS,
        arrayOf(MediaStore.Files.FileColumns.DATE_MODIFIED)
      )

      putInt(
        ContentResolver.QUERY_ARG_SORT_DIRECTION,
        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
      )

      putString(
        ContentResolver.QUERY_ARG_SQL_SELECTION,
        selection
      )

      limit?.let {
        putInt(ContentResolver.QUERY_ARG_LIMIT, it)
      }
    }

    // This query overload taking a Bundle exists only from API 26, hence the RequiresApi mark and
    // the branch in queryData.
    return context.contentResolver.query(sourceUri, projection, queryArgs, null)
  }

  private fun queryDataM(limit: Int? = null): Cursor? {
    val sourceUri = getSourceUri()
    val selection = when {
      onlyVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_VIDEO}"
      includeVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MEDIA_TYPE_VIDEO}"
      else -> ""
    }
    // Older providers get the limit appended to the sort clause, for example "date_modified DESC
    // LIMIT 1000".
    val sortOrder =
      if (limit != null) "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC LIMIT ${limit}" else "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

    return context.contentResolver.query(sourceUri, projection, selection, null, sortOrder)
  }

  private fun getSourceUri(): Uri {
    // The Files table holds every media type, so it is used whenever video is wanted and the
    // selection narrows it; images alone come from the Images table.
    return if (onlyVideo || includeVideo) {
      MediaStore.Files.getContentUri("external")
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
  }

  private fun processData(cursor: Cursor?) {
    // A null cursor produces no callback at all.
    cursor ?: return

    val images = mutableListOf<Image>()

    val folderMap = mutableMapOf<String, Folder>()

    if (cursor.moveToFirst()) {
      do {
        val image = cursorToImage(cursor)

        if (image != null) {
          images.add(image)
          cursorToFolder(cursor, image, folderMap)
        }

      } while (cursor.moveToNext())
    }

    // The listener receives plain lists, so the cursor can be closed before the call.
    cursor.close()
    listener.onImageLoaded(images, folderMap.values.toList())
  }

  /**
   * @param cursor the cursor
   * @return an Image instance, or null if the row is skipped
   */
  private fun cursorToImage(cursor: Cursor): Image? {
    val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
    // This is the path of a content Uri, not a file path: id 42 gives "/external/images/media/42",
    // and that string becomes image.path.
    val path =
      ContentUris.withAppendedId(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        cursor.getLong(columnIndex)
      ).path ?: return null
    val file = makeSafeFile(path) ?: return null

    if (excludedImages != null && excludedImages.contains(file)) {
      return null
    }

    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
    val mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
    val name =
      cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
    val dateModified =
      cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))

    // GIF rows are dropped only when animation is not wanted.
    if (!includeAnimation) {
      val isGif = FileUtil.isGifFormat(mimeType)
      if (isGif) {
        return null
      }
    }

    // Rows with no display name or MIME type are skipped.
    return name?.let {
      mimeType?.let {
        Image(id, name, path, mimeType, dateModified)
      }
    }
  }

  /**
   * Adds the image to the recent folder and to the folder of its bucket.
   *
   * @param cursor the cursor
   */
  private fun cursorToFolder(
    cursor: Cursor,
    image: Image,
    result: MutableMap<String, Folder>
  ) {
    // Outside folder mode the map stays empty, so the listener gets an empty folder list.
    if (!isFolderMode) return
    var bucket = cursor.getString(cursor.getColumnIndex(projection[2]))
    // Without a bucket name, the parent directory of image.path names the folder, for example
    // "media" for "/external/images/media/42", or DEFAULT_FOLDER_NAME when there is no parent.
    if (bucket == null) {
      val parent = File(image.path).parentFile
      bucket = parent?.name ?: DEFAULT_FOLDER_NAME
    }

    // The localized label keys the all-images folder; a null translation makes the !! throw, and
    // run reports that through onFailed.
    val keyRecent = i18n.t("recent_projects")!!

    // mutableMapOf keeps insertion order, so the recent folder, created for the first image, comes
    // first in the list given to the listener.
    var folderRecent = result[keyRecent]

    if (folderRecent == null) {
      folderRecent = Folder(keyRecent)
      result[keyRecent] = folderRecent
    }

    var folder = result[bucket]

    if (folder == null) {
      folder = Folder(bucket)
      result[bucket] = folder
    }
    // Each image goes into both folders, so the recent folder holds all of a batch's images in
    // query order.
    folderRecent.images.add(image)
    folder.images.add(image)
  }

  companion object {
    private val i18n = I18n.share()

    private const val FIRST_LIMIT = 1000

    private const val MEDIA_TYPE_IMAGE = 1

    private const val MEDIA_TYPE_VIDEO = 3

    private const val DEFAULT_FOLDER_NAME = "SDCARD"

    /**
     * Returns null for a null or empty path and turns any exception from the File constructor into
     * null.
     */
    private fun makeSafeFile(path: String?): File? {
      return try {
        if (path.isNullOrEmpty()) {
          null
        } else File(path)
      } catch (exception: Exception) {
        null
      }
    }
  }

}
