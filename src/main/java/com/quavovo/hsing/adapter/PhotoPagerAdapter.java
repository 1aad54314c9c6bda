/*
 * Pages through a list of photos, building one ImageDetailFragment per page from that photo's
 * path; FragmentStatePagerAdapter keeps only nearby fragments and saves the state of the others.
 */
package com.quavovo.hsing.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quavovo.hsing.fragment.ImageDetailFragment;
import com.quavovo.hsing.model.Photo;

import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Photo> photos;

    public PhotoPagerAdapter(FragmentManager fm, ArrayList<Photo> photos) {
        super(fm);
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public Fragment getItem(int position) {
        String url = this.photos.get(position).path;
        return ImageDetailFragment.newInstance(url);
    }
}
