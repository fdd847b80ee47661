/*
 * Lists Wi-Fi entries with a name, a tick when enabled, and a signal icon in a lock or unlock
 * variant. devices is the list currently shown; filteredDevices holds the list passed in, which
 * the filter searches and restores, and both start as the same instance. Each SmoothedDevice
 * stores its displayed signal level in its window-size field. getView moves that level by at most
 * one step per call, using overlapping thresholds.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.benegearhrm.data.SmoothedDevice;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {

    /**
     * devices is replaced by filter results, while filteredDevices keeps the list given to the
     * constructor.
     */
    private ArrayList<SmoothedDevice> devices, filteredDevices;
    private LayoutInflater inflater;
    private WifiFilter filter;

    public WifiListAdapter(Context context, ArrayList<SmoothedDevice> devices) {
        inflater = LayoutInflater.from(context);
        this.devices = devices;
        filteredDevices = devices;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_item_wifi, null);
            holder = new ViewHolder();
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_connStatus);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_devName);
            holder.wifiIcon = (ImageView) convertView.findViewById(R.id.iv_wifi_status);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // Inflation and holder setup happen before this bounds check, so an out-of-range position
        // still returns a usable but unbound view.
        if (getCount() <= 0 || position >= getCount())
            return convertView;
        final SmoothedDevice device = devices.get(position);
        holder.nameView.setText(device.getDeviceName());
        // Disabled entries get a transparent background instead of the tick.
        if (device.isEnabled())
            holder.statusIcon.setBackgroundResource(R.mipmap.tick_icon);
        else
            holder.statusIcon.setBackgroundResource(R.color.transparent);
        // step the signal level up or down with hysteresis between levels
        switch (device.getWindowSize()) {
            // Levels run from 0 to 3. At level 2 an average of -75 stays at 2 and -59 rises to 3,
            // while only an average below -80 drops it to 1. Level 3 can only step down.
            case 0:
                if (device.getAverageValue() > -80)
                    device.setWindowSize(1);
                break;
            case 1:
                if (device.getAverageValue() < -90)
                    device.setWindowSize(0);
                else if (device.getAverageValue() > -70)
                    device.setWindowSize(2);
                break;
            case 2:
                if (device.getAverageValue() < -80)
                    device.setWindowSize(1);
                else if (device.getAverageValue() > -60)
                    device.setWindowSize(3);
                break;
            case 3:
                if (device.getAverageValue() < -70)
                    device.setWindowSize(2);
                break;
        }
        // A threshold value of 1 or 2 selects the lock icon set; any other value selects the
        // unlock set.
        boolean encrypted = device.getThreshold() == 1 || device.getThreshold() == 2;
        // Each level maps to its numbered icon: level 0 uses the 1 icons, up to level 3 using the
        // 4 icons.
        switch (device.getWindowSize()) {
            case 0:
                if (encrypted)
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_lock1_icon);
                else
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_unlock1_icon);
                break;
            case 1:
                if (encrypted)
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_lock2_icon);
                else
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_unlock2_icon);
                break;
            case 2:
                if (encrypted)
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_lock3_icon);
                else
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_unlock3_icon);
                break;
            case 3:
                if (encrypted)
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_lock4_icon);
                else
                    holder.wifiIcon.setBackgroundResource(R.mipmap.wifi_unlock4_icon);
                break;
        }
        return convertView;
    }

    /**
     * Created on first use and reused after that.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new WifiFilter();
        }
        return filter;
    }

    private class WifiFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            // Keywords are matched by case-sensitive substring against the source list, so a new
            // keyword never narrows an already filtered result. An empty or null keyword returns
            // the source list itself.
            FilterResults result = new FilterResults();
            ArrayList<SmoothedDevice> filteredItems = new ArrayList<SmoothedDevice>();
            if (keyword != null && keyword.length() > 0) {
                // If no source list was kept, it falls back to the list currently shown.
                if (filteredDevices == null)
                    filteredDevices = devices;
                if (filteredDevices != null && filteredDevices.size() > 0)
                    for (SmoothedDevice device : filteredDevices)
                        if (device.getDeviceName().contains(keyword.toString()))
                            filteredItems.add(device);
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                result.count = filteredDevices.size();
                result.values = filteredDevices;
            }
            return result;
        }

        @Override
        @SuppressWarnings({"unchecked", "Unchecked"})
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced; filteredDevices keeps the source list for the next
            // keyword.
            devices = (ArrayList<SmoothedDevice>) results.values;
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        ImageView statusIcon, wifiIcon;
        TextView nameView;
    }

}
