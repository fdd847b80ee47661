/*
 * Grid adapter that renders one live tile per SessionData: name, heart rate, steps, cadence,
 * pulse, exercise time, and the hrvLayout and ppgLayout panels. getView fills a recycled tile
 * through a view holder and shows "-" for any value that is null, "0" or empty. It shows or hides
 * each panel from a session flag and derives the LF/HF ratio and normalized LF and HF from two raw
 * values. Inside the position guard every branch sets each view, so a recycled tile never keeps an
 * earlier session's values.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import taltero.com.benegearhrm.data.SessionData;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;

public class DeviceGridAdapter extends ArrayAdapter<SessionData> {
    private Context context;
    private ArrayList<SessionData> items;

    public DeviceGridAdapter(Context context, ArrayList<SessionData> items) {
        // Resource 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HrmViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_item_adhr, null);
            viewHolder = new HrmViewHolder();
            viewHolder.devName = (TextView)convertView.findViewById(R.id.tv_devName);
            viewHolder.hr = (TextView)convertView.findViewById(R.id.tv_hr);
            viewHolder.step = (TextView)convertView.findViewById(R.id.tv_step);
            viewHolder.sq = (TextView)convertView.findViewById(R.id.tv_sq);
            viewHolder.battery = (TextView)convertView.findViewById(R.id.tv_battery);
            viewHolder.exerciseTime = (TextView)convertView.findViewById(R.id.tv_exerciseTime);

            viewHolder.hrvLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_hrv);
            viewHolder.sdnn = (TextView)convertView.findViewById(R.id.tv_sdnn);
            viewHolder.rmssd = (TextView)convertView.findViewById(R.id.tv_rmssd);
            viewHolder.pnn50 = (TextView)convertView.findViewById(R.id.tv_pnn50);
            viewHolder.nn50 = (TextView)convertView.findViewById(R.id.tv_nn50);
            viewHolder.tp = (TextView)convertView.findViewById(R.id.tv_tp);
            viewHolder.lf = (TextView)convertView.findViewById(R.id.tv_lf);
            viewHolder.hf = (TextView)convertView.findViewById(R.id.tv_hf);
            viewHolder.lfhf = (TextView)convertView.findViewById(R.id.tv_lfhf);
            viewHolder.nlf = (TextView)convertView.findViewById(R.id.tv_nlf);
            viewHolder.nhf = (TextView)convertView.findViewById(R.id.tv_nhf);

            viewHolder.ppgLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_ppg);
            viewHolder.spo2 = (TextView)convertView.findViewById(R.id.tv_spo2);
            viewHolder.temperature = (TextView)convertView.findViewById(R.id.tv_temperature);
            viewHolder.ptt = (TextView)convertView.findViewById(R.id.tv_ptt);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (HrmViewHolder)convertView.getTag();
        }

        if (items.size() > 0 && position < items.size()) {
            viewHolder.devName.setText(items.get(position).getDeviceName());
            // hrvLayout shows only once data has been received, and ppgLayout only when the
            // session's extra flag is set. Both are reset on every bind.
            if (items.get(position).isDataReceived()) {
                viewHolder.hrvLayout.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.hrvLayout.setVisibility(View.GONE);
            }
            if (items.get(position).isExtraSet()) {
                viewHolder.ppgLayout.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.ppgLayout.setVisibility(View.GONE);
            }
            // Each value below follows the same rule: null, "0" or "" shows "-"; otherwise the
            // text is shown, with a unit added for some fields.
            if (items.get(position).getCurrentValue()==null || items.get(position).getCurrentValue().equals("0") || items.get(position).getCurrentValue().equals("")) {
                viewHolder.hr.setText("-");
            }
            else {
                viewHolder.hr.setText(items.get(position).getCurrentValue());
            }
            if (items.get(position).getStepCount() == null || items.get(position).getStepCount().equals("0") || items.get(position).getStepCount().equals("")) {
                viewHolder.step.setText("-");
            }
            else {
                viewHolder.step.setText(items.get(position).getStepCount());
            }
            if (items.get(position).getCadence() == null || items.get(position).getCadence().equals("0") || items.get(position).getCadence().equals("")) {
                viewHolder.sq.setText("-");
            }
            else {
                viewHolder.sq.setText(items.get(position).getCadence());
            }
            // The view named battery shows getPulse.
            if (items.get(position).getPulse() == null || items.get(position).getPulse().equals("0") || items.get(position).getPulse().equals("")) {
                viewHolder.battery.setText("-");
            }
            else {
                viewHolder.battery.setText(items.get(position).getPulse());
            }
            if (items.get(position).getTimeText() == null || items.get(position).getTimeText().equals("0") || items.get(position).getTimeText().equals("")) {
                viewHolder.exerciseTime.setText("-");
            }
            else {
                viewHolder.exerciseTime.setText(items.get(position).getTimeText());
            }
            // sdnn and tp both depend on getBodyHeight. When it is present, tp shows getBmi.
            if (items.get(position).getBodyHeight() == null || items.get(position).getBodyHeight().equals("0") || items.get(position).getBodyHeight().equals("")) {
                viewHolder.sdnn.setText("-");
                viewHolder.tp.setText("-");
            }
            else {
                viewHolder.sdnn.setText(items.get(position).getBodyHeight() + " ms");
                viewHolder.tp.setText(items.get(position).getBmi() + " ms2");
            }
            if (items.get(position).getBodyWeight() == null || items.get(position).getBodyWeight().equals("0") || items.get(position).getBodyWeight().equals("")) {
                viewHolder.rmssd.setText("-");
            }
            else {
               viewHolder.rmssd.setText(items.get(position).getBodyWeight() + " ms");
            }
            if (items.get(position).getBodyFat() == null || items.get(position).getBodyFat().equals("0") || items.get(position).getBodyFat().equals("")) {
                viewHolder.pnn50.setText("-");
            }
            else {
                viewHolder.pnn50.setText(items.get(position).getBodyFat() + " %");
            }
            if (items.get(position).getWaist() == null || items.get(position).getWaist().equals("0") || items.get(position).getWaist().equals("")) {
                viewHolder.nn50.setText("-");
            }
            else {
                viewHolder.nn50.setText(items.get(position).getWaist());
            }
            // lfVal and hfVal stay 0 when their text is missing. Present text must parse as a
            // float, or Float.parseFloat throws NumberFormatException.
            float lfVal = 0f;
            if (items.get(position).getHip() == null || items.get(position).getHip().equals("0") || items.get(position).getHip().equals("")) {
                viewHolder.lf.setText("-");
            }
            else {
                viewHolder.lf.setText(items.get(position).getHip() + " ms2");
                lfVal = Float.parseFloat(items.get(position).getHip());
            }
            float hfVal = 0f;
            if (items.get(position).getMuscle() == null || items.get(position).getMuscle().equals("0") || items.get(position).getMuscle().equals("")) {
                viewHolder.hf.setText("-");
            }
            else {
                viewHolder.hf.setText(items.get(position).getMuscle() + " ms2");
                hfVal = Float.parseFloat(items.get(position).getMuscle());
            }
            float lfhf;
            float nlf;
            float nhf;
            // With both values 0, all three derived fields show "-". With LF 300 and HF 100: ratio
            // 300/100 = 3.00, nLF 300/400 × 100 = 75.00 %, nHF 25.00 %. With HF 0 and LF 500, the
            // ratio shows "-" while nLF is 100.00 % and nHF 0.00 %.
            if (lfVal == 0f && hfVal == 0f) {
                viewHolder.lfhf.setText("-");
                viewHolder.nlf.setText("-");
                viewHolder.nhf.setText("-");
            }
            else {
                lfhf = lfVal / hfVal;
                // String.format uses the default locale, so the decimal separator can be a comma.
                viewHolder.lfhf.setText(hfVal == 0f ? "-" : String.format("%.2f", lfhf));
                nlf = (lfVal / (lfVal + hfVal)) * 100f;
                viewHolder.nlf.setText(String.format("%.2f", nlf)+" %");
                nhf = (hfVal / (lfVal + hfVal)) * 100f;
                viewHolder.nhf.setText(String.format("%.2f", nhf)+" %");
            }

            // getExtraValueA, B and C feed spo2, temperature and ptt, each with its own unit.
            if (items.get(position).getExtraValueA() == null || items.get(position).getExtraValueA().equals("0") || items.get(position).getExtraValueA().equals("")) {
                viewHolder.spo2.setText("-");
            }
            else {
                viewHolder.spo2.setText(items.get(position).getExtraValueA()+" %");
            }
            if (items.get(position).getExtraValueB() == null || items.get(position).getExtraValueB().equals("0") || items.get(position).getExtraValueB().equals("")) {
                viewHolder.temperature.setText("-");
            }
            else {
                viewHolder.temperature.setText(items.get(position).getExtraValueB()+" \u2103");
            }
            if (items.get(position).getExtraValueC() == null || items.get(position).getExtraValueC().equals("0") || items.get(position).getExtraValueC().equals("")) {
                viewHolder.ptt.setText("-");
            }
            else {
                viewHolder.ptt.setText(items.get(position).getExtraValueC()+" ms");
            }
        }
        return convertView;
    }

    static class HrmViewHolder {
        /**
         * Caches the views found in a new tile so recycled tiles skip findViewById.
         */
        TextView devName, hr, step, sq, battery, exerciseTime, sdnn, rmssd, pnn50, nn50, tp, lf, hf, lfhf, nlf, nhf, spo2, ptt, temperature;
        ConstraintLayout hrvLayout, ppgLayout;
    }
}
