/*
 * Adapts a list of DeviceSection objects to a two-level expandable list: section names are group
 * rows and each section's entries are string child rows. HistoryAdapter fills it through getItems
 * with one section and sets the row height before attaching it. Every row here is forced to that
 * height through its layout params. Group rows are indented less than child rows, so entries sit
 * under their section.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.data.DeviceSection;

import java.util.ArrayList;

public class HistoryItemAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Height in pixels applied to every row. It stays 0 until setItemHeight is called, which makes
     * the rows zero tall.
     */
    private int itemHeight;
    /**
     * Starts empty, and callers fill it directly through getItems since the class has no add
     * method.
     */
    private ArrayList<DeviceSection> items = new ArrayList<>();

    public HistoryItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextHolder holder;
        // A null section leaves a recycled row's old text in place.
        final DeviceSection section = items.get(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.tv_item, null);
            holder = new TextHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv);
            // Group rows use the x20 dimension as left padding and keep their existing top, right
            // and bottom padding.
            holder.textView.setPadding((int) context.getResources().getDimension(R.dimen.x20),
                    holder.textView.getPaddingTop(), holder.textView.getPaddingRight(), holder.textView.getPaddingBottom());
            convertView.setTag(holder);
        } else {
            holder = (TextHolder) convertView.getTag();
        }
        if (section != null)
            holder.textView.setText(section.getSectionName());
        // Layout params are reset on every bind so recycled rows take the current itemHeight.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        convertView.setLayoutParams(params);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextHolder holder;
        // Children are cast to String, so each section's item list must hold strings.
        final String item = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tv_item, null);
            holder = new TextHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv);
            // Child rows use the wider x80 indent, placing them under their section name.
            holder.textView.setPadding((int) context.getResources().getDimension(R.dimen.x80),
                    holder.textView.getPaddingTop(), holder.textView.getPaddingRight(), holder.textView.getPaddingBottom());
            convertView.setTag(holder);
        } else {
            holder = (TextHolder) convertView.getTag();
        }
        if (item != null)
            holder.textView.setText(item);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        convertView.setLayoutParams(params);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * Returns the backing list itself, so changes made through it change the adapter's data.
     */
    public ArrayList<DeviceSection> getItems() {
        return items;
    }

    static class TextHolder {
        TextView textView;
    }

}
