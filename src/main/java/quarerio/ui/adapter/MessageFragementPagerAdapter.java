/*
 * Backs a ViewPager with a list of fragments. Page n is fragments.get(n), and the page count is
 * the list size, read at each call from the list held by reference.
 */
package quarerio.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, one per fragment of the given list.
 */
public class MessageFragementPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public MessageFragementPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
