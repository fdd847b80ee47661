/*
 * Draws a chart of one recorded session inside a dialog, using values read from Excel workbooks in
 * the cache directory. showChart stores the caller's context, handler, session id, file tag and
 * data type, and works out a sheet-matching key and date prefix from the data type. It then calls
 * createDialog, which inflates a layout and starts a worker thread. That thread picks matching
 * sheets from the first matching workbook, appends cell values to the shared series, and posts
 * message 15 after every row. eventHandler handles those messages, rebuilding the renderer and
 * chart once and then refreshing the labels and view. Closing the dialog without dismiss(true)
 * posts message 50 to the parent handler.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import taltero.com.benegearhrm.Util.Constants;

import jxl.Sheet;
import jxl.Workbook;

import com.taltero.TalteRoHRM.R;

import java.io.File;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class HistoryChartDialog {
	private Context context;
	private Dialog dialog;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object. That
	 * is why view updates from the worker thread go through eventHandler. parentHandler is the
	 * caller's handler and only ever receives message 50.
	 */
	private Handler parentHandler, eventHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Message 15 is posted once per sheet row read and once more after the file scan ends,
			// so the labels and chart refresh while loading runs.
			case 15:
				
				// The worker moves loadState from PREPARING to LOADING when it reaches its first
				// record. The first message after that rebuilds the renderer and chart exactly
				// once, so settings changed by the loader, such as dataType switching to "SQ",
				// take effect.
				if(loadState == Constants.STATE_LOADING){
					loadState = Constants.STATE_FINISHED;
					configureRenderer();
					createChartView();
				}
				
				// Sheet times are text in the form yyyy-MM-dd HH-mm-ss in UTC. The second format
				// uses the device zone, so in a UTC+2 zone a cell reading 10-00-00 is shown as
				// 12-00-00. If parsing fails, the label keeps its previous text.
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				originalFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
				SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				if(startTime != null){
					try {
						startTimeView.setText(simpleFormat.format(originalFormat.parse(startTime)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					startTimeView.setText("-");
				}
				
				if(stopTime != null){
					try {
						stopTimeView.setText(simpleFormat.format(originalFormat.parse(stopTime)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					stopTimeView.setText("-");
				}
				
				// The ED text views are looked up only for the ED layout and are null otherwise,
				// so this branch must stay limited to ED data types.
				if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
					if(edGValue != null){
						edGView.setText(edGValue);
					}else{
						edGView.setText("-");
					}
					
					if(edTValue != null){
						edTView.setText(edTValue);
					}else{
						edTView.setText("-");
					}
					
					if(edCounter != null){
						edCounterView.setText(edCounter);
					}else{
						edCounterView.setText("-");
					}
				}
				
				// The renderer is refreshed with the current series.h() value on every message
				// before the redraw, so it follows the data as rows arrive.
				renderer.b((double) series.h());
				chartView.invalidate();
				
				break;
			}
		}
	};
	
	private String sessionId;
	private String fileTag;
	private String dataType;
	private String logType;
	private TextView startTimeView;
	private TextView stopTimeView;
	private TextView edGView;
	private TextView edTView;
	private TextView edCounterView;
	/**
	 * Milliseconds per x step. The axis label formatter uses it to turn a point index into a clock
	 * time. It starts at 1000 and is overwritten from sheet cells while loading.
	 */
	private float intervalMs = 1000;
	/**
	 * Replaced each time createChartView runs, which happens once at dialog creation and once when
	 * loading starts.
	 */
	org.a.b_2 chartView;
	private LinearLayout chartContainer;
	/**
	 * Cleared and refilled in configureRenderer. For waveform types, zeroSeries is added before
	 * series.
	 */
	private org.a.b.c_2 seriesSet = new org.a.b.c_2();
	/**
	 * Written by the worker thread and read by the renderer on the handler thread. Points are
	 * added with an x value of dataIndex.
	 */
	org.a.b.d_2 series = new org.a.b.d_2("");
	/**
	 * A flat series of 0.0 values added only for waveform types. It is filled both in
	 * configureRenderer and alongside each parsed waveform point.
	 */
	org.a.b.d_2 zeroSeries = new org.a.b.d_2("");
    private org.a.c.d_2 renderer = new org.a.c.d_2();
	private String startTime;
	private String stopTime;
	private String edGValue;
	private String edTValue;
	private String edCounter;
	private String subType;
	/**
	 * shown guards against opening a second dialog. dismissRequested is set by dismiss() and read
	 * by the dismiss listener to decide whether to notify the parent.
	 */
	private boolean shown = false;
	private boolean dismissRequested = false;
	private boolean heartRateMode = false;
	/**
	 * Moves from PREPARING to LOADING on the worker thread and from LOADING to FINISHED on the
	 * handler.
	 */
	private int loadState = Constants.STATE_PREPARING;
	/**
	 * The part of dataType before the type label, converted to GMT text in showChart. It is
	 * compared with cell (1,0) of each sheet to pick records.
	 */
	private String datePrefix;
	/**
	 * Epoch milliseconds of the first record's start time. A value of 0 means it has not been
	 * parsed yet; it is the base for time-axis labels.
	 */
	private long startMillis;
	
	/**
	 * Requires showChart to have set the context field, dataType, logType, sessionId and fileTag
	 * first. configureRenderer and createChartView use the field context, not this parameter.
	 * Repeated calls return the same dialog until dismiss sets it to null.
	 */
	public Dialog createDialog(final Context context){
		if(dialog != null){
			return dialog;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = null;
		// ED data types use a layout that also has the G, T and counter views. All other types use
		// the plain history layout.
		if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
			v = inflater.inflate(R.layout.dialog_ed_chart, null);
		}else{
			v = inflater.inflate(R.layout.dialog_history_chart, null);
		}
		ConstraintLayout dialog_view = (ConstraintLayout) v.findViewById(R.id.dialog_view);
		
		TextView startTimeTitleView = (TextView) v.findViewById(R.id.textView1);
		TextView stopTimeTitleView = (TextView) v.findViewById(R.id.textView2);
		startTimeView = (TextView) v.findViewById(R.id.tv_startTime);
		stopTimeView = (TextView) v.findViewById(R.id.tv_stopTime);
		// These types have only a start time, so the stop-time title and value are hidden.
		if(dataType.contains(Constants.heartRateRecLogLabel)
				|| dataType.contains(Constants.rriRecLogLabel)
				|| dataType.contains(Constants.waveformRecLogLabel)
				|| dataType.contains(Constants.abnormalWaveformRecLogLabel)
				|| dataType.contains(Constants.normalWaveformRecLogLabel)){
			stopTimeTitleView.setVisibility(View.GONE);
			stopTimeView.setVisibility(View.GONE);
		}
		//ED chart
		if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
			edGView = (TextView) v.findViewById(R.id.tv_ED_G);
			edTView = (TextView) v.findViewById(R.id.tv_ED_T);
			edCounterView = (TextView) v.findViewById(R.id.tv_ED_Counter);
		}
		
		// The chart view is added here later. createChartView clears the container first, so only
		// one chart is shown at a time.
		chartContainer = (LinearLayout) v.findViewById(R.id.ll_Chart);
		/** Read Data */
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Only the first file whose name contains both sessionId and fileTag is read; the
				// break after the try block ends the scan.
				File dir = new File(Constants.cacheDir);
		    	File[] files = dir.listFiles();
		    	series.c();
		    	for(int i=0;i<files.length;i++){
		    		if(files[i].getName().contains(sessionId) && files[i].getName().contains(fileTag)){
		    			try {
		    				Workbook workbook = Workbook.getWorkbook(files[i]);
							Sheet[] records = workbook.getSheets();
							// Index -> matching record
							HashMap<Integer, Sheet> validRecord = new HashMap<Integer, Sheet>();
							for(int j=0;j<records.length;j++){
								// For the six date-prefixed log types, a sheet counts when its
								// name contains logType but not "HRV", and cell (1,0) equals
								// datePrefix. Matching sheets get keys 0, 1, 2 in the order found.
								// The interval check applies to every sheet with the right name,
								// even one whose date does not match.
								if(logType.equals("RecLog_HR") || logType.equals("RecLog_RRI") || logType.equals("RecLog_WM")
										|| logType.equals("RecLog_Exercise Density") || logType.equals("RecLog_Abnormal Waveform") || logType.equals("RecLog_Normal Waveform")){
									if(records[j].getName().contains(logType) && !records[j].getName().contains("HRV")){
										if(records[j].getCell(1, 0).getContents().equals(datePrefix)){
											validRecord.put(validRecord.size(), records[j]);
										}
										
										if(records[j].getCell(0, 1).getContents().equals("Interval : ")){
											// Takes the text before the first space as whole
											// seconds. For example, "5 s" gives 5 × 1000 = 5000
											// ms. The prefix must parse as an integer.
											intervalMs = Integer.valueOf(records[j].getCell(1, 1).getContents().substring(0, records[j].getCell(1, 1).getContents().indexOf(" ")))*1000;
										}
									}
								}else{
									// For other log types, the integer after the first underscore
									// in the sheet name is the key. For example, "RecLog_3" gives
									// key 3, and a name with no underscore gives key 0. A sheet
									// with a repeated key replaces the earlier one.
									if(records[j].getName().contains(logType)){
										if(records[j].getName().contains("_")){
											validRecord.put(Integer.valueOf(records[j].getName().substring(records[j].getName().indexOf("_")+1)), records[j]);
										}else{
											validRecord.put(0, records[j]);
										}
									}
								}
							}
							// Find and show all matching record
							Iterator<Integer> it = validRecord.keySet().iterator();
							// dataIndex is not reset between records, except for ED types. Points
							// from each later record therefore continue along the same x axis.
							int dataIndex = 0;
							while(it.hasNext()){
								int index = it.next();
								
								if(!logType.equals("RecLog")){
									// Start and stop times are re-read from each record while
									// either one is still null. startMillis is parsed only once,
									// from the first start time that parses.
									if(startTime == null || stopTime == null){
										startTime = validRecord.get(index).getCell(1, 0).getContents();
										if(validRecord.get(index).getCell(0, 1).getContents().equals("Stop Time : ")){
											stopTime = validRecord.get(index).getCell(1, 1).getContents();
										}
										/** Parse start time */
										if(startMillis == 0){
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
											sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
											try {
												startMillis = sdf.parse(startTime).getTime();
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
								}else{
									// For plain "RecLog" types the start time is overwritten by
									// every record. The axis base, however, stays at the first
									// parsed start.
									startTime = validRecord.get(index).getCell(1, 0).getContents();
									if(startMillis == 0){
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
										sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
										try {
											startMillis = sdf.parse(startTime).getTime();
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
								//HR and SQ Diff
								if(validRecord.get(index).getCell(0, 0).getContents().equals("SQ")){
									// Switching dataType to "SQ" here changes the value columns
									// below, the renderer branch and the label formatter.
									// getDataType maps it back to the heart-rate label.
									dataType = "SQ";
								}
								
								// Marks that data exists, so the next message 15 rebuilds the
								// chart exactly once.
								if(loadState == Constants.STATE_PREPARING){
									loadState = Constants.STATE_LOADING;
								}
								
								// ED summary values come from column 1, rows 0 to 4. A trailing
								// unit is cut off at the first "G" or "S", so "12G" becomes "12".
								// Each value is kept from the first record that supplies it.
								if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
									if(startTime == null){
										startTime = validRecord.get(index).getCell(1, 0).getContents();
									}
									if(stopTime == null){
										stopTime = validRecord.get(index).getCell(1, 1).getContents();
									}
									if(edGValue == null){
										edGValue = validRecord.get(index).getCell(1, 2).getContents();
										if(edGValue.contains("G")){
											edGValue = edGValue.substring(0, edGValue.indexOf("G"));
										}
									}
									if(edTValue == null){
										edTValue = validRecord.get(index).getCell(1, 3).getContents();
										if(edTValue.contains("S")){
											edTValue = edTValue.substring(0, edTValue.indexOf("S"));
										}
									}
									if(edCounter == null){
										edCounter = validRecord.get(index).getCell(1, 4).getContents();
									}
								}else if(dataType.equals(Constants.heartRateRecLogLabel)){
									// The HR interval cell is in seconds. The RRI cell is used as
									// is and then split across the value rows below.
									intervalMs = Integer.valueOf(validRecord.get(index).getCell(1, 1).getContents()) * 1000;
								}else if(dataType.equals(Constants.rriRecLogLabel)){
									// No ×1000 is applied here; the raw cell value is divided per
									// row below.
									intervalMs = Integer.valueOf(validRecord.get(index).getCell(1, 1).getContents());
								}
								
								// These are the first value row and the column of values for each
								// type. The defaults of row 3, column 1 apply to types not listed.
								int rowIndex = 3;
								int colIndex = 1;
								if(dataType.equals(Constants.heartRateRecLogLabel)
										|| dataType.equals(Constants.rriRecLogLabel)
										|| dataType.equals(Constants.waveformRecLogLabel)){
									rowIndex = 1;
									colIndex = 0;
								}else if(dataType.contains(Constants.heartRateRecLogLabel)){
									rowIndex = 3;
									colIndex = 0;
								}else if(dataType.contains(Constants.normalWaveformRecLogLabel)
										|| dataType.contains(Constants.abnormalWaveformRecLogLabel)){
									rowIndex = 4;
									colIndex = 0;
								}else if(dataType.equals("SQ")){
									rowIndex = 1;
									colIndex = 1;
								}else if(dataType.equals(Constants.exerciseDensityRecLogLabel)){
									rowIndex = 5;
									colIndex = 1;
									// ED x values start at 1. This matches the label formatter,
									// which marks index 1 with "<" and index 96 with ">".
									dataIndex = 1;
								}else if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
									rowIndex = 6;
									colIndex = 1;
									dataIndex = 1;
								}
								
								if(dataType.equals(Constants.rriRecLogLabel)){
									// The RRI interval is divided by the number of value rows.
									// For example, 1000 over 10 rows gives 100 ms per point.
									intervalMs = intervalMs/(validRecord.get(index).getRows() - rowIndex);
								}
								
								// Rows are read from rowIndex up to the sheet's last row.
								// dataIndex advances even when a cell is not numeric, which leaves
								// a gap on the x axis rather than shifting later points.
								while(rowIndex < validRecord.get(index).getRows()){
									// For types containing "RecLog", points are added only when
									// subType names HR, RRI or Waveform. Otherwise rows are walked
									// and messages posted, but no point is added.
									if(dataType.contains("RecLog")){
										if(subType != null && 
												(subType.contains("HR") || subType.contains("RRI") || subType.contains("Waveform"))){
											if(subType.contains("Waveform")){
												double val = 0.0;
												String valString = "";
												if(validRecord.get(index).getCell(colIndex, rowIndex).getContents().contains(" ")){
													// Spaces are removed so that NumberUtils.isCreatable
													// accepts values such as "1 234".
													valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents().replace(" ", "");
												}else{
													valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents();
												}
												if(org.apache.commons.lang3.math.NumberUtils.isCreatable(valString)){
													val = Double.parseDouble(valString);
													series.a(dataIndex, val);
													zeroSeries.a(dataIndex, 0.0);
												}
											}else{
												int val = 0;
												String valString = "";
												if(validRecord.get(index).getCell(colIndex, rowIndex).getContents().contains(" ")){
													valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents().replace(" ", "");
												}else{
													valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents();
												}
												if(org.apache.commons.lang3.math.NumberUtils.isCreatable(valString)){
													val = Integer.parseInt(valString);
													series.a(dataIndex, val);
												}
											}
										}
									}else{
										String valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents();
										if(validRecord.get(index).getCell(colIndex, rowIndex).getContents().contains(" ")){
											valString = validRecord.get(index).getCell(colIndex, rowIndex).getContents().replace(" ", "");
										}
										if(org.apache.commons.lang3.math.NumberUtils.isCreatable(valString)){
											if(!dataType.contains("Waveform")){
												int val = Integer.parseInt(valString);
												series.a(dataIndex, val);
											}else{
												// Waveform values are read from the cell as a
												// jxl.NumberCell. This keeps the numeric value
												// instead of parsing the cell text.
												double val = ((jxl.NumberCell) validRecord.get(index).getCell(colIndex, rowIndex)).getValue();
												series.a(dataIndex, val);
												zeroSeries.a(dataIndex, 0.0);
											}
										}
									}
									
									// Posting once per row lets the chart grow as it loads. The
									// fields written here are read by the handler on the other
									// thread.
									eventHandler.sendEmptyMessage(15);
									rowIndex++;
									dataIndex++;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (jxl.read.biff.BiffException e) {
							e.printStackTrace();
						}
		    			
		    			break;
		    		}
		    	}
		    	
		    	// This final message refreshes the labels even when no file or row was found, so
		    	// missing times show "-".
		    	eventHandler.sendEmptyMessage(15);
			}
		}).start();
		
		/** Show Default Start/Stop time */
		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		originalFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		// On a fresh dialog these times are usually still null, so the labels keep the layout's
		// default text until the first message 15.
		if(startTime != null){
			try {
				startTimeView.setText(simpleFormat.format(originalFormat.parse(startTime)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		if(stopTime != null){
			try {
				stopTimeView.setText(simpleFormat.format(originalFormat.parse(stopTime)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		/** Configure Render */

		configureRenderer();
		
		/** Create ChartView */
		createChartView();
		
		dialog = new Dialog(context, R.style.dialog_loading);
		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Touching outside the dialog or pressing back leaves dismissRequested false. This
				// path resets the state and tells the parent with message 50. A prior
				// dismiss(true) suppresses the message.
				if(!dismissRequested){
					dismiss(false);
					parentHandler.sendEmptyMessage(50);
				}
			}
		});
		
		return dialog;
	}
	
	/**
	 * Starts each time by calling renderer.c() and seriesSet.a(), then applies settings by data
	 * type. The branch order matters because "SQ" and "HR" share the first branch. The shared
	 * settings at the end and the series are applied whatever the type.
	 */
	private void configureRenderer(){
		renderer.c();
		seriesSet.a();
		renderer.a(true);
		renderer.t(Color.WHITE);
		if(dataType.equals("HR (Index)") || dataType.equals("HR") || dataType.equals("SQ") || dataType.contains(Constants.heartRateRecLogLabel) || dataType.contains(Constants.rriRecLogLabel)){
			//Data Type: HR, SQ or RRI
			renderer.a(new int[] { 20, 50, 20, 10 });
			renderer.b(Color.WHITE);
			renderer.d(Color.BLACK);
			renderer.c(Color.BLACK);
			renderer.z(Color.BLACK);
			renderer.b(0, Color.BLACK);
			renderer.v(Integer.MIN_VALUE);
			
			renderer.a(Paint.Align.CENTER);
			renderer.b(Paint.Align.RIGHT);
			if(dataType.equals(Constants.rriRecLogLabel)){
				// For RRI, the c and d bounds come from series.l() and series.j() with a margin of
				// 10, but only once the series has points. Before that they are left as
				// renderer.c() left them.
				if(series.h() > 0){
					renderer.d(series.l()+10);
					renderer.c(series.j()-10);
				}
			}else{
				// The 20 to 240 span matches the 240 limits that rangeListener and rangeFilter
				// enforce.
				renderer.c(20.0);
				renderer.d(240.0);
			}
			renderer.a(0.0);
			renderer.b(100.0);
			renderer.e(false);

			// Orientations other than portrait and landscape leave the q setting unchanged.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	    renderer.q(5);
	    	} else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	    renderer.q(10);
	    	}
	        
	        org.a.c.e line = new org.a.c.e();
			line.a(context.getResources().getColor(R.color.color_aaaaaa));
			line.b(5.0F);
			renderer.a(line);
		}else if(dataType.equals("Waveform") || dataType.contains(Constants.waveformRecLogLabel) || dataType.contains(Constants.abnormalWaveformRecLogLabel) || dataType.contains(Constants.normalWaveformRecLogLabel)){
			//Data Type: Waveform
			renderer.b(Color.BLACK);
			renderer.q(499);
			renderer.s(50);
			renderer.a(0.0);
			renderer.b(300.0);
			renderer.e(true);
			renderer.a(false, false);
			
			org.a.c.e line = new org.a.c.e();
			line.a(0x80FFFFFF);
			line.b(3.0F);
			
			org.a.c.e dataLine = new org.a.c.e();
			dataLine.a(Color.GREEN);
			dataLine.a(true);
			dataLine.b(5.0F);
			
			// Fills zeroSeries with 0.0 at each integer index below renderer.S(). This draws the
			// baseline before any data arrives.
			for(int i=0;i<renderer.S();i++){
				/** Zero baseline */
				zeroSeries.a(i, 0.0);
			}
			
			renderer.a(line);
			renderer.a(dataLine);
			
			seriesSet.a(zeroSeries);
		}else if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
			renderer.d(context.getResources().getDimension(R.dimen.x60));
			renderer.a(new int[] { 20, 100, 20, 10 });
			renderer.a("Bpm");
			renderer.b("Number");
			renderer.b(Color.WHITE);
			renderer.t(Color.WHITE);
			renderer.e(Color.BLACK);
			renderer.d(Color.BLACK);
			renderer.c(Color.BLACK);
			renderer.z(Color.BLACK);
			renderer.b(0, Color.BLACK);
			renderer.b(true, true);
			renderer.c(true, true);
			renderer.a(context.getResources().getDimension(R.dimen.x30));
			renderer.f(false);
			renderer.e(25.0F);
			org.a.c.e line = new org.a.c.e();
			line.a(context.getResources().getColor(R.color.color_aaaaaa));
			renderer.a(line);
		}else{
			renderer.a(new int[] { 20, 50, 20, 10 });
			renderer.b(Color.WHITE);
			renderer.d(Color.BLACK);
			renderer.c(Color.BLACK);
			renderer.z(Color.BLACK);
			renderer.b(0, Color.BLACK);
			renderer.v(Integer.MIN_VALUE);
			
			renderer.a(Paint.Align.CENTER);
			renderer.b(Paint.Align.RIGHT);
			renderer.c(20.0);
			renderer.d(240.0);
			renderer.a(0.0);
			renderer.b(100.0);
			renderer.e(false);

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	    renderer.q(5);
	    	} else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	    renderer.q(10);
	    	}
	        
	        org.a.c.e line = new org.a.c.e();
			line.a(context.getResources().getColor(R.color.color_aaaaaa));
			line.b(5.0F);
			renderer.a(line);
		}
		
		renderer.b(true, true);
		renderer.c(true, true);
		renderer.a(context.getResources().getDimension(R.dimen.x30));
		renderer.f(false);
		// series is always added last, after zeroSeries in the waveform branch.
		seriesSet.a(series);
		
		// Axis label formatter. For HR and RRI types, the value is a point index turned into local
		// clock time: with intervalMs 1000, index 30 is 30 s after startMillis. For ED types, the
		// value is shifted by 95, so 50 shows "145", 1 shows "<96" and 96 shows ">191". Any other
		// type shows the value truncated to an int.
		renderer.a(new NumberFormat() {
			
			@Override
			public StringBuffer format(double value, StringBuffer buffer,
					FieldPosition field) {
				if(dataType.contains("HR") || dataType.contains(Constants.heartRateRecLogLabel)
						|| (subType != null && subType.contains("HR"))){
					/** Bpm */
					java.text.Format formatter = new SimpleDateFormat("HH:mm:ss");
					buffer = formatter.format((long)(startMillis + intervalMs*value), buffer, field);
				}else if(dataType.contains(Constants.rriRecLogLabel)){
					/** RR/RRI */
					java.text.Format formatter = new SimpleDateFormat("HH:mm:ss");
					buffer = formatter.format((long)(startMillis + intervalMs*value), buffer, field);
				}else if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
					buffer = new StringBuffer();
					if(value == 1){
						buffer.append("<"+String.valueOf((int)(value+95)));
					}else if(value == 96){
						buffer.append(">"+String.valueOf((int)(value+95)));
					}else{
						buffer.append(String.valueOf((int)(value+95)));
					}
				}else{
					buffer = new StringBuffer(String.valueOf((int)value));
				}
				return buffer;
			}
			
			// Only the double overload produces text. The long overload and parse return null.
			@Override
			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				return null;
			}
			
			@Override
			public Number parse(String string, ParsePosition position) {
				return null;
			}
		});
		
		// On the first call chartView is still null. Later calls pass the existing view through
		// d() after the renderer changes.
		if(chartView != null){
			chartView.d();
		}
	}
	
	/**
	 * The ED types use the four-argument factory with DEFAULT, while the rest use the
	 * three-argument one. HR and SQ types get the range listener and filter, and waveform types
	 * get the zero ones. RRI and ED get neither.
	 */
	private void createChartView(){
		if(dataType.contains(Constants.exerciseDensityRecLogLabel)){
			chartView = org.a.a_2.a(context, seriesSet, renderer, org.a.a.b_2.a_2.DEFAULT);
		}else{
			chartView = org.a.a_2.a(context, seriesSet, renderer);
		}
		chartContainer.removeAllViews();
		chartContainer.addView(chartView);
		if(dataType.equals("HR (Index)") || dataType.equals("HR") || dataType.equals("SQ") || dataType.contains(Constants.heartRateRecLogLabel)){
			chartView.a(rangeListener);
			chartView.a(rangeFilter, true, true);
		}
		if(dataType.equals("Waveform") || dataType.contains(Constants.waveformRecLogLabel) || dataType.contains(Constants.abnormalWaveformRecLogLabel) || dataType.contains(Constants.normalWaveformRecLogLabel)){
			chartView.a(zeroListener);
			chartView.a(zeroFilter, true, true);
		}
		chartView.invalidate();
	}
	
	/**
	 * This is the entry point; it must run before createDialog. A dataType of the form "<date>
	 * <label>" yields that date as datePrefix and a per-type logType. A bare label, or any other
	 * text, keeps no prefix.
	 */
	public void showChart(Context context, Handler handler, String sessionId, String fileTag, String dataType){
		this.context = context;
		this.parentHandler = handler;
		this.sessionId = sessionId;
		this.fileTag = fileTag;
		this.dataType = dataType;
		
		/** Init Start Time */
		if(!dataType.equals(Constants.heartRateRecLogLabel) && dataType.contains(Constants.heartRateRecLogLabel)){
			//Heart Rate
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.heartRateRecLogLabel));
			heartRateMode = true;
			logType = "RecLog_HR";
		}else if(!dataType.equals(Constants.rriRecLogLabel) && dataType.contains(Constants.rriRecLogLabel)){
			//RR/RRI
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.rriRecLogLabel));
			logType = "RecLog_RRI";
		}else if(!dataType.equals(Constants.abnormalWaveformRecLogLabel) && dataType.contains(Constants.abnormalWaveformRecLogLabel)){
			//Abnormal Waveform
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.abnormalWaveformRecLogLabel));
			logType = "RecLog_Abnormal Waveform";
		}else if(!dataType.equals(Constants.normalWaveformRecLogLabel) && dataType.contains(Constants.normalWaveformRecLogLabel)){
			//Normal Waveform
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.normalWaveformRecLogLabel));
			logType = "RecLog_Normal Waveform";
		}else if(!dataType.equals(Constants.waveformRecLogLabel) && dataType.contains(Constants.waveformRecLogLabel)){
			//WM
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.waveformRecLogLabel));
			logType = "RecLog_WM";
		}else if(!dataType.equals(Constants.exerciseDensityRecLogLabel) && dataType.contains(Constants.exerciseDensityRecLogLabel)){
			//Exercise Density
			datePrefix = dataType.substring(0, dataType.indexOf(" "+Constants.exerciseDensityRecLogLabel));
			logType = "RecLog_Exercise Density";
		}
		
		/** Change Format for Analysis */
		if(datePrefix != null && !datePrefix.equals("")){
			SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				datePrefix = simpleFormat.format(originalFormat.parse(datePrefix));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// A bare type label selects "RecLog", so sheets are keyed by their underscore suffix. Any
		// other unmatched dataType is used as the sheet-name key itself.
		if(dataType.equals(Constants.heartRateRecLogLabel)
				|| dataType.equals(Constants.rriRecLogLabel)
				|| dataType.equals(Constants.waveformRecLogLabel)
				|| dataType.equals(Constants.exerciseDensityRecLogLabel)
				|| dataType.equals(Constants.abnormalWaveformRecLogLabel)
				|| dataType.equals(Constants.normalWaveformRecLogLabel)){
			//RecLog
			logType = "RecLog";
		}else if(logType == null || logType.equals("")){
			logType = dataType;
		}
		
		// While shown, later calls only update the fields and do not open a new dialog.
		if(!shown){
			shown = true;
			dialog = createDialog(context);
			dialog.setCancelable(true);
			dialog.show();
		}
	}
	
	public void dismiss(boolean manual){
		// The flag is stored before dialog.dismiss() so the dismiss listener can read it. Passing
		// true keeps message 50 from being sent to the parent.
		dismissRequested = manual;
		if(shown && dialog != null){
			try {
				shown = false;
				dialog.dismiss();
			} catch (Exception e) {
			}
			// Setting dialog to null makes the next createDialog inflate a fresh layout and start
			// a new load.
			dialog = null;
		}
	}
	
	public String getSessionId(){
		return sessionId;
	}

	public String getFileTag(){
		return  fileTag;
	}
	
	public String getDataType(){
		// Reports "SQ" sessions under the heart-rate label, because the loader may have replaced
		// the label given to showChart.
		return dataType.equals("SQ") ? Constants.heartRateRecLogLabel:dataType;
	}
	
	public boolean isShown(){
		return shown;
	}
	
	/**
	 * Keeps renderer.U() between 3 and 240, T() between 0 and 237, R() at 0 or above and S() at 6
	 * or above. It does this by resetting through d, c, a and b whenever a bound is crossed.
	 */
	private org.a.d.d_2 rangeListener = new org.a.d.d_2() {
		
		@Override
		public void a() {
			if(renderer.U() > 240.0){
				renderer.d(240.0);
			}
			if(renderer.T() > 237.0){
				renderer.c(237.0);
			}
			if(renderer.U() < 3.0){
				renderer.d(3.0);
			}
			if(renderer.T() < 0.0){
				renderer.c(0.0);
			}
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
			if(renderer.S() < 6.0){
				renderer.b(6.0);
			}
		}
	};
	
	/**
	 * Both callbacks apply the same smaller set of limits: U() at most 240, T() at least 0 and R()
	 * at least 0.
	 */
	private org.a.d.g rangeFilter = new org.a.d.g() {
		
		@Override
		public void a(org.a.d.f e) {
			if(renderer.U() > 240.0){
				renderer.d(240.0);
			}
			if(renderer.T() < 0.0){
				renderer.c(0.0);
			}
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
		}
		
		@Override
		public void a() {
			if(renderer.U() > 240.0){
				renderer.d(240.0);
			}
			if(renderer.T() < 0.0){
				renderer.c(0.0);
			}
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
		}
	};
	
	/**
	 * For waveform charts only R() is limited, and it is held at 0 or above.
	 */
	private org.a.d.d_2 zeroListener = new org.a.d.d_2() {
		
		@Override
		public void a() {
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
		}
	};
	
	/**
	 * Both callbacks hold renderer.R() at 0 or above, the same rule as zeroListener.
	 */
	private org.a.d.g zeroFilter = new org.a.d.g() {
		
		@Override
		public void a(org.a.d.f e) {
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
		}
		
		@Override
		public void a() {
			if(renderer.R() < 0.0){
				renderer.a(0.0);
			}
		}
	};
}
