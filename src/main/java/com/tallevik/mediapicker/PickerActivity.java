/*
 * Runs a media picker screen. It reads the kind of media to offer and the selection limit from the
 * launching intent and passes them to a MediaManager, whose folder and grid adapters fill two
 * RecyclerViews. Storage permission is requested through Dexter: if granted the manager loads the
 * media, otherwise a dialog finishes the activity with RESULT_CANCELED. The manager's callbacks
 * drive the UI: a folder change relabels the folder button and hides the folder panel, and a
 * selection change updates the preview link and done button. Pressing done converts the selection
 * off the main thread and returns photo and video lists as the activity result.
 */
package com.tallevik.mediapicker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.tallevik.R;
import com.tallevik.mediapicker.entity.Bucket;
import com.tallevik.mediapicker.entity.Media;
import com.tallevik.mediapicker.entity.Photo;
import com.tallevik.mediapicker.entity.RCTVideo;
import com.tallevik.mediapicker.entity.Video;
import com.tallevik.mediapicker.utils.GridSpacingItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public class PickerActivity extends AppCompatActivity {

    /**
     * Grid column count, given to the manager's option, the GridLayoutManager and the spacing
     * decoration so all three agree.
     */
    private static final int COL_NUM = 3;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.bottombar)
    Toolbar bottombar;

    @BindView(R.id.folder_panel)
    FrameLayout folderPanel;
    @BindView(R.id.txt_folder)
    TextView txtFolder;
    /**
     * Dimming overlay behind the folder panel; it is visible only while the panel is open or
     * animating, and a tap on it closes the panel.
     */
    @BindView(R.id.mask)
    View mask;

    @BindView(R.id.photo_list)
    RecyclerView photoList;

    @BindView(R.id.folder_list)
    RecyclerView folderList;

    @BindView(R.id.btn_done)
    Button btnDone;

    @BindView(R.id.txt_preview)
    TextView txtPreview;
    /**
     * Floating label showing the creation text of the first visible grid item; it fades in while
     * scrolling and fades out when scrolling stops.
     */
    @BindView(R.id.month)
    TextView month;

    MediaManager manager;

    /**
     * Holds the most recent show or hide animation; the folder label ignores taps while it runs,
     * so the two animations never overlap.
     */
    AnimatorSet folderShowAnim;
    /**
     * Changed only in animation end callbacks, so it stays false while the panel is still sliding
     * open.
     */
    boolean isFolderShown;

    private boolean selectPhoto;
    private boolean selectVideo;

    /**
     * Replaced in onCreate by the "count" extra, which defaults to 1, so a missing extra means
     * single selection rather than 9.
     */
    private int maxCount = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        setTitle("选择照片和视频");

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // 1 = photos only, 2 = videos only, anything else = both
        int type = getIntent().getIntExtra("type", 3);
        // A missing "type" extra yields 3, which falls to the default branch and enables both
        // photos and videos.
        switch (type) {
            case 1:
                selectPhoto = true;
                break;
            case 2:
                selectVideo = true;
                break;
            default:
                selectPhoto = true;
                selectVideo = true;
                break;
        }

        maxCount = getIntent().getIntExtra("count", 1);

        manager = new MediaManager(this, new MediaManager.PickerOption().setColumn(COL_NUM).setMax(maxCount).setSelectPhoto(selectPhoto).setSelectVideo(selectVideo), new MediaManager.BucketChange() {
            @Override
            public void onChange(Bucket bucket) {
                txtFolder.setText(bucket.getName());

                // The panel is hidden 200 ms after the label changes rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideFolders();
                    }
                }, 200);
            }
        }, new MediaManager.SelectionChange() {
            @Override
            public void onChange() {
                // With nothing selected the preview link is hidden and done is disabled; with 2
                // items and a max of 9 the labels read "预览(2)" and "选择(2/9)".
                if (manager.getSelected().size() == 0) {
                    txtPreview.setVisibility(View.GONE);
                    btnDone.setText("选择");
                    btnDone.setEnabled(false);
                } else {
                    txtPreview.setText("预览(" + manager.getSelected().size() + ")");
                    txtPreview.setVisibility(View.VISIBLE);
                    btnDone.setText(String.format(Locale.getDefault(), "选择(%d/%d)", manager.getSelected().size(), manager.getOption().max));
                    btnDone.setEnabled(true);
                }
            }
        });

        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(manager.getBucketListAdapter());

        GridLayoutManager layoutManager = new GridLayoutManager(this, COL_NUM);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        photoList.setLayoutManager(layoutManager);
        int spacing = Math.round(3);
        // Passes (column - 1) * spacing as the decoration's spacing value, which is (3 - 1) * 3 =
        // 6 for three columns.
        photoList.addItemDecoration(new GridSpacingItemDecoration(manager.getOption().column, (manager.getOption().column - 1) * spacing, false));
        photoList.setAdapter(manager.getMediaListAdapter());
        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Each fade starts from the label's current alpha, so a fade interrupted by a new
                // scroll state continues from where it was instead of jumping.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    ObjectAnimator.ofFloat(month, "alpha", month.getAlpha(), 0).setDuration(500).start();
                else
                    ObjectAnimator.ofFloat(month, "alpha", month.getAlpha(), 1).setDuration(250).start();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The grid position is used directly as an index into the current bucket's media
                // list; -1, meaning no visible item, is skipped.
                int firstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (firstVisibleItemPosition >= 0) {
                    Media media = manager.currentBucket.getMedias().get(firstVisibleItemPosition);
                    month.setText(media.getCreateStr());
                }
            }
        });

        setupView();


        // Media loading starts only after the read-storage permission is granted; the LoadResult
        // passed in is empty, so nothing in this activity reacts to the loaded map.
        Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    manager.loadData(PickerActivity.this, new MediaManager.LoadResult() {
                        @Override
                        public void onResult(LinkedHashMap<String, Bucket> data) {

                        }
                    });
                } else {
                    // On denial the dialog's only button finishes the activity with
                    // RESULT_CANCELED and an empty intent.
                    new AlertDialog.Builder(PickerActivity.this)
                            .setTitle("权限申请")
                            .setMessage("在系统权限设置中对本应用开启存储权限，以正常使用本功能")
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }).check();
    }

    /**
     * Sizes the folder panel to the screen height minus 202 dp and sets an equal negative bottom
     * margin, which puts it just below the visible area. For example, a 1920 px screen at density
     * 3 gives 1920 - 606 = 1314 px and a margin of -1314. The show and hide animations translate
     * it by that same height. Also wires the mask, folder label, preview and done clicks.
     */
    private void setupView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderPanel.getLayoutParams();
        params.height = heightPixels - dpToPx(202);
        params.bottomMargin = params.height * -1;
        folderPanel.setLayoutParams(params);
        mask.setVisibility(View.GONE);
        mask.setAlpha(0);
        // Clickable so taps on the dimmed area are consumed instead of reaching the grid beneath.
        mask.setClickable(true);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFolderShown) hideFolders();
            }
        });

        txtFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during a running animation are dropped, because isFolderShown only flips
                // when an animation ends.
                if (folderShowAnim != null && folderShowAnim.isRunning()) return;

                if (isFolderShown) {
                    hideFolders();
                } else {
                    showFolders(params);
                }
            }
        });

        txtPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected media in the selection map's value order and opens the
                // preview at the first item.
                Intent intent = new Intent(PickerActivity.this, PreviewActivity.class);
                intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", new ArrayList<>(manager.getSelected().values()));
                intent.putExtra("KEY_IMAGES_CURRENT_ITEM", 0);
                startActivity(intent);
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeData();
            }
        });
    }

    /**
     * Converts the selection on an io thread, then sets the result and finishes on the main
     * thread. An item that throws (an unreadable file, a video with no frame) is logged and left
     * out, so the returned lists can be shorter than the selection.
     */
    private void makeData() {
        // The map step, with its file copying and image work, runs on an io thread because of the
        // observeOn before it; the built intent is delivered on the main thread.
        Observable.just(manager.getSelected().values()).observeOn(Schedulers.io()).map(new Function<Collection<Media>, Intent>() {
            @Override
            public Intent apply(Collection<Media> medias) throws Exception {
                Intent intent = new Intent();

                // Collects whatever resizeImageWithWatermark returns for each photo; the list is
                // sent as the "photos" extra.
                ArrayList photos = new ArrayList<>();
                ArrayList<RCTVideo> videos = new ArrayList<>();
                Iterator<Media> iterator = medias.iterator();
                while (iterator.hasNext()) {
                    Media media;
                    try {
                        media = iterator.next();
                    } catch (Exception e) {
                        Log.e("Picker", "mediaIterator.next error:", e);
                        continue;
                    }
                    try {
                        if (media instanceof Photo) {
                            photos.add(MediaManager.resizeImageWithWatermark(PickerActivity.this, new File(media.getPath()), 1000, false, true));
                        }

                        if (media instanceof Video) {
                            // A random UUID in the file name gives every copy in the app's
                            // external Pictures directory a distinct name.
                            File dest = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(Locale.getDefault(), "video-%s.mp4", UUID.randomUUID().toString()));
                            MediaManager.copy(new File(media.getPath()), dest);

                            //get the thumbnail for the video capture
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            // Reads the copy rather than the source, so the thumbnail comes from
                            // the same file whose path is returned.
                            retriever.setDataSource(dest.getAbsolutePath());
                            Bitmap thumbnail = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            //write the bytes in file
                            File thumbnailFile = MediaManager.newImageFile(PickerActivity.this);
                            FileOutputStream fos = new FileOutputStream(thumbnailFile);
                            // Written as JPEG at quality 80 into a file obtained from
                            // MediaManager.newImageFile.
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.close();

                            // Pairs the copied video's path with its thumbnail's path; this is
                            // reached only after every earlier step for the video succeeded.
                            videos.add(new RCTVideo(dest.getAbsolutePath(), thumbnailFile.getAbsolutePath()));
                        }
                    } catch (Exception e) {
                        Log.e("Picker", "error:", e);
                    }
                }

                // Both extras are always set, as empty lists when nothing qualified.
                intent.putParcelableArrayListExtra("photos", photos);
                intent.putParcelableArrayListExtra("videos", videos);

                return intent;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Intent>() {
            @Override
            public void accept(Intent intent) throws Exception {
                // Runs only after every selected item has been processed, so the result holds the
                // complete converted lists.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Slides the panel from its raised offset, minus its height, back to 0 while the mask fades
     * from 0.5 to 0. The flag is cleared and the mask hidden only when the animation ends, so the
     * mask keeps absorbing taps during the slide.
     */
    private void hideFolders() {
        ObjectAnimator folderPanelAnim = ObjectAnimator.ofFloat(folderPanel, "translationY", -folderPanel.getLayoutParams().height, 0);
        ObjectAnimator maskAnim = ObjectAnimator.ofFloat(mask, "alpha", 0.5f, 0);
        folderShowAnim = new AnimatorSet();

        folderShowAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isFolderShown = false;
                mask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        folderShowAnim.playTogether(folderPanelAnim, maskAnim);
        folderShowAnim.start();
    }

    /**
     * Translates the panel up by its own height, which cancels the negative bottom margin set in
     * setupView and brings it fully into view, while the mask fades to half opacity. The mask is
     * made visible at the start so it catches taps during the slide; isFolderShown is set only at
     * the end.
     */
    private void showFolders(FrameLayout.LayoutParams params) {
        ObjectAnimator folderPanelAnim = ObjectAnimator.ofFloat(folderPanel, "translationY", 0, -folderPanel.getLayoutParams().height);
        ObjectAnimator maskAnim = ObjectAnimator.ofFloat(mask, "alpha", 0, 0.5f);
        folderShowAnim = new AnimatorSet();

        folderShowAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isFolderShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        folderShowAnim.playTogether(folderPanelAnim, maskAnim);
        folderShowAnim.start();
    }

    /**
     * Uses the current display density and truncates the result: 202 dp at density 2.625 is
     * 530.25, giving 530.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
