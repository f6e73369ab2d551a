/*
 * Shows the sponsor screen: onCreateView inflates the layout and keeps its root, and
 * onViewCreated, which runs after it, makes the website and fan page texts respond to taps.
 */
package com.garviro.garviro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class fragmentSponsor extends Fragment {
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment_sponsor, container, false);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView txtWWW = rootView.findViewById(R.id.txtWWW);
        TextView txtFanpage = rootView.findViewById(R.id.txtFanpage);
        // Without LinkMovementMethod the link spans in these TextViews would show but not react to
        // taps.
        txtWWW.setMovementMethod(LinkMovementMethod.getInstance());
        txtFanpage.setMovementMethod(LinkMovementMethod.getInstance());

        super.onViewCreated(view, savedInstanceState);
    }
}
