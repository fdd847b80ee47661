/*
 * Shows a grid of two parameter entries and switches the host activity to the page for the tapped
 * entry. getInstance keeps one shared instance, and onCreateView refills the item list from string
 * resources and binds it to a ParameterAdapter. onItemClick compares the tapped item's name with
 * the same strings to pick page 8 or 9 for switchPage. onConfigurationChanged rebuilds the view
 * inside the existing root and asks the activity to refresh.
 */
package taltero.com.benegearhrm.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.adapter.ParameterAdapter;
import taltero.com.benegearhrm.data.ParameterItem;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

/**
 * 参数设置碎片
 */
public class ParameterSetFragment extends Fragment implements AdapterView.OnItemClickListener {

    // singleton fragment
    public static ParameterSetFragment instance;

    private GridView gridView;

    private ParameterAdapter parameterAdapter;
    private MainActivity mainActivity;
    /**
     * A plain Handler with no handleMessage override; it is only passed on to the adapter.
     */
    private Handler handler = new Handler();
    /**
     * This and exerciseDensityMode are the page numbers handed to switchPage for the two items.
     */
    private int ppgMode = 8;
    private int exerciseDensityMode = 9;
    /**
     * Kept across view creations and cleared before each refill, so the grid always holds exactly
     * two items.
     */
    private ArrayList<ParameterItem> parameterItems = new ArrayList<ParameterItem>();

    public static ParameterSetFragment getInstance(Context context) {
        // One instance is reused. Its items take their names from the resources each time its
        // view is made, so they follow the current language.
        if (instance == null)
            instance = new ParameterSetFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null)
            mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paraset, container, false);

        gridView = (GridView) view.findViewById(R.id.gv);
        parameterItems.clear();
        parameterItems.add(new ParameterItem(getString(R.string.ppg), R.mipmap.ppg));
        parameterItems.add(new ParameterItem(getString(R.string.exercise_density), R.mipmap.ed));
        parameterAdapter = new ParameterAdapter(mainActivity, handler, parameterItems);
        gridView.setAdapter(parameterAdapter);
        gridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old root view is kept; its children are removed and a newly inflated layout is added
        // under it, so gridView and the adapter then refer to the new copy.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        container.addView(onCreateView(getActivity().getLayoutInflater(), container, null));
        mainActivity.refreshPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.gv: {
                if (parameterItems.size() > 0 && position < parameterItems.size()){
                    // Items are matched by their displayed name, so they must have been built from
                    // the current resources; rebuilding the view on a configuration change ensures
                    // that.
                    if (parameterItems.get(position).getName().equals(mainActivity.getString(R.string.ppg)))
                        mainActivity.switchPage(ppgMode);
                    else if (parameterItems.get(position).getName().equals(mainActivity.getString(R.string.exercise_density)))
                        mainActivity.switchPage(exerciseDensityMode);
                }
                break;
            }
        }
    }
}
