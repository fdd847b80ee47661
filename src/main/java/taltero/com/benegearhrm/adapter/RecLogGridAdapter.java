/*
 * Shows one grid cell per SensorData map entry, with a record icon for session state, the device
 * name, and a progress bar with status text in busy states. Positions index a key array fixed at
 * construction, while getCount reads the map's live size, so keys added later have no slot in the
 * array. getDevices returns the same map, so callers can update readings in place.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.SensorData;

import java.util.HashMap;

public class RecLogGridAdapter extends BaseAdapter {

    private HashMap<String, SensorData> devices;
    private Context context;
    private String[] keys;

    public RecLogGridAdapter(Context context, HashMap<String, SensorData> devices) {
        super();
        this.context = context;
        this.devices = devices;
        keys = this.devices.keySet().toArray(new String[devices.size()]);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(keys[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorData device = devices.get(keys[position]);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_item_reclog, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_devName);
            holder.recLogView = (ImageView) convertView.findViewById(R.id.iv_recLog);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_loading);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_loadStatus);
            // The progress views start hidden, matching the holder's initial loading flag of
            // false.
            holder.progressBar.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        holder.nameView.setText(device.getDeviceName());
        // The record icon is full or empty depending on whether the device's session is active.
        if (device.isSessionActive())
            holder.recLogView.setBackgroundResource(R.mipmap.rec_full);
        else
            holder.recLogView.setBackgroundResource(R.mipmap.rec_empty);
        // show the progress views in the busy states, hide them again in any other state
        if (device.getState() == Constants.stateDiscovering || device.getState() == Constants.stateUpdating
                || device.getState() == Constants.stateError || device.getState() == Constants.stateScanning) {
            // The loading flag records what the views currently show, so visibility is only
            // changed on a switch between busy and idle states.
            if (!holder.loading) {
                holder.loading = true;
                if (holder.progressBar.getVisibility() != View.VISIBLE)
                    holder.progressBar.setVisibility(View.VISIBLE);
                if (holder.statusView.getVisibility() != View.VISIBLE)
                    holder.statusView.setVisibility(View.VISIBLE);
            }
        } else if (holder.loading) {
            holder.loading = false;
            if (holder.progressBar.getVisibility() != View.GONE)
                holder.progressBar.setVisibility(View.GONE);
            if (holder.statusView.getVisibility() != View.GONE)
                holder.statusView.setVisibility(View.GONE);
        }
        // The status text is refreshed on every bind, even while hidden, so it is current when the
        // views appear.
        holder.statusView.setText(device.getStatusText());
        return convertView;
    }

    /**
     * Returns the map itself, not a copy.
     */
    public HashMap<String, SensorData> getDevices() {
        return devices;
    }

    private static class ViewHolder {
        TextView nameView;
        ImageView recLogView;
        ProgressBar progressBar;
        TextView statusView;
        /**
         * Records, for each recycled view, whether its progress views are currently shown.
         */
        boolean loading = false;
    }

}
