/*
 * Copies media picked in a separate picker screen into app-owned files, then reports each file to
 * React Native as events. pick stores the requested options in the shared PickerOptions object and
 * starts PickerActivity for a result. getResult later reads the returned ImageResult list and
 * works through it on a background thread: images are resized and tagged with a city, and videos
 * get a thumbnail and are compressed when large. emitFile counts every reported item, so the
 * running counters must be reset before each batch, and it sends the final summary events.
 */
package com.tallevik.media

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import cn.raltalin.light.util.event.EventSender
import com.tallevik.logger.Logger
import com.tallevik.media.picker.PickerActivity
import com.tallevik.media.picker.entity.ImageResult
import com.tallevik.util.Callback
import com.tallevik.util.Constant
import com.tallevik.util.FileUtil
import com.tallevik.util.MapUtil
import com.tallevik.util.MemoryCache
import java.io.File
import kotlin.concurrent.thread

class PickerUtil {

    /**
     * Log tag passed to every Logger call in this class.
     */
    var tag = "pickerUtil";
    /**
     * Number of items in the current batch; emitFile compares emittedCount against it to detect
     * the last item.
     */
    private var fileCount = 0;
    private var emittedCount = 0;
    private var notExistsCount = 0;

    /**
     * One object shared process-wide; pick overwrites all four fields on each call, so options
     * from an earlier pick never carry over.
     */
    object PickerOptions {
        var type: String = "*"
        var maxCount: Int = 40
        var duration: Int = 90
        var multiple: Boolean = false;
    }

    /**
     * Throws MediaException when no activity is in the foreground; otherwise stores the options
     * and starts the picker under Constant.MEDIA_REQUEST_PICK, so the result arrives through the
     * activity's result callback.
     */
    fun pick(context: ReactContext, params: ReadableMap) {
        var activity = context.currentActivity;

        if (activity == null) {
            Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST");
            throw MediaException(-1, "Activity doesn't exist");
        }

        Logger.d(tag, "pick", params);
        // type is required; a missing key fails the non-null assertion here.
        val type = params.getString("type")!!;
        // An absent maxCount becomes 0, while an absent duration becomes 90, not the object's
        // defaults.
        val maxCount = if(params.hasKey("maxCount")) params.getInt("maxCount") else 0;
        val duration = if(params.hasKey("duration")) params.getInt("duration") else 90;
        val multiple = if(params.hasKey("multiple")) params.getBoolean("multiple") else false;

        PickerOptions.type = type;
        PickerOptions.multiple = multiple;
        PickerOptions.maxCount = maxCount;
        PickerOptions.duration = duration;

        val intent = Intent(context, PickerActivity::class.java);
        Logger.d(tag, "pick startActivity", intent);
        activity.startActivityForResult(intent,Constant.MEDIA_REQUEST_PICK);
    }

