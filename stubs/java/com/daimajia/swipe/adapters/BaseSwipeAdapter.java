/*
 * Stand-in for the swipe-row library's BaseSwipeAdapter (not served by any registry). A row is made
 * by generateView only when the list has none to reuse; fillValues then fills it for its position,
 * so a row scrolled out of sight comes back filled for another position.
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
        View view = convertView != null ? convertView : generateView(position, parent);
        fillValues(position, view);
        return view;
    }
}
