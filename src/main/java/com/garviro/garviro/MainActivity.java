/*
 * Sets up the app's one activity. On every creation it stores the device id in the application
 * object. Only on a fresh start does it place the station list in R.id.detail_fragment. Each
 * handled menu pick swaps that container's fragment and records the swap on the back stack, so
 * Back returns to the screen shown before.
 */
package com.garviro.garviro;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the app's screens in R.id.detail_fragment, starting with the station list. The options
 * menu reaches the station list, settings, radar and sponsor screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device id is sent with every subscribe and unsubscribe request.
        ((GlobalVariable) getApplicationContext()).setAndroidId(
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        setContentView(R.layout.activity_main);
        // After a rotation or restore, the fragment manager already brings back the fragment that
        // was shown; adding another StationFragment here would put a second list over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_fragment, new StationFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();
        if (id == R.id.menu_station) {
            fragment = new StationFragment();
        } else if (id == R.id.menu_setting) {
            fragment = new SettingFragment();
        } else if (id == R.id.menu_radar) {
            fragment = new FragmentRadar();
        } else if (id == R.id.menu_sponsor) {
            fragment = new fragmentSponsor();
        } else {
            // Ids not handled here are passed on unchanged, and the activity reports that it did
            // not consume them.
            return super.onOptionsItemSelected(item);
        }
        // addToBackStack lets Back undo this replace. The first station list was committed without
        // it, so it is the bottom screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_fragment, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }
}
