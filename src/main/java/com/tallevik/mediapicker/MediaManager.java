/*
 * Backs a media picker screen. loadData queries the device media store for images and videos,
 * groups them into buckets and feeds two RecyclerView adapters: one lists the buckets and one
 * shows the grid of the current bucket. The adapters and the load callback share the buckets map,
 * currentBucket and the selected map, so the adapters show nothing until a load finishes, and
 * every reload rebuilds the buckets while the selection is kept. A tap on a bucket switches
 * currentBucket, and a tap on a grid cell either toggles its selection within the option's limit
 * or opens a preview. Static helpers shrink a photo file, undo its EXIF rotation, optionally draw
 * a text watermark and write the result as a new JPEG in the app's external pictures folder.
 */
package com.tallevik.mediapicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tallevik.R;
import com.tallevik.logger.LogModule;
import com.tallevik.mediapicker.entity.Bucket;
import com.tallevik.mediapicker.entity.Media;
import com.tallevik.mediapicker.entity.Photo;
import com.tallevik.mediapicker.entity.RCTPhoto;
import com.tallevik.mediapicker.entity.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public class MediaManager {
    /**
     * Map key and id of the synthetic bucket holding every loaded photo and video; loadData always
     * puts it first.
     */
    public static final String BUCKET_ALL_NAME = "__ALL__";
    /**
     * Key and id of the synthetic bucket holding only videos. It exists only when
     * option.selectVideo is set, and the bucket list shows the video icon just for it.
     */
    public static final String BUCKET_VIDEO_ALL_NAME = "__ALL_VIDEO__";
    /**
     * Compared with Video.getDuration() when a cell is tapped. The toast divides it by 1000, so it
     * is read as milliseconds and shown as 90 seconds.
     */
    public static final int MAX_VIDEO_DURATION = 90000;  // 最长时长为1分30秒
    /**
     * Replaced on each finished load. Insertion order is the bucket list order: position 0 is the
     * "all" bucket, then the video bucket if present, then photo folders in the order their most
     * recently modified photo appears in the cursor.
     */
    LinkedHashMap<String, Bucket> buckets;
    /**
     * The bucket shown in the grid. The media adapter reads its count and items from it; it is
     * replaced by loadData and by bucket taps.
     */
    Bucket currentBucket;
    PickerOption option;
    /**
     * Selected items keyed by media id. Insertion order is the order they were picked, and the map
     * survives reloads.
     */
    LinkedHashMap<Long, Media> selected;
    RecyclerView.Adapter bucketListAdapter;
    RecyclerView.Adapter mediaListAdapter;
    /**
     * Both adapters read the shared fields directly instead of holding their own data, so they
     * report zero items until loadData has filled buckets and currentBucket.
     */
    public MediaManager(final Context ctx, PickerOption option, final BucketChange onBucketChange, final SelectionChange onSelectionChange) {
        this.option = option;
        this.selected = new LinkedHashMap<>();
        this.bucketListAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(ctx).inflate(R.layout.list_item_folder, parent, false);
                return new BucketItemVH(v);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                BucketItemVH vh = (BucketItemVH) holder;
                // The position indexes the map's values in insertion order; the array is rebuilt
                // on every bind.
                final Bucket bucket = (Bucket) buckets.values().toArray()[position];
                // Compared by id, not by reference; loadData builds new Bucket objects on every
                // load and takes currentBucket again from them by id.
                vh.radio.setChecked(currentBucket != null && bucket != null && currentBucket.getId().equals(bucket.getId()));
                vh.name.setText(bucket.getName());
                // The count covers every item in the bucket, so the "all" bucket counts photos and
                // videos together.
                vh.count.setText(bucket.getMedias().size() + "张");
                if (bucket.getId().equals(BUCKET_VIDEO_ALL_NAME)) {
                    vh.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.videoIcon.setVisibility(View.GONE);
                }
                String url = bucket.getCover();
                RequestOptions options = new RequestOptions().dontAnimate();
                Glide
                        .with(ctx)
                        .load(url)
                        .apply(options)
                        .thumbnail(0.1f)
                        .into(vh.cover);
                vh.frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is a reference check: only a different bucket object refreshes both
                        // lists, but onBucketChange fires on every tap, repeats included.
                        if (currentBucket != bucket) {
                            currentBucket = bucket;
                            bucketListAdapter.notifyDataSetChanged();
                            mediaListAdapter.notifyDataSetChanged();
                        }
                        onBucketChange.onChange(currentBucket);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return buckets == null? 0 : buckets.size();
            }
        };

        this.mediaListAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(ctx).inflate(R.layout.list_item_media, parent, false);
                return new MediaItemVH(v);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MediaItemVH vh = (MediaItemVH) holder;
                // currentBucket is non-null here because getItemCount returns 0 while it is null.
                final Media media = currentBucket.getMedias().get(position);
                vh.selectTap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 勾选事件
                        if (media instanceof Video && ((Video) media).getDuration() > MAX_VIDEO_DURATION) {
                            Toast.makeText(ctx, "只能选择长度" + MAX_VIDEO_DURATION / 1000 + "秒以内的视频", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (selected.containsKey(media.getId())) {
                            selected.remove(media.getId());
                        } else {
                            // Applies only when adding. With max 3 the fourth tap shows the toast
                            // and leaves three entries; a max of 0 blocks every selection.
                            if (selected.size() == MediaManager.this.getOption().max) {
                                Toast.makeText(ctx, "最多只能选择" + MediaManager.this.getOption().max + "个图片或视频", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            selected.put(media.getId(), media);
                        }
                        // Rebinds just this cell so its mask and check mark follow the new state.
                        // The listener then gets no arguments and must read getSelected() itself.
                        mediaListAdapter.notifyItemChanged(position);
                        onSelectionChange.onChange();
                    }
                });
                vh.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //预览图片或视频
                        if (media instanceof Video) {
                            //获得视频Uri
                            Uri uri = MediaPickerModule.uriFromFilePath(ctx, media.getPath());
                            //交给其他应用打开
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/*");
                            // NEW_TASK lets startActivity work from a non-Activity context; the
                            // grant flags pass access to the content Uri on to the viewing app.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ctx.startActivity(intent);
                        } else{ // 内部打开图片
                            // Photos open in PreviewActivity with a one-item list and start index
                            // 0, so the preview receives only the tapped photo.
                            Intent intent = new Intent(ctx, PreviewActivity.class);
                            ArrayList<Parcelable> imgs = new ArrayList<>();
                            imgs.add(media);
                            intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", imgs);
                            intent.putExtra("KEY_IMAGES_CURRENT_ITEM", 0);
                            ctx.startActivity(intent);
                        }
                    }
                });

                // Holders are recycled, so the selected look is set on every bind from the map
                // rather than kept in the view.
                boolean isSelected = selected.containsKey(media.getId());
                vh.vSelected.setSelected(isSelected);
                vh.mask.setVisibility(isSelected ? View.VISIBLE : View.GONE);

                if (media instanceof Video) {
                    vh.videoIcon.setVisibility(View.VISIBLE);
                    vh.duration.setVisibility(View.VISIBLE);
                    vh.duration.setText(((Video) media).getDurationStr());
                } else {
                    vh.videoIcon.setVisibility(View.GONE);
                    vh.duration.setVisibility(View.GONE);
                }
                String url = media.getPath();
                // centerCrop fills the cell by cropping. thumbnail(0.5f) shows a half-resolution
                // copy first while the full image loads.
                RequestOptions options = new RequestOptions().centerCrop().dontAnimate();
                Glide
                        .with(ctx)
                        .load(url)
                        .apply(options)
                        .thumbnail(0.5f)
                        .into(vh.img);
            }

            @Override
            public int getItemCount() {
                return currentBucket == null ? 0 : currentBucket.getMedias().size();
            }
        };


    }

    /**
     * Fills buckets from the media store asynchronously. Results arrive in onLoadFinished on the
     * main thread, which refreshes both adapters and then passes the new map to callback.
     * restartLoader with id 0 drops any earlier query, so each call reloads from scratch.
     */
    public void loadData(AppCompatActivity ctx, final LoadResult callback) {
        // 加载全部图片和视频
        ctx.getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Log.e("@@@", "start....");
                String[] columns = {MediaStore.Files.FileColumns._ID,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.BUCKET_ID,
                        MediaStore.MediaColumns.DURATION};
                Uri uri = MediaStore.Files.getContentUri("external");
                // Rows of any other media type are excluded by the query itself.
                String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // Newest modified first. This sets the item order inside every bucket and the
                // order in which folders are first met.
                return new CursorLoader(ctx, uri, columns, selection, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // A null cursor keeps the previous buckets and skips the callback.
                if (data == null) {
                    return;
                }
                buckets = new LinkedHashMap<>();
                Bucket all = new Bucket("图片和视频", BUCKET_ALL_NAME);
                buckets.put(BUCKET_ALL_NAME, all);
                if (option.selectVideo) {
                    Bucket allVideo = new Bucket("所有视频", BUCKET_VIDEO_ALL_NAME);
                    buckets.put(BUCKET_VIDEO_ALL_NAME, allVideo);
                }
                Bucket allPhoto = buckets.get(BUCKET_ALL_NAME);
                // allVideo is null when videos are off; video rows are then skipped before they
                // reach it.
                Bucket allVideo = buckets.get(BUCKET_VIDEO_ALL_NAME);
                // A bucket chosen earlier is kept, and after the rows are read it is taken again
                // from the new map by id (the "all" bucket when it is gone). The first load starts
                // on the "all" bucket.
                currentBucket = (currentBucket == null ? allPhoto : currentBucket);
                if (data.getCount() > 0) {
                    data.moveToFirst();
                    // A continue inside this do-while jumps to the moveToNext condition, so
                    // skipped rows still advance the cursor.
                    do {
                        Media media = null;
                        int type = data.getInt(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            if (!option.selectVideo) {
                                continue;
                            }
                            media = new Video(data);
                        } else {
                            if (!option.selectPhoto) {
                                continue;
                            }
                            media = new Photo(data);
                        }
                        // Rows reporting a size under one byte are dropped from every bucket.
                        if (media.getSize() < 1) {
                            continue;
                        }
                        // Videos go only into the two synthetic buckets, never into a folder
                        // bucket. Photos go into the "all" bucket and into their folder bucket,
                        // which is created on the first photo with that bucket id.
                        if (media instanceof Video) {
                            allPhoto.getMedias().add(media);
                            allVideo.getMedias().add(media);
                        } else {
                            Bucket bucket = buckets.get(media.getBucketId());
                            if (bucket == null) {
                                bucket = new Bucket(media.getBucketName(), media.getBucketId());
                                buckets.put(bucket.getId(), bucket);
                            }
                            bucket.getMedias().add(media);
                            allPhoto.getMedias().add(media);
                        }
                    } while (data.moveToNext());
                }
                currentBucket = buckets.containsKey(currentBucket.getId()) ? buckets.get(currentBucket.getId()) : allPhoto;
                Log.e("@@@", buckets.size() + "");
                bucketListAdapter.notifyDataSetChanged();
                mediaListAdapter.notifyDataSetChanged();
                if (callback != null) {
                    // The callback receives the same map the adapters read.
                    callback.onResult(buckets);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    public RecyclerView.Adapter getBucketListAdapter() {
        return bucketListAdapter;
    }

    public RecyclerView.Adapter getMediaListAdapter() {
        return mediaListAdapter;
    }

    public LinkedHashMap<Long, Media> getSelected() {
        return selected;
    }

    public PickerOption getOption() {
        return this.option;
    }


    /**
     * Receives the bucket map after each completed load.
     */
    public interface LoadResult {
        void onResult(LinkedHashMap<String, Bucket> buckets);
    }

    /**
     * Called on every bucket tap with the bucket now shown.
     */
    public interface BucketChange {
        void onChange(Bucket currentBucket);
    }

    /**
     * Signals that the selected map changed; read getSelected() for its contents.
     */
    public interface SelectionChange {
        void onChange();
    }

    /**
     * Row holder for the bucket list. ButterKnife.bind finds MediaManager$BucketItemVH_ViewBinding
     * by this class's name, and its constructor fills the annotated fields, which therefore cannot
     * be private.
     */
    static class BucketItemVH extends RecyclerView.ViewHolder {
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.frame)
        LinearLayout frame;
        @BindView(R.id.cover)
        ImageView cover;
        @BindView(R.id.count)
        TextView count;
        @BindView(R.id.radio)
        AppCompatRadioButton radio;
        @BindView(R.id.video_icon)
        ImageView videoIcon;

        public BucketItemVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Grid cell holder, filled the same way through MediaManager$MediaItemVH_ViewBinding.
     */
    static class MediaItemVH extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        ImageView img;
        @BindView(R.id.mask)
        View mask;
        @BindView(R.id.v_selected)
        ImageView vSelected;
        @BindView(R.id.select_tap)
        FrameLayout selectTap;
        @BindView(R.id.video_icon)
        ImageView videoIcon;
        @BindView(R.id.duration)
        TextView duration;
        public MediaItemVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Picker settings with chained setters that return this. max caps the selected map, and the
     * two flags decide which rows loadData keeps.
     */
    public static class PickerOption {
        public int column;
        public int max;
        public boolean selectPhoto;
        public boolean selectVideo;
        public PickerOption setColumn(int column) {
            this.column = column;
            return this;
        }
        public PickerOption setMax(int max) {
            this.max = max;
            return this;
        }
        public PickerOption setSelectPhoto(boolean selectPhoto) {
            this.selectPhoto = selectPhoto;
            return this;
        }
        public PickerOption setSelectVideo(boolean selectVideo) {
            this.selectVideo = selectVideo;
            return this;
        }
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result; e.g. 15 dp at
     * density 1.5 gives 22 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
    /**
     * 加时间，姓名，位置 水印
     *
     * @param imagePath 图片
     * @param dateStr   日期
     * @param address   地址
     * @return 加水印后的图片路径
     */
    public static String createWatermark(Context context, String imagePath, String dateStr, String address) {
        // With no date and no address, the path is returned unchanged and no new file is written.
        if (TextUtils.isEmpty(dateStr) && TextUtils.isEmpty(address)) {
            return imagePath;
        }
        // decodeFile returns an immutable bitmap, so the bitmap overload draws on a mutable copy.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);

        Bitmap watermarkImage = createWatermark(context, imageBitmap, dateStr, address);
        // Writes at JPEG quality 100 to a new randomly named file. An IOException is only printed,
        // and the new path is still returned.
        File imageFile = newImageFile(context);
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            watermarkImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * 加时间，姓名，位置 水印
     *
     * @param imageBitmap 图片
     * @param dateStr     时间
     * @param address     位置
     * @return 加水印后的图片
     */
    public static Bitmap createWatermark(Context context, Bitmap imageBitmap, String dateStr, String address) {
        // As in the path overload, no date and no address means no watermark, even when a user
        // name is stored.
        if (TextUtils.isEmpty(dateStr)  && TextUtils.isEmpty(address)) {
            return imageBitmap;
        }
        int imageWidth = imageBitmap.getWidth();
        int imageHeight = imageBitmap.getHeight();
        // 水印文字
        String markContent = "";
        if (!TextUtils.isEmpty(dateStr)) {
            markContent += dateStr;
        }
        // 姓名
        final String userNameKey = "userName";
        // The user name comes from a private SharedPreferences file named userName, under the same
        // key, and defaults to empty.
        String userName=context.getSharedPreferences(userNameKey, Context.MODE_PRIVATE).getString(userNameKey,"");
        // 姓名和位置
        if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(address)){
            //do nothing...
        }else{
            // Text layout is the date, two spaces, then the name and "@address". E.g. date D, name
            // N and address A give "D  N@A"; with no name it is "D  @A", and with no date it is "
            // N@A".
            markContent += "  ";
            if(!TextUtils.isEmpty(userName)){
                markContent += userName;
            }
            if(!TextUtils.isEmpty(address)){
                markContent += "@"+address;
            }
        }

        //画笔
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Opaque white text at a fixed 32 px, not scaled to the image, so it looks smaller on
        // larger images.
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(32);
        Rect bounds = new Rect();
        paint.getTextBounds(markContent, 0, markContent.length(), bounds);

        // Centres the text horizontally and puts its baseline bounds.height() + 60 px above the
        // bottom. E.g. a 1000 x 750 image with 400 x 24 px text gives x = 300 and y = 666.
        int x = (imageWidth - bounds.width()) / 2;
        int y = imageHeight - bounds.height() - 60;
        // Drawing needs a mutable bitmap, so an immutable input is copied first and left
        // untouched.
        if (!imageBitmap.isMutable()) {
            Bitmap mutableBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(mutableBitmap).drawText(markContent, x, y, paint);
            return mutableBitmap;
        }

        // A mutable input is drawn on in place, so the caller's bitmap changes too, and a copy of
        // it is returned.
        Canvas canvas = new Canvas(imageBitmap);
        canvas.drawText(markContent, x, y, paint);

        return imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Scales the image so its longer side is maxImageSize, rotates it upright from the EXIF
     * orientation, draws the watermark and writes a quality-80 JPEG to a new file. It returns the
     * new path with the final width and height.
     */
    public static RCTPhoto resizeImageWithWatermark(Context context, File originalImage, int maxImageSize, boolean deleteOriginal,
                                                    String dateStr, String address) throws IOException {
        ExifInterface exif = new ExifInterface(originalImage.getAbsolutePath());
        InputStream in = new FileInputStream(originalImage);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoding with inJustDecodeBounds reads only the size and loads no pixels, so the stream
        // is opened again for the real decode.
        BitmapFactory.decodeStream(in, null, options);
        in.close();


        int width = options.outWidth;
        int height = options.outHeight;
        int newWidth = maxImageSize;
        int newHeight = maxImageSize;
        // Keeps the aspect ratio using integer division. E.g. 4000 x 3000 at max 1000 gives 1000 x
        // 750, and 3000 x 4000 gives 750 x 1000.
        if(width>height){
            newHeight = newWidth * height / width;
        }else{
            newWidth = newHeight * width / height;
        }
        // An image already within the target size is copied byte for byte. This path therefore
        // skips the watermark and rotation and returns the stored size.
        if (width <= newWidth) {
            File imageFile = MediaManager.newImageFile(context);
            MediaManager.copy(originalImage, imageFile);
            if (deleteOriginal) {
                originalImage.delete();
            }
            return new RCTPhoto(imageFile.getAbsolutePath(), width, height);
        }
        File imageFile = MediaManager.newImageFile(context);
        in = new FileInputStream(originalImage);
        options = new BitmapFactory.Options();
        // A coarse power-of-two subsample keeps memory low before the exact scale. E.g. 3000 x
        // 2000 at max 1000 asks for 3; the decoder rounds that to 2 and yields 1500 x 1000, and
        // createScaledBitmap then makes 1000 x 666.
        options.inSampleSize = Math.max(width / newWidth, height / newHeight);
        Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        Bitmap sizeBitmap = Bitmap.createScaledBitmap(roughBitmap, newWidth, newHeight, true);
        // 旋转90或270度时宽高互换
        boolean sidesSwapped = false;
        // The output is encoded from pixels, so the EXIF orientation is applied by rotating them
        // here. A missing tag matches no case and leaves the bitmap as is.
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                sizeBitmap = rotateImage(sizeBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                sizeBitmap = rotateImage(sizeBitmap, 90);
                sidesSwapped = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                sizeBitmap = rotateImage(sizeBitmap, 270);
                sidesSwapped = true;
                break;
        }
        // If watermarking throws, the error is logged and the scaled, rotated bitmap is saved
        // without text.
        try {
            sizeBitmap = createWatermark(context, sizeBitmap, dateStr, address);
        } catch (Exception e) {
            new RuntimeException("照片打水印失败:", e);
            LogModule.LogError("照片打水印失败", e);
        }
        FileOutputStream out = new FileOutputStream(imageFile);
        // The original is deleted only after a successful compress. On failure the stream is
        // closed and the exception reports the source path.
        if (sizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
            if (deleteOriginal) {
                originalImage.delete();
            }
            out.close();
        } else {
            out.close();
            throw new RuntimeException("Error compressing image :"
                    + originalImage.getAbsolutePath());
        }
        // newWidth and newHeight were computed before rotation, so for 90 or 270 degrees they are
        // swapped to describe the saved image.
        if (sidesSwapped) {
            return new RCTPhoto(imageFile.getAbsolutePath(), newHeight, newWidth);
        } else {
            return new RCTPhoto(imageFile.getAbsolutePath(), newWidth, newHeight);
        }
    }
    /**
     * 加时间，姓名，位置 水印
     *
     * @param originalImage 原始照片
     * @param maxImageSize  照片需要被压缩到的大小
     * @param deleteOriginal 是否删除原始照片
     * @param needAddress   是否从照片信息中读取位置和日期
     * @return 压缩并加水印后的照片
     */
    public static RCTPhoto resizeImageWithWatermark(Context context, File originalImage, int maxImageSize, boolean deleteOriginal, boolean needAddress) throws IOException {

        //图片的位置
        String address = null;
        //图片的日期
        String date = null;
        // When needAddress is false, date and address stay null, so the delegate draws no
        // watermark at all.
        ExifInterface exif = new ExifInterface(originalImage.getAbsolutePath());

        if (needAddress) {
            try {
                float[] gpsLatLong = new float[2];
                // getLatLong returns false when the file has no GPS tags, which leaves address
                // null.
                if (exif.getLatLong(gpsLatLong)) {
                    // 根据经纬度取得地址
                    GeocodeSearch geocoderSearch = new GeocodeSearch(context);
                    // Reverse geocodes the point through the AMap search service with radius 200
                    // and GPS coordinates. Only the city from the result becomes the address.
                    RegeocodeQuery regeocodeQuery = new RegeocodeQuery(
                            new LatLonPoint(gpsLatLong[0], gpsLatLong[1]), 200, GeocodeSearch.GPS);
                    try {
                        RegeocodeAddress regeocodeResult = geocoderSearch.getFromLocation(regeocodeQuery);
                        address = regeocodeResult.getCity();
                    } catch (AMapException e) {
                        // A geocoding failure only leaves address null; the date is still read.
                        e.printStackTrace();
                    }
                }

                // The EXIF date text is parsed in its colon form and rewritten with dashes. If
                // parsing throws, the outer catch leaves date holding the raw EXIF text.
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (date != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    date = DateFormat.format("yyyy-MM-dd HH:mm:ss", simpleDateFormat.parse(date)).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resizeImageWithWatermark(context, originalImage, maxImageSize, deleteOriginal, date, address);
    }
    /**
     * Same scaling, copy shortcut and EXIF rotation as the watermark version, but no text is
     * drawn.
     */
    public static RCTPhoto resizeImage(Context context, File originalImage, int maxImageSize, boolean deleteOriginal) throws IOException {
        InputStream in = new FileInputStream(originalImage);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();



        int width = options.outWidth;
        int height = options.outHeight;
        int newWidth = maxImageSize;
        int newHeight = maxImageSize;
        if(width>height){
            newHeight = newWidth * height / width;
        }else{
            newWidth = newHeight * width / height;
        }



        if (width <= newWidth) {
            File imageFile = newImageFile(context);
            copy(originalImage, imageFile);
            if (deleteOriginal) {
                originalImage.delete();
            }
            return new RCTPhoto(imageFile.getAbsolutePath(), width, height);
        }

        File imageFile = newImageFile(context);
        in = new FileInputStream(originalImage);
        options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(width / newWidth, height / newHeight);
        Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        Bitmap sizeBitmap = Bitmap.createScaledBitmap(roughBitmap, newWidth, newHeight, true);
        ExifInterface exif = new ExifInterface(originalImage.getAbsolutePath());
        // 旋转90或270度时宽高互换
        boolean sidesSwapped = false;
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                sizeBitmap = rotateImage(sizeBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                sizeBitmap = rotateImage(sizeBitmap, 90);
                sidesSwapped = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                sizeBitmap = rotateImage(sizeBitmap, 270);
                sidesSwapped = true;
                break;
        }

        FileOutputStream out = new FileOutputStream(imageFile);
        if (sizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
            if (deleteOriginal) {
                originalImage.delete();
            }
            out.close();
        } else {
            out.close();
            throw new RuntimeException("Error compressing image :"
                    + originalImage.getAbsolutePath());
        }
        if (sidesSwapped) {
            return new RCTPhoto(imageFile.getAbsolutePath(), newHeight, newWidth);
        } else {
            return new RCTPhoto(imageFile.getAbsolutePath(), newWidth, newHeight);
        }
    }

    /**
     * Only builds a unique path under the app's external pictures folder; the file itself is
     * created by whatever writes to it.
     */
    public static File newImageFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.getDefault(), "img-%s.jpg", UUID.randomUUID().toString()));
    }

    /**
     * Videos get the same pictures folder, with an .mp4 name.
     */
    public static File newVideoFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.getDefault(), "video-%s.mp4", UUID.randomUUID().toString()));
    }

    /**
     * Returns a new bitmap. At 90 or 270 degrees its width and height are swapped, and filtering
     * smooths the resample.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
    /**
     * Copies the whole file in one channel transfer; the output stream creates dst or truncates
     * it.
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }
}
