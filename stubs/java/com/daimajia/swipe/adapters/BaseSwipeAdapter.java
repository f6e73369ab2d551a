/*
 * Stand-in for the swipe-row library's BaseSwipeAdapter (not served by any registry). Each row is
 * made by generateView and then filled by fillValues; since generateView binds its listeners to
 * its position, no row is reused for another position.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = generateView(position, parent);
        fillValues(position, view);
        return view;
    }
}