    /**
     * Handles the picker result: size (default 1000) bounds the resized image width and height,
     * and items are processed one by one on a new thread while results go out as events or, for a
     * single cropped pick, through callback.
     */
    @SuppressLint("Recycle")
    fun getResult(context: ReactContext, data: Intent?, params: ReadableMap, callback: Callback) {
        Logger.d(tag,"getResult", data, params);
        val result = Arguments.createArray();
        val size: Int = if(params.hasKey("size")) params.getInt("size") else 1000;
        // Shared by every video in this call, so the large-video warning is sent at most once per
        // batch.
        var isEmittedLargeVideo = false;

        // A null intent means nothing was returned, so no events are sent at all.
        if(data == null) return;

        // get intent results
        val images = data.getParcelableArrayListExtra<ImageResult>("data");
        if(images?.isEmpty() == true) return;

        // reset the counts
        emittedCount = 0;
        // Cleared before the batch so totals from an earlier result do not reach the end-of-batch
        // check in emitFile.
        notExistsCount = 0;

        // react native emit function
        EventSender.emit(context, "media-select-start", null);

        // set current file number
        fileCount = images!!.indices.count();
        Logger.d(tag, "fileLength is $fileCount");

        // cropping and multiple options
        val cropping = (params.hasKey("cropping") && params.getBoolean("cropping"));
        val multiple = (params.hasKey("multiple") && params.getBoolean("multiple"));

        // Copying, decoding and compression run off the calling thread; the city lookups and video
        // compression report back through callbacks.
        thread{

            // 复制文件
            var i = 0;

            // The index is advanced by hand, so each skip path increments i before continue.
            while (i < images.count()) {

                // current image mime
                val mime = images[i].mime.split("/");

                // current media type
                val type = mime[0];

                // file extension for the mime type
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(images[i].mime);

                // new tmp file
                val newPath = run {
                    if(type == "image") {
                        FileUtil.generateFile(context, "Images", extension);
                    } else {
                        FileUtil.generateFile(context, "Videos", extension);
                    }
                }

                val path = newPath.absolutePath;

                // copy to path
                FileUtil.copy(context, images[i].uri, path);

                // exists check
                if(!File(path).exists()) {
                    Logger.d(tag, "file not exists emit react native");
                    var data = hashMapOf<Any, Any>();
                    emitFile(context, "media-not-exists", data);
                    i++;
                    continue;
                }

                // if is image crop compress image and thumb
                if(type == "image") {
                    var exif = FileUtil.getExif(path, images[i].time);
                    var key = params.getString("map");
                    // The EXIF orientation is passed to resize so the decoded bitmap is rotated as
                    // stored.
                    val orientation = exif["orientation"] as Int;
                    val bitmap = FileUtil.resize(path, size.toDouble(), size.toDouble(), orientation);

                    // A bitmap that cannot be decoded is reported the same way as a missing file.
                    if(bitmap == null) {
                        Logger.d(tag, "bitmap is null emit react native");
                        var data = hashMapOf<Any, Any>();
                        emitFile(context, "media-not-exists", data);
                        i++;
                        continue;
                    }

                    // save file
                    val imagePath = FileUtil.saveImageToFile(context, bitmap, 100);

                    exif["path"] = imagePath;
                    exif["height"] = bitmap.height;
                    exif["width"] = bitmap.width;
                    exif["type"] = type;

                    // The bitmap is released once its size is recorded; only the saved file path
                    // is used after this.
                    bitmap.recycle();

                    // GPS coordinates in the EXIF data take precedence: the city is looked up from
                    // them using the map key.
                    if(exif["lat"] != null && exif["long"] != null) {
                        Logger.d(tag, "Query the map to get the city");
                        var locationUtil = LocationUtil();
                        locationUtil.getCityByLatLng(context, key!!, (exif["lat"] as Double), (exif["long"] as Double), object:Callback {
                            override fun handler(message: Any?) {
                                Logger.d(tag, "city is ${message.toString()} by query map");
                                // A reply of "Oslo/Main St" yields city "Oslo" and address "Main
                                // St"; without a slash only city is set.
                                val cityAddress = message.toString().split("/");
                                if(cityAddress.isNotEmpty()) {
                                    exif["city"] = cityAddress[0];
                                    if(cityAddress.size > 1) {
                                        exif["address"] = cityAddress[1];
                                    }
                                }

                                // A single cropped pick answers through callback with a one-entry
                                // array; every other case sends media-select-end per item.
                                if(cropping && !multiple) {
                                    result.pushMap(MapUtil().toWritableMap(exif));
                                    callback.handler(result);
                                } else {
                                    emitFile(context, "media-select-end", exif);
                                }
                            }
                        });
                    } else if (MemoryCache.get("city") == null) {
                        Logger.d(tag, "memory cache is null, get the city");
                        var locationUtil = LocationUtil();
                        locationUtil.getCity(context, key!!, hashMapOf(), object: Callback {
                            override fun handler(message: Any?) {
                                Logger.d(tag, "city is ${message.toString()} by fetch city");
                                val cityAddress = message.toString().split("/");
                                if(cityAddress.isNotEmpty()) {
                                    exif["city"] = cityAddress[0];
                                    if(cityAddress.size > 1) {
                                        exif["address"] = cityAddress[1];
                                    }
                                }

                                if(cropping && !multiple) {
                                    result.pushMap(MapUtil().toWritableMap(exif));
                                    callback.handler(result);
                                } else {
                                    emitFile(context, "media-select-end", exif);
                                }

                            }
                        })
                    } else {
                        Logger.d(tag, "city is ${MemoryCache.get("city").toString()} by memory cache");
                        exif["city"] = MemoryCache.get("city") as String;
                        exif["address"] = MemoryCache.get("address") as String;
                        if(cropping && !multiple) {
                            result.pushMap(MapUtil().toWritableMap(exif));
                            callback.handler(result);
                            // Returns from the whole thread, so items after this one are not
                            // processed in this branch.
                            return@thread;
                        } else {
                            emitFile(context, "media-select-end", exif);
                        }
                    }
                }


                // Videos keep the copied path unless compression succeeds, and are sent with a
                // thumbnail taken from that copy.
                if(type == "video") {
                    var data = hashMapOf<String, Any>();
                    val bitmap = FileUtil.thumbnail(path);
                    val thumbnail = FileUtil.saveImageToFile(context, bitmap, 100);

                    bitmap.recycle();

                    data["thumbnail"] = thumbnail;
                    data["type"] = type;
                    data["path"] = path;
                    // Limit in megabytes; the default 50 gives 50*1024*1024 = 52,428,800 bytes.
                    val maxSize = if(params.hasKey("maxSize")) params.getInt("maxSize") else 50

                    // 大小检查
                    if(File(path).length() < maxSize*1024*1024) {
                        Logger.d(tag, "video file lte ${maxSize}MB emit react native");
                        emitFile(context, "media-select-end", data);
                    } else {
                        if(!isEmittedLargeVideo) {
                            isEmittedLargeVideo = true;
                            Logger.d(tag, "video file gte ${maxSize}MB emit react native warning");
                            emitWarning(context, "media-convert-large-video");
                        }

                        // The compressed output goes to a new file in the Videos folder with the
                        // same extension as the copy.
                        val newFile = FileUtil.generateFile(context, "Videos", extension);
                        FileUtil.compressVideo(path, newFile.absolutePath, object:Callback{
                            override fun handler(message: Any?) {
                              // Any reply other than false is taken as success and switches path
                              // to the compressed file; on false the uncompressed copy is
                              // reported.
                              if(message != false) {
                                  data["path"] = newFile.absolutePath
                                  Logger.d(tag, "video file gte ${maxSize}MB emit react native compress end");
                              } else {
                                  Logger.d(tag, "compressVideo error, use original video: ", path);
                              }
                              emitFile(context, "media-select-end", data);
                            }
                        });
                    }
                }

                i++;
            }
        }
    }

