/*
 * Lets the user view and store the automatic update interval. onCreateView inflates the layout and
 * takes the activity's private preferences. initView then shows the stored value and saves the
 * typed one when the save button is pressed.
 */
package com.garviro.garviro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class SettingFragment extends Fragment {
    public static final String TAG = "SettingFragment" ;
    private EditText editTimeUpdate;
    private ImageButton btnSaveData ;
    private View rootView;
    private SharedPreferences sharedPreferences ;
    private SharedPreferences.Editor editor ;
    public static final String MyPREFERENCES = "updateDuration";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting,container,false);
        // getPreferences uses a file tied to the hosting activity, so the value is read back only
        // through that activity's preferences.
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        initView();
        return rootView;
    }

    private void initView() {
        btnSaveData = rootView.findViewById(R.id.btnSaveData);
        editTimeUpdate = rootView.findViewById(R.id.editTimeAutoUpdate);
        // The field goes through InputFilterMinMax with the bounds "1" and "10".
        editTimeUpdate.setFilters(new InputFilter[]{new InputFilterMinMax("1", "10")});
        // With nothing saved yet the field shows 10.
        int value = sharedPreferences.getInt(MyPREFERENCES,10);
        System.out.println(TAG+" PERFER ="+value);
        editTimeUpdate.setText(String.valueOf(value));
        btnSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter allows clearing the text; an empty field has no interval to save, so
                // the saved one stays.
                if (editTimeUpdate.getText().length() == 0) {
                    return;
                }
                editor = sharedPreferences.edit();
                editor.putInt(MyPREFERENCES,Integer.parseInt(editTimeUpdate.getText().toString()));
                // commit writes synchronously on the main thread before the toast is shown.
                editor.commit();
                Toast.makeText(getActivity(),getResources().getString(R.string.save_success),Toast.LENGTH_SHORT).show();
            }
        });
    }
}
