/*
 * Shows history groups as an expandable list. Each group row has a title and a share icon, and
 * each child row is itself a nested one-group ExpandableListView driven by a HistoryItemAdapter.
 * The nested lists change their own height in multiples of a row height captured from a measured
 * group view. The shared expandedList field keeps at most one of them expanded at a time. Share
 * taps go through a ConfirmDialog, entry taps are posted to the supplied Handler as a Message
 * carrying a Bundle, and a text filter switches the visible groups between the full list and a
 * name-matched subset.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.DeviceGroup;
import taltero.com.benegearhrm.data.DeviceSection;
import taltero.com.benegearhrm.dialog.ConfirmDialog;

import java.util.ArrayList;

public class HistoryAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * allGroups keeps the full list for filtering. groups is what is displayed; it starts as the
     * same list instance and is replaced by filter results.
     */
    private ArrayList<DeviceGroup> allGroups, groups;
    /**
     * Row height in pixels. It is 0 until a group view reports a nonzero height, and the nested
     * lists size themselves from it.
     */
    private int itemHeight;
    /**
     * The nested list most recently expanded, kept so it can be collapsed when another one
     * expands.
     */
    private ExpandableListView expandedList;
    private GroupFilter filter;
    private Handler handler;
    private ConfirmDialog confirmDialog = new ConfirmDialog();

    public HistoryAdapter(Context context, Handler handler, ArrayList<DeviceGroup> groups) {
        this.context = context;
        this.handler = handler;
        this.groups = groups;
        allGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getSections().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Out-of-range positions give null, which getGroupView treats as no group to bind.
        return groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getSections().get(childPosition);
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
        HistoryHolder holder;
        // Positions above the count return early. A position equal to the count still reaches
        // getGroup, which returns null for it.
        if (groupPosition > getGroupCount())
            return convertView;
        final DeviceGroup group = (DeviceGroup) getGroup(groupPosition);
        if (group == null)
            return convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_history_first_level, null);
            holder = new HistoryHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv);
            holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.titleView.setPadding((int) context.getResources().getDimension(R.dimen.x20),
                    holder.titleView.getTop(), holder.titleView.getRight(), holder.titleView.getBottom());
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.iv);
            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }
        if (group != null)
            if (group.getGroupName() != null)
                holder.titleView.setText(group.getGroupName() );
        // The listener is replaced on every bind, so a recycled row always acts on the group it
        // currently shows, captured as final.
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (group != null && group.getGroupName() != null) {
                    String title = context.getResources().getString(R.string.confirmation_message);
                    String message = context.getResources().getString(R.string.prompt_message_want_to_share) +
                            group.getGroupName() + context.getResources().getString(R.string.prompt_message_historical_data);
                    // The message joins the localized prefix, the group name and the localized
                    // suffix, and the group name is also handed to the dialog.
                    confirmDialog.show(context, handler, title, message, 9, group.getGroupName());
                }
            }
        });
        // A newly inflated view reports height 0 before layout. The value is therefore usually
        // taken from a recycled, already measured row on a later call, and then kept.
        if (itemHeight == 0)
            itemHeight = convertView.getHeight();
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored: every call builds a fresh nested list and adapter holding only
        // this section, so listener state never carries over between rows.
        final ExpandableListView listView = createExpandableListView();
        final DeviceGroup group = (DeviceGroup) getGroup(groupPosition);
        final DeviceSection section = (DeviceSection) getChild(groupPosition, childPosition);
        final HistoryItemAdapter adapter = new HistoryItemAdapter(context);
        adapter.getItems().add(section);
        // Passes the current row height, which is still 0 if no group row has been measured yet.
        adapter.setItemHeight(itemHeight);
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // The expanded height covers the section header plus one row per entry. With
                // itemHeight 60 and three entries, the list becomes 60 * 4 = 240 pixels.
                ExpandableListView.LayoutParams params = new ExpandableListView.LayoutParams(
                        ExpandableListView.LayoutParams.MATCH_PARENT, itemHeight * (section.getItems().size() + 1));
                listView.setLayoutParams(params);
                // only one nested list stays expanded at a time
                if (expandedList != null && expandedList != listView) {
                    // The previously expanded list is collapsed and shrunk back to one row, so
                    // only this one stays open.
                    params = new ExpandableListView.LayoutParams(
                            ExpandableListView.LayoutParams.MATCH_PARENT, itemHeight);
                    expandedList.collapseGroup(0);
                    expandedList.setLayoutParams(params);
                    expandedList = listView;
                } else
                    expandedList = listView;
            }

        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing returns the nested list to a single header row.
                ExpandableListView.LayoutParams params = new ExpandableListView.LayoutParams(
                        ExpandableListView.LayoutParams.MATCH_PARENT, itemHeight);
                listView.setLayoutParams(params);
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Entries whose text contains hrvRecLogLabel send nothing. Any other entry posts
                // message 49 carrying the group name, section name and entry text under fixed
                // bundle keys.
                if (!((String) adapter.getChild(groupPosition, childPosition)).contains(Constants.hrvRecLogLabel)) {
                    Message message = new Message();
                    message.what = 49;
                    Bundle messageData = new Bundle();
                    messageData.putString("History Time", group.getGroupName());
                    messageData.putString("History Device", section.getSectionName());
                    messageData.putString("History Type", (String) adapter.getChild(groupPosition, childPosition));
                    message.obj = messageData;
                    handler.sendMessage(message);
                }
                // Returning false leaves the click unconsumed, so the list's default click
                // handling still runs.
                return false;
            }
        });
        // Each nested list starts collapsed at one row high and is indented by the x100 dimension.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        listView.setLayoutParams(params);
        listView.setPadding((int) context.getResources().getDimension(R.dimen.x100),
                listView.getTop(), listView.getRight(), listView.getBottom());
        return listView;
    }

    /**
     * Used for each child row; the new list begins one row tall.
     */
    public ExpandableListView createExpandableListView() {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ExpandableListView.LayoutParams.MATCH_PARENT, itemHeight);
        ExpandableListView listView = new ExpandableListView(context);
        listView.setLayoutParams(params);
        return listView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Created on first use and reused after that.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new GroupFilter();
        }
        return filter;
    }

    /**
     * Replaces the dialog with a new instance. The share listener reads this field when tapped, so
     * it uses whichever instance is current.
     */
    public void resetConfirmDialog() {
        confirmDialog = new ConfirmDialog();
    }

    private class GroupFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            // Under the Filter contract this runs on a worker thread and reads allGroups. Matching
            // is a case-sensitive substring test on group names, and an empty or null keyword
            // returns the full list instance itself.
            FilterResults result = new FilterResults();
            ArrayList<DeviceGroup> filteredGroups;
            if (keyword != null && keyword.length() > 0) {
                filteredGroups = new ArrayList<DeviceGroup>();
                for (int i = 0; i < allGroups.size(); i++) {
                    if (allGroups.get(i).getGroupName().contains(keyword))
                        filteredGroups.add(allGroups.get(i));
                }
                result.count = filteredGroups.size();
                result.values = filteredGroups;
            } else {
                result.count = allGroups.size();
                result.values = allGroups;
            }
            return result;
        }

        @Override
        @SuppressWarnings({"unchecked", "Unchecked"})
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. It swaps the displayed list and redraws, leaving allGroups
            // intact so a later keyword still searches every group.
            groups = (ArrayList<DeviceGroup>) results.values;
            notifyDataSetChanged();
        }
    }

    static class HistoryHolder {
        TextView titleView;
        ImageView shareIcon;
    }

}