    /**
     * Records one finished item: media-select-end items are forwarded with their data wrapped
     * under "result", media-not-exists items are only counted, and every call advances
     * emittedCount.
     */
    fun emitFile(context: ReactContext, emitName: String, result: HashMap<*, *>) {

        if(emitName == "media-select-end") {
            val params = Arguments.createMap()
            params.putMap("result", MapUtil().toWritableMap(result))
            Logger.d(tag, "select image success emit react native $params")
            EventSender.emit(context, emitName, params);
        }

        if (emitName == "media-not-exists") {
            Logger.d(tag, "media-not-exists");
            notExistsCount += 1;
        };

        // Each call adds one whatever the event name, so each item must reach this method exactly
        // once for the final check to fire.
        emittedCount += 1;
        Logger.d(tag,"emit file new index $emittedCount")

        // When the last item arrives, a media-select-error with the missing count is sent if any
        // were missing, then an empty media-select-end marks the end of the batch.
        if(fileCount == emittedCount) {

            // 发送未找到文件个数
            if(notExistsCount > 0) {
                val params = Arguments.createMap()
                params.putString("type", "media-not-exists");
                // The count is sent as a string, for example "2" when two items could not be read.
                params.putString("count", notExistsCount.toString());
                Logger.d(tag, "send media-select-error $emitName");
                EventSender.emit(context, "media-select-error", params)
            }

            Logger.d(tag, "send media-select-end")
            EventSender.emit(context, "media-select-end", Arguments.createMap());
        }

    }

    /**
     * Only the large-video name produces an event; it goes out as media-select-error with that
     * name in the type field.
     */
    private fun emitWarning(context: ReactContext, emitName: String) {

        if (emitName == "media-convert-large-video") {
            // 发送文件大小超过阈值警告
            val params = Arguments.createMap()
            params.putString("type", emitName)
            Logger.d(tag, "send media-select-error $emitName");
            EventSender.emit(context, "media-select-error", params)
        };

    }
}
