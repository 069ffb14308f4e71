/*
 * Shows the Media list parcelled into the launching intent as full-screen pages of a black
 * ViewPager, opening at the given index. Each page is a new ImageView that Glide fills; for a
 * Video it loads the thumbnail when one is set, else the video's own path, and a tap hands a
 * content URI from MediaPickerModule to whatever app plays video. The anonymous PagerAdapter adds
 * each page to the container and returns the view itself as its key, which destroyItem and
 * isViewFromObject rely on.
 */
package com.tallevik.mediapicker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.tallevik.mediapicker.entity.Media;
import com.tallevik.mediapicker.entity.Video;

import java.util.ArrayList;

/**
 * Pages through the photos and videos of KEY_IMAGES_TO_VIEW, starting at KEY_IMAGES_CURRENT_ITEM.
 * A video page shows its thumbnail (or a frame of the video); a tap plays it in another app.
 */
public class PreviewActivity extends AppCompatActivity {
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present: every adapter method below reads this captured list.
        final ArrayList<Media> items = getIntent().getParcelableArrayListExtra("KEY_IMAGES_TO_VIEW");
        pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final Media media = items.get(position);
                ImageView view = new ImageView(PreviewActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String image = media.getPath();
                if (media instanceof Video) {
                    if (((Video) media).getThumbnail() != null) image = ((Video) media).getThumbnail();
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(MediaPickerModule.uriFromFilePath(PreviewActivity.this, media.getPath()), "video/*");
                            // Grants the receiving player read access to the content URI built
                            // above.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                    });
                }
                Glide.with(PreviewActivity.this).load(image).into(view);
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Keys are the page views themselves, so identity is the whole test.
                return view == object;
            }
        });
        // Follows setAdapter because ViewPager ignores a current-item request while it has no
        // adapter; an index past the end is clamped to the last page.
        pager.setCurrentItem(getIntent().getIntExtra("KEY_IMAGES_CURRENT_ITEM", 0));
        setContentView(pager);
    }
}
