/*
 * Feeds an expandable list from a JSONArray of stations. Each array element becomes one group row
 * showing name, last activity, status and water level. Every group has a single child row with the
 * station's elevation, type, coordinates and height. Both views read the element at the group
 * position, taking fields from its "stationInfo" and "last_data" objects, and reuse recycled rows
 * through a ViewHolder kept in the view tag. GetStatus and GetStatusColor turn the status code
 * into the label and text colour of the group row.
 */
package com.garviro.garviro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListStationAdaptor extends BaseExpandableListAdapter {
    private Context context;
    private JSONArray jsonArray;
    private LayoutInflater inf;
    private JSONObject jsonObject;

    /**
     * One holder type serves both layouts: group rows fill only the first five fields and child
     * rows only the last five, so the others stay null in each holder.
     */
    private class ViewHolder {
        TextView txtStationName;
        TextView txtLastActive;
        TextView txtStatus;
        TextView txtLevelNow;
        TextView txtChange;
        TextView txtElev;
        TextView txtHeight;
        TextView txtLat;
        TextView txtLng;
        TextView txtType;
    }

    public ListStationAdaptor(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        inf = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return jsonArray.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every station has exactly one detail row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Rows read the array by position themselves, so no group or child object is handed out
        // here.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id equal to its group position is unique because each group has only one child.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the array changes, so they are reported as unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflating and view lookups happen only for a fresh row; a recycled row brings its holder
        // back through the tag.
        if (convertView == null) {
            convertView = inf.inflate(R.layout.list_group_station, parent,
                    false);
            holder = new ViewHolder();
            holder.txtStationName = convertView
                    .findViewById(R.id.txtStationNameH);
            holder.txtLastActive = convertView
                    .findViewById(R.id.txtLastActive);
            holder.txtStatus = convertView
                    .findViewById(R.id.txtStatus);
            holder.txtLevelNow = convertView
                    .findViewById(R.id.txtLevelNow);
            holder.txtChange = convertView
                    .findViewById(R.id.txtSecndField);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing key throws JSONException and stops the filling there: fields set before it
        // show this station, and later ones keep what the recycled row last showed.
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(groupPosition);
            JSONObject jsonStationInfo = jsonObject.getJSONObject("stationInfo");
            holder.txtStationName.setText(jsonStationInfo.getString("station_name"));
            holder.txtLastActive.setText(jsonStationInfo.getString("last_active"));
            JSONObject jsonLastData = jsonObject.getJSONObject("last_data");
            // The same status code picks both colour and label; for example, "DANGER" gives
            // R.color.danger and R.string.danger.
            int statusColor = GetStatusColor(jsonLastData.getString("status"));
            holder.txtStatus.setTextColor(statusColor);
            holder.txtStatus.setText(GetStatus(jsonLastData.getString("status")));
            holder.txtLevelNow.setText(jsonLastData.getString("water_height"));
            holder.txtChange.setText(jsonLastData.getString("height_rate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inf.inflate(R.layout.list_item_station, parent,
                    false);
            holder = new ViewHolder();
            holder.txtElev = convertView.findViewById(R.id.txtElev);
            holder.txtHeight = convertView
                    .findViewById(R.id.txtHeight);
            holder.txtLat = convertView.findViewById(R.id.txtLat);
            holder.txtLng = convertView.findViewById(R.id.txtLng);
            holder.txtType = convertView.findViewById(R.id.txtType);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The detail row reads the same array element as its group, so group and child always
            // describe one station.
            JSONObject jsonStationInfo = jsonArray.getJSONObject(groupPosition).getJSONObject("stationInfo");
            holder.txtElev.setText(jsonStationInfo.getString("elevation"));
            holder.txtType.setText(jsonStationInfo.getString("station_type"));
            holder.txtLat.setText(jsonStationInfo.getString("lat"));
            holder.txtLng.setText(jsonStationInfo.getString("lng"));
            holder.txtHeight.setText(jsonStationInfo.getString("station_height"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The detail row is display only and cannot be selected.
        return false;
    }

    /**
     * Starts from the normal colour, so any code other than the four listed, such as "normal" in
     * lower case, also shows as normal; a null status throws NullPointerException at the switch.
     */
    public int GetStatusColor(String status) {
        int statusColor = context.getResources().getColor(R.color.normal);
        switch (status) {
            case "WARNING":
                statusColor = context.getResources()
                        .getColor(R.color.warning);
                break;
            case "DANGER":
                statusColor = context.getResources()
                        .getColor(R.color.danger);
                break;
            case "ERROR":
                statusColor = context.getResources()
                        .getColor(R.color.error);
                break;
            case "NORMAL":
                statusColor = context.getResources()
                        .getColor(R.color.normal);

                break;
        }
        return statusColor;
    }

    /**
     * Mirrors GetStatusColor with string resources: unknown codes fall back to the normal label.
     */
    public String GetStatus(String status) {
        String setStatus = context.getResources().getString(R.string.normal);
        switch (status) {
            case "WARNING":
                setStatus = context.getResources().getString(
                        R.string.warning);
                break;
            case "DANGER":
                setStatus = context.getResources().getString(
                        R.string.danger);
                break;
            case "ERROR":
                setStatus = context.getResources().getString(
                        R.string.error);
                break;
            case "NORMAL":
                setStatus = context.getResources().getString(
                        R.string.normal);

                break;
        }
        return setStatus;
    }

}
