/*
 * Shows one animated radar image that Glide loads from a fixed web address, with a progress bar
 * until loading ends either way. The disk and memory caches are both skipped, so each new view
 * downloads the image again. The memory cache is cleared once more when the fragment detaches.
 */
package com.garviro.garviro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class FragmentRadar extends Fragment {
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment_radar, container, false);
        // Final so the anonymous listener can hide it whether the load succeeds or fails.
        final ProgressBar progress = rootView.findViewById(R.id.progress);
        Glide.with(getActivity().getApplicationContext()).load("http://weather.tmd.go.th/composite/36loop_radarcomposite.gif").listener(new RequestListener<String, GlideDrawable>() {

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false; // important to return false so the error placeholder can be placed
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                // Returning false leaves it to Glide to set the loaded drawable into the
                // ImageView.
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView)rootView.findViewById(R.id.imageRadar));

        return rootView;
    }
    @Override
    public void onDetach() {

        // Runs before super.onDetach(), while getActivity() still returns the activity whose
        // application context is needed.
        Glide.get(getActivity().getApplicationContext()).clearMemory();
        super.onDetach();
    }
}
