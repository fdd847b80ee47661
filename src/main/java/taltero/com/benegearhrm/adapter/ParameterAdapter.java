/*
 * Renders parameter-setting entries as grid cells, each with a title and an icon taken from a
 * ParameterItem.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.data.ParameterItem;

import java.util.ArrayList;

public class ParameterAdapter extends ArrayAdapter<ParameterItem> {

    private Context context;
    private Handler handler;
    private ArrayList<ParameterItem> items;

    public ParameterAdapter(Context context, Handler handler, ArrayList<ParameterItem> items) {
        // ArrayAdapter gets resource id 0; getView is overridden and inflates
        // gv_item_para_setting_list itself.
        super(context, 0, items);
        this.context = context;
        this.handler = handler;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParameterHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_item_para_setting_list, null);
            holder = new ParameterHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv);
            holder.labelView = (TextView) convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        } else
            holder = (ParameterHolder) convertView.getTag();
        // Only positions inside the list are bound; any other position returns the recycled view
        // unchanged.
        if (items.size() > 0 && position < items.size()) {
            // A null title leaves whatever text a recycled cell held.
            if (items.get(position).getTitle() != null)
                holder.labelView.setText(items.get(position).getTitle());
            // The icon resource is applied as the view's background rather than its image content.
            holder.iconView.setBackgroundResource(items.get(position).getIconResId());
        }
        return convertView;
    }

    static class ParameterHolder {
        TextView labelView;
        ImageView iconView;
    }

}
