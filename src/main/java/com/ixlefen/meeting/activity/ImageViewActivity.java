/*
 * Shows the photos whose addresses arrive in the starting Intent as swipeable pages of a
 * ViewPager, one ImageView per page, opening on a chosen index. onCreate reads the list into
 * imageList, and the inner adapter then reads that same field for the page count and for each
 * page's address. The list must therefore be set before the adapter is attached.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlefen.meeting.utils.AppUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Full-screen photo viewer. Extras: "image_list" (URLs or server paths) and "selected_id" (the
 * index shown first). A tap on a photo or back closes it.
 */
public class ImageViewActivity extends BaseActivity {

    private ArrayList<String> imageList;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for as long as the viewer is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);

        imageList = getIntent().getStringArrayListExtra("image_list");
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new ImagePagerAdapter());
        // This runs after setAdapter because the pager can only move to a page once it knows the
        // count. ViewPager clamps an index that is out of range. With three photos, a
        // "selected_id" of 1 opens on the second one, and a missing extra opens the first.
        viewPager.setCurrentItem(getIntent().getIntExtra("selected_id", 0));
    }

    /**
     * One ImageView per photo, loaded through Universal-Image-Loader.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the ImageView itself, so identity is the whole test.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(v -> finish());
            // Each path goes through AppUtils.getImageUrl before the loader fills the view.
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(imageList.get(position)), imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            // Drops the page view the pager no longer keeps.
            container.removeView((View) o);
        }
    }
}
