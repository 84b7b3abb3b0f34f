/*
 * Shows a swipeable set of intro pages with previous and next arrows, a tab indicator and a skip
 * button that becomes a done image on the last page. The page position is kept in currentPage,
 * which the arrow listener moves and onPageSelected syncs from the pager. Images come from a typed
 * array resource that is released in onDestroy.
 */
package com.fenvotec.videocallsanta;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvotec.videocallsanta.adapter.WhatsNewPagerAdapter;

import java.util.ArrayList;

public class WhatsNewActivity extends AppCompatActivity {
    final String logTag = getClass().getName();
    /**
     * Opened in initViews and recycled in onDestroy; its length sets the arrow bounds.
     */
    TypedArray imageArray;
    ArrayList<Integer> imageIds = new ArrayList<>();
    ViewPager viewPager;
    ImageView previousArrow, nextArrow, skipButton;
    /**
     * Mirrors the pager position; arrows change it directly and onPageSelected overwrites it after
     * any swipe or tab tap.
     */
    int currentPage = 0;
    WhatsNewPagerAdapter pagerAdapter;
    TabLayout indicator;
    String[] titles, descriptions;

    /**
     * Shared by both arrows and the skip button, which tells them apart by view id.
     */
    View.OnClickListener arrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.whats_new_next_arrow:
                    // With 4 images the last index is 3, so next on page 3 returns without moving.
                    if (currentPage == imageArray.length() - 1) {
                        return;
                    } else {
                        if (currentPage <= imageArray.length() - 1) {
                            viewPager.setCurrentItem(++currentPage);
                        }
                        break;
                    }
                case R.id.whats_new_skip:
                    // Skip closes the screen from any page.
                    finish();
                    break;
                case R.id.whats_new_previous_arrow:
                    // On page 0, previous returns without moving.
                    if (currentPage == 0) {
                        return;
                    } else {
                        if (currentPage >= 0) {
                            viewPager.setCurrentItem(--currentPage);
                        }
                        break;
                    }
            }

        }
    };

    private void initViews() {
        // The TypedArray must be recycled, which onDestroy does.
        imageArray = getResources().obtainTypedArray(R.array.whats_new_imgs);

        for (int i = 0; i < imageArray.length(); i++) {
            // A missing resource gives -1 as the id.
            imageIds.add(imageArray.getResourceId(i, -1));
        }

        // The adapter's page count is fixed at 4, while the arrow bounds use the lengths of
        // imageArray and titles.
        pagerAdapter = new WhatsNewPagerAdapter(getSupportFragmentManager(), 4);
        viewPager = findViewById(R.id.whats_new_center_viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Hides previous on the first page and next on the last title, and swaps the skip
            // image to done on the last image.
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                for (int j = 0; j < imageArray.length(); j++) {
                    // Hide the arrows at the first and last page
                    previousArrow.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
                    nextArrow.setVisibility((position == titles.length - 1) ? View.GONE : View.VISIBLE);
                    skipButton.setImageResource((position == imageArray.length() - 1) ? R.drawable.img_update_done : R.drawable.img_update_skip);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(indicator));
        indicator = findViewById(R.id.whats_new_indicator);

        // Passing true lets the indicator rebuild its tabs when the adapter's data changes.
        indicator.setupWithViewPager(viewPager, true);
        indicator.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager, which then calls onPageSelected and updates
                // currentPage.
                int pos = tab.getPosition();
                viewPager.setCurrentItem(pos);
            }
        });

        previousArrow = findViewById(R.id.whats_new_previous_arrow);
        previousArrow.setOnClickListener(arrowListener);

        nextArrow = findViewById(R.id.whats_new_next_arrow);
        nextArrow.setOnClickListener(arrowListener);

        // Set titles
        titles = getResources().getStringArray(R.array.whats_new_title);

        // Set descriptions
        descriptions = getResources().getStringArray(R.array.whats_new_text);

        skipButton = findViewById(R.id.whats_new_skip);
        skipButton.setOnClickListener(arrowListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whats_new_page);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the typed array opened in initViews.
        imageArray.recycle();
    }
}
