/*
 * Backs a tabbed pager with two parallel lists, one for fragments and one for titles. addFragment
 * is the only code that writes them, so they always stay the same length. A position n returns the
 * nth fragment and the nth title.
 */
package com.garviro.garviro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages for StationDataFragment's tabs, titled in the order they are added.
 */
public class SectionPageAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public SectionPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Pages appear in the order they are added, and that order must match the tabs.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
