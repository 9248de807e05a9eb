/*
 * Shows a looping, auto-scrolling pager of three guide images with a circle indicator, and closes
 * when the start button is pressed. GuidePagerAdapter inflates one page per image, the
 * LoopViewPager drives it, and the indicator follows the pager. Each time the screen is destroyed,
 * it stores a moment 24 hours ahead in the "tutorial" preferences.
 */
package com.ixlefen.meeting.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixlefen.meeting.utils.looppager.LoopViewPager;
import com.miniram.friendlay.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;

public class TutorialActivity extends BaseActivity {

    /**
     * Page order. getCount returns this length (3) and instantiateItem indexes it directly, so
     * page positions must fall in 0..2.
     */
    private static final int[] guideImages = {
            R.drawable.guide_0,
            R.drawable.guide_1,
            R.drawable.guide_2
    };

    private CirclePageIndicator indicator;
    private GuidePagerAdapter pagerAdapter;
    private LoopViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        pagerAdapter = new GuidePagerAdapter(getApplicationContext());
        viewPager = (LoopViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        // Auto scroll starts only after the indicator is attached. 5000 is the interval handed to
        // the pager.
        viewPager.startAutoScroll(5000);

        findViewById(R.id.btStart).setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        SharedPreferences sp = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        // 3600 * 24 * 1000 = 86,400,000 ms, which fits in an int before it is added to the current
        // epoch millis. The stored value is therefore exactly one day after destruction.
        long dayAfter24Hour = Calendar.getInstance().getTimeInMillis() + (3600 * 24 * 1000);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("day_after", dayAfter24Hour);
        // commit() writes synchronously, so the value is stored before super.onDestroy runs.
        e.commit();
        super.onDestroy();
    }


    private class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public GuidePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the view itself, because instantiateItem returns the inflated
            // page.
            return view == o;
        }

        @Override
        public Object instantiateItem(View collection, int i) {
            View page = inflater.inflate(R.layout.fragment_tutorial, null);
            ImageView imageView = (ImageView) page.findViewById(R.id.section_label);
            imageView.setImageResource(guideImages[i]);
            ((ViewPager) collection).addView(page, 0);
            return page;
        }

        @Override
        public void destroyItem(View view, int i, Object o) {
            ((ViewPager) view).removeView((View) o);
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable savedState, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
