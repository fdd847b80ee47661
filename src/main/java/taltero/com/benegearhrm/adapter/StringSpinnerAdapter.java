/*
 * Spinner adapter that shows each string in the list as one text row, reusing row views through a
 * holder.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

public class StringSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    ArrayList<String> items;

    public StringSpinnerAdapter(Context context, ArrayList<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // An index past the end yields null instead of throwing.
        return  i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the index of the first equal string, so duplicates share an id: in ["A", "B",
        // "A"], position 2 gets id 0. An index past the end gives 0.
        return i < items.size()? items.indexOf(items.get(i)) : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StringViewHolder stringViewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.sp_string_item, null);
            stringViewHolder = new StringViewHolder();
            stringViewHolder.label = (TextView)view.findViewById(R.id.tv);
            view.setTag(stringViewHolder);
        }
        else {
            stringViewHolder = (StringViewHolder)view.getTag();
        }
        // Expects i below getCount(); unlike getItem, there is no range check here.
        stringViewHolder.label.setText(items.get(i));
        return view;
    }

    static class StringViewHolder {
        TextView label;
    }
}
