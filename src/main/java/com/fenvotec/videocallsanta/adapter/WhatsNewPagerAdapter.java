/*
 * Builds one fragment per what's-new page from a page count given by the caller. Each fragment
 * carries only its position in its arguments and looks up its image, title and text in three
 * parallel resource arrays. The count must therefore not exceed the shortest of those arrays.
 */
package com.fenvotec.videocallsanta.adapter;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fenvotec.videocallsanta.R;

/**
 * The what's new pages: the page at a position shows whats_new_imgs, whats_new_title and
 * whats_new_text at that position.
 */
public class WhatsNewPagerAdapter extends FragmentStatePagerAdapter {
    private final int count;

    public WhatsNewPagerAdapter(FragmentManager fragmentManager, int count) {
        // Only the visible page is resumed; the neighbouring pages stay merely started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        Bundle arguments = new Bundle();
        // The position travels in the arguments, which the state adapter restores when it
        // recreates the fragment.
        arguments.putInt("position", position);
        page.setArguments(arguments);
        return page;
    }

    @Override
    public int getCount() {
        return count;
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int position = getArguments().getInt("position");
            View page = inflater.inflate(R.layout.whats_new_item, container, false);
            // The image id comes from a TypedArray that is recycled right after use; a missing
            // entry yields 0.
            TypedArray images = getResources().obtainTypedArray(R.array.whats_new_imgs);
            ((ImageView) page.findViewById(R.id.whats_new_item_image)).setImageResource(images.getResourceId(position, 0));
            images.recycle();
            ((TextView) page.findViewById(R.id.whats_new_item_title)).setText(getResources().getStringArray(R.array.whats_new_title)[position]);
            ((TextView) page.findViewById(R.id.whats_new_item_text)).setText(getResources().getStringArray(R.array.whats_new_text)[position]);
            return page;
        }
    }
}
