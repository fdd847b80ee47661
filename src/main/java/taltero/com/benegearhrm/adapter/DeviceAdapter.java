/*
 * List adapter for scanned devices, with a name filter. items is the list on screen, and
 * filteredItems keeps the list given to the constructor. Filtering searches filteredItems and
 * publishResults swaps the result into items, so each query starts again from the full list. Each
 * row shows a selection checkbox, the display name, the address and the alias.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import taltero.com.benegearhrm.data.ScannedDevice;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The list currently shown; getCount, getItem and getView read it.
     */
    private ArrayList<ScannedDevice> items;
    /**
     * The full list, at first the same object as items.
     */
    private ArrayList<ScannedDevice> filteredItems;
    private DeviceNameFilter filter;

    public DeviceAdapter(Context context, ArrayList<ScannedDevice> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.filteredItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the current list, so it changes when the filter changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_item_select_ble, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.connectCheckBox = (CheckBox)convertView.findViewById(R.id.cb_connBtn);
            viewHolder.devName = (TextView)convertView.findViewById(R.id.tv_devName);
            viewHolder.macAddress = (TextView)convertView.findViewById(R.id.tv_macAddress);
            viewHolder.rssi = (TextView)convertView.findViewById(R.id.tv_rssi);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (DeviceViewHolder)convertView.getTag();
        }

        // A position past the current list leaves the recycled row unchanged instead of throwing.
        if (getCount() > 0 && position < getCount()) {
            viewHolder.connectCheckBox.setChecked(items.get(position).isSelected());
            viewHolder.devName.setText(items.get(position).getDisplayName());
            viewHolder.macAddress.setText(items.get(position).getDeviceAddress());
            // The view named rssi shows the device alias.
            viewHolder.rssi.setText(items.get(position).getAlias());
        }
        return convertView;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new DeviceNameFilter();
        }
        return filter;
    }

    static class DeviceViewHolder {
        CheckBox connectCheckBox;
        TextView devName, macAddress, rssi;
    }

    private class DeviceNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            ArrayList<ScannedDevice> tmpList = new ArrayList<ScannedDevice>();
            if (charSequence != null && charSequence.length() > 0) {
                if (filteredItems == null) {
                    filteredItems = items;
                }
                if (filteredItems != null && filteredItems.size() > 0) {
                    for (ScannedDevice scannedDevice : filteredItems) {
                        if (scannedDevice.getDisplayName().contains(charSequence.toString())) {
                            tmpList.add(scannedDevice);
                        }
                    }
                }
                filterResults.count = tmpList.size();
                filterResults.values = tmpList;
            }
            else {
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only items is replaced, not filteredItems, so a later query searches the full list
            // again.
            items = (ArrayList<ScannedDevice>)filterResults.values;
            notifyDataSetChanged();
        }
    }
}
