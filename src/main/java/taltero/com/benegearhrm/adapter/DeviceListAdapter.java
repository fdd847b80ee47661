/*
 * List adapter for record-log rows: each SessionData becomes a row with the device name, its
 * seconds counter and its target level text. Rows are recycled through a view holder that caches
 * the three text views.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import taltero.com.benegearhrm.data.SessionData;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<SessionData> {
    private Context context;
    private ArrayList<SessionData> items;

    public DeviceListAdapter(Context context, ArrayList<SessionData> items) {
        // Resource 0 is passed because getView inflates lv_item_adhr itself.
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecLogViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_adhr, null);
            viewHolder = new RecLogViewHolder();
            viewHolder.devName = (TextView)convertView.findViewById(R.id.tv_devName);
            viewHolder.time = (TextView)convertView.findViewById(R.id.tv_time);
            viewHolder.recTime = (TextView)convertView.findViewById(R.id.tv_recTime);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (RecLogViewHolder)convertView.getTag();
        }

        // A position past the list leaves the recycled row unchanged.
        if (items.size() > 0 && position < items.size()) {
            viewHolder.devName.setText(items.get(position).getDeviceName());
            // The counter is shown as a plain number with no formatting.
            viewHolder.time.setText(String.valueOf(items.get(position).getSecondsCounter()));
            // Only null or empty shows "-"; unlike the grid adapter, "0" is shown as is.
            if (items.get(position).getTargetLevel() == null || items.get(position).getTargetLevel().equals("")) {
                viewHolder.recTime.setText("-");
            }
            else {
                viewHolder.recTime.setText(items.get(position).getTargetLevel());
            }

        }
        return convertView;
    }

    static class RecLogViewHolder {
        TextView devName, time, recTime;
    }
}
