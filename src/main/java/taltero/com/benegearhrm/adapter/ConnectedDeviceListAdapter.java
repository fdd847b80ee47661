/*
 * Backs a list of connected sensors with one row per map entry, showing name, heart rate, battery
 * and a signal-strength icon. Row positions index a key array snapshotted from the map, so getItem
 * and getView reach entries through that snapshot, while getCount reads the map's live size. Each
 * SensorData stores its displayed signal level as its sample index. getView moves that level by at
 * most one step per call, so the icon settles over repeated redraws instead of jumping.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.data.SensorData;

import java.util.HashMap;

public class ConnectedDeviceListAdapter extends BaseAdapter {

    /**
     * Held as passed in, not copied. Entries added or removed later reach the rows only after
     * refreshKeys rebuilds the key array.
     */
    private HashMap<String, SensorData> devices;
    private Context context;
    /**
     * Maps a row position to a map key. HashMap gives no order guarantee, so row order follows the
     * map's iteration order at the time of the snapshot.
     */
    private String[] keys;

    public ConnectedDeviceListAdapter(Context context, HashMap<String, SensorData> devices) {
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
        // The snapshot is rebuilt here only when it is empty while the map has entries, for
        // example when the adapter was built over an empty map that was filled later. A non-empty
        // snapshot is left as it is.
        if (keys.length == 0 && devices.size() > 0 && position >= keys.length)
            refreshKeys();
        // Positions past the snapshot can occur when getCount reports more entries than keys
        // holds; they produce no row view.
        if (position >= keys.length)
            return null;
        SensorData device = devices.get(keys[position]);
        // A key removed from the map since the snapshot gives null here, and no row.
        if (device == null)
            return null;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_hrm_conn_list, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_devName);
            holder.rssiView = (ImageView) convertView.findViewById(R.id.iv_rssi);
            holder.heartRateView = (TextView) convertView.findViewById(R.id.tv_hr);
            holder.batteryView = (TextView) convertView.findViewById(R.id.tv_battery);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        holder.nameView.setText(device.getDeviceName());
        // The mode value is applied directly as a text color int to the name, heart-rate and
        // battery views.
        holder.nameView.setTextColor(device.getMode());
        holder.heartRateView.setTextColor(device.getMode());
        holder.batteryView.setTextColor(device.getMode());
        // Names containing AFG show dashes instead of heart-rate and battery readings.
        if (!device.getDeviceName().contains("AFG")) {
            holder.heartRateView.setText(device.getHeartRate());
            holder.batteryView.setText(device.getBatteryText());
        } else {
            holder.heartRateView.setText("-");
            holder.batteryView.setText("-");
        }
        if (device.isReady()) {
            // step the signal level up or down with hysteresis between levels
            switch (device.getSampleIndex()) {
                case 0:
                    if (device.getAverageResult() > -95)
                        device.setSampleIndex(1);
                    break;
                // The thresholds overlap so the level does not flicker. At level 1 an average of
                // -92 stays at 1 (not below -100, not above -90). An average of -89 moves it to 2,
                // and from 2 it only falls back once the average drops below -95.
                case 1:
                    if (device.getAverageResult() < -100)
                        device.setSampleIndex(0);
                    else if (device.getAverageResult() > -90)
                        device.setSampleIndex(2);
                    break;
                case 2:
                    if (device.getAverageResult() < -95)
                        device.setSampleIndex(1);
                    else if (device.getAverageResult() > -80)
                        device.setSampleIndex(3);
                    break;
                case 3:
                    if (device.getAverageResult() < -90)
                        device.setSampleIndex(2);
                    else if (device.getAverageResult() > -70)
                        device.setSampleIndex(4);
                    break;
                case 4:
                    if (device.getAverageResult() < -80)
                        device.setSampleIndex(3);
                    else if (device.getAverageResult() > -60)
                        device.setSampleIndex(5);
                    break;
                // Level 5 is the top; any average of -70 or above keeps it there.
                case 5:
                    if (device.getAverageResult() < -70)
                        device.setSampleIndex(4);
                    else
                        device.setSampleIndex(5);
                    break;
            }
            // The settled level, 0 to 5, picks the signal drawable with the same number.
            switch (device.getSampleIndex()) {
                case 0:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_0));
                    break;
                case 1:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_1));
                    break;
                case 2:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_2));
                    break;
                case 3:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_3));
                    break;
                case 4:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_4));
                    break;
                case 5:
                    holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_5));
                    break;
            }
        } else if (device.getFrameGroup() == 2) {
            // When the device is not ready and its frame group is 2, the level resets to 0 so
            // later readings climb from the bottom. In any other not-ready case the icon stays as
            // the recycled view had it.
            device.setSampleIndex(0);
            holder.rssiView.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_0));
        }
        return convertView;
    }

    public void refreshKeys() {
        // Call after changing the map so positions cover its current entries.
        keys = devices.keySet().toArray(new String[devices.size()]);
    }

    private static class ViewHolder {
        TextView nameView, heartRateView, batteryView;
        ImageView rssiView;
    }

}
