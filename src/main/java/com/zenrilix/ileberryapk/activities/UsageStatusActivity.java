/*
 * Shows a chart of the user's daily usage minutes as bars against an average as a line, fetches
 * fresh figures over HTTP, and may send the user to a privacy-code screen on return. onCreate
 * builds the header and puts off the first chart draw until layout is done. onResume may open the
 * privacy-code screen and then calls fresh(), which posts a request through ILBAsyncTask only when
 * UserStatsManager reports that an update is needed. The request's GetUsageStatusCallback is given
 * this activity, so the callback can call updateView, which redraws the chart from
 * UserStatsManager's sorted data.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.callback.GetUsageStatusCallback;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ILBUpdateUsageStatsViewCallback;
import com.zenrilix.ileberryapk.controller.ILBUserStatsInfo;
import com.zenrilix.ileberryapk.controller.UserStatsManager;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.tencent.stat.StatService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ILBUpdateUsageStatsViewCallback lets the GetUsageStatusCallback built in
 * getUserStatsInfo call back into updateView once a request finishes.
 */
public class UsageStatusActivity extends Activity implements ILBUpdateUsageStatsViewCallback {
    /**
     * Assigned inside showGraphView rather than onCreate, so it stays null until the first draw.
     */
    GraphView mGraphView;
    Logger mLogger;
    /**
     * A new receiver is built on every onStart, and onStop unregisters the one from the matching
     * onStart.
     */
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_usage_status);

        ILBActivityManager.getInstance().addActivity(this);

        mLogger = Logger.getLogger(UsageStatusActivity.class);

        ImageButton backBtn = findViewById(R.id.ib_back);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UsageStatusActivity.this, ControlPanelActivity.class);
                // If ControlPanelActivity is already in the task, the activities above it,
                // including this one, are finished instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        TextView textView = findViewById(R.id.date);
        Calendar cal = Calendar.getInstance();//使用日历类
        // Calendar.MONTH counts from zero, so March reads 2 and is shown as 3.
        textView.setText(cal.get(Calendar.YEAR) + getResources().getString(R.string.txtYear) + (cal.get(Calendar.MONTH)+1) + getResources().getString(R.string.txtMonth));

        final ImageView lineBelow = findViewById(R.id.line2);

        // draw the graph once the layout is done
        lineBelow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = lineBelow.getViewTreeObserver();
                try {
                    showGraphView();
                } catch (ParseException e) {
                    mLogger.error("show GraphView occur ParseException", e);
                }
                // Removing the listener after the first callback means later relayouts do not
                // redraw the chart. The listener is removed even when showGraphView threw and the
                // error was only logged.
                obs.removeOnGlobalLayoutListener(this);               //移除视图树监听器
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this logout action closes this screen, but only between onStart and
        // onStop.
        intentFilter.addAction(getResources().getString(R.string.ActionLogout));
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsageStatusActivity.this.finish();
            }
        };

        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume(this);

        // The privacy check runs only when the status file exists and the in-memory privacy flag
        // is set.
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this)) && ILBParamStatus.getInstance().getFlagPrivacyCode())
        {
            try
            {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
                // isNull is also true for absent keys, so a file missing either key skips the
                // prompt instead of failing. A non-boolean check value makes getBoolean throw,
                // which is handled by the catch below.
                if (!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode)) &&
                        !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode)) &&
                        jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode)))
                {
                    Intent intent = new Intent(UsageStatusActivity.this, PrivacyCodeActivity.class);
                    // NO_HISTORY keeps the privacy-code screen off the back stack once the user
                    // leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The class name is a string literal, so renaming or moving this class means
                    // changing this value as well.
                    intent.putExtra(getResources().getString(R.string.ExtraBackActivityName), "com.zenrilix.ileberryapk.activities.UsageStatusActivity");
                    startActivity(intent);
                }
            }
            catch (JSONException e)
            {
                // A malformed status file is only logged: no prompt is shown, and fresh() still
                // runs.
                mLogger.error("UsageStatusActivity onResume occur JSONException", e);
            }
        }
        // The stats fetch starts only if the manager reports it needs an update.
        fresh();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Builds two parallel arrays from UserStatsManager, so bar i and line point i share the same
     * date, then fully reconfigures the chart. ParseException comes from parsing the date strings
     * returned by ILBUtils.
     */
    private void showGraphView() throws ParseException {
        mLogger.info("start to show GraphView");
        mGraphView = findViewById(R.id.graphView);
        // flagError stays true unless some entry has nonzero user or average minutes, so 30
        // all-zero entries still raise the no-data toast.
        boolean flagError = true;
        List<Pair<Date, ILBUserStatsInfo>> rawDataList = UserStatsManager.getInstance().getSortedData();
        DataPoint[] userDataPoints = new DataPoint[rawDataList.size()];
        DataPoint[] avgDataPoints = new DataPoint[rawDataList.size()];
        int i = 0;

        // With no stats, 91 zero points fill the graph in ascending date order: k=0 (today) is the
        // last point and k=90 (ninety days earlier) the first. This matches the 90-day window that
        // forceFresh requests.
        if (rawDataList.size() == 0)
        {
            userDataPoints = new DataPoint[91];
            avgDataPoints = new DataPoint[91];
            for (int k=0; k<=90; ++k)
            {
                String startDate = ILBUtils.getNDaysDateBefore(k);
                // Parsing a date-only string gives local midnight, so each placeholder point sits
                // at the start of its day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date start = dateFormat.parse(startDate);

                userDataPoints[90 - k] = new DataPoint(start.getTime(), 0);
                avgDataPoints[90 - k] = new DataPoint(start.getTime(), 0);
            }

            Toast.makeText(this, getResources().getString(R.string.toast_no_user_sta), Toast.LENGTH_LONG).show();
        }
        else
        {
            for (Pair<Date, ILBUserStatsInfo> entry : rawDataList)
            {
                if (entry.second.getUserUsageInMin() != 0 || entry.second.getAvgUsageInMin() != 0)
                    flagError = false;

                // X values are epoch milliseconds, and points are stored in the order
                // getSortedData returns them.
                userDataPoints[i] = new DataPoint(entry.first.getTime(), entry.second.getUserUsageInMin());
                avgDataPoints[i] = new DataPoint(entry.first.getTime(), entry.second.getAvgUsageInMin());
                ++i;
            }

            if (flagError)
            {
                Toast.makeText(this, getResources().getString(R.string.toast_no_user_sta), Toast.LENGTH_LONG).show();
            }
        }

        // Clearing first stops a redraw from updateView from stacking duplicate series on the
        // chart.
        mGraphView.removeAllSeries();

        BarGraphSeries<DataPoint> barGraphSeries = new BarGraphSeries<DataPoint>(userDataPoints);
        barGraphSeries.setDrawValuesOnTop(true);
        barGraphSeries.setValuesOnTopColor(Color.rgb(243, 226, 218));
        barGraphSeries.setTitle(getResources().getString(R.string.title_bar_graph));
        barGraphSeries.setColor(Color.rgb(233,120,72));
        barGraphSeries.setSpacing(10);

        mGraphView.addSeries(barGraphSeries);

        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<DataPoint>(avgDataPoints);
        lineGraphSeries.setThickness(10);
        lineGraphSeries.setTitle(getResources().getString(R.string.title_line_graph));
        lineGraphSeries.setDrawDataPoints(true);
        mGraphView.addSeries(lineGraphSeries);

        // X labels become month/day from the millisecond value, e.g. a point on 5 March shows
        // "3/5". Y labels fall back to the default formatting, but they are hidden further down.
        mGraphView.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(this) {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                String s;
                if (isValueX) {
                    Calendar cal = Calendar.getInstance();//使用日历类
                    cal.setTimeInMillis((long)value);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    s = month + "/" + day;
                } else {
                    s = super.formatLabel(value, isValueX);
                }
                return s;
            }
        });
        // Seven horizontal labels match the seven dates in the initial viewport.
        mGraphView.getGridLabelRenderer().setNumHorizontalLabels(7);
        mGraphView.getGridLabelRenderer().setVerticalAxisTitle(getResources().getString(R.string.graphview_minute));
        mGraphView.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.graphview_date));
        mGraphView.getGridLabelRenderer().setHorizontalAxisTitleColor(Color.rgb(233,120,72));
        mGraphView.getGridLabelRenderer().setVerticalAxisTitleColor(Color.rgb(233,120,72));

        mGraphView.getGridLabelRenderer().setVerticalLabelsVisible(false);
        mGraphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.VERTICAL);

        // With manual bounds, the view opens on midnight six days ago through midnight today:
        // seven dates, with today's point on the right edge. Older points stay reachable because
        // the viewport is scalable.
        mGraphView.getViewport().setXAxisBoundsManual(true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(sdf.parse(ILBUtils.getNDaysDateBefore(6)));
        mGraphView.getViewport().setMinX(cal.getTimeInMillis());
        cal.setTime(sdf.parse(ILBUtils.getNDaysDateAfter(0)));
        mGraphView.getViewport().setMaxX(cal.getTimeInMillis());
        mGraphView.getViewport().setScalable(true);

        mGraphView.getLegendRenderer().setVisible(true);
        mGraphView.getLegendRenderer().setTextColor(Color.rgb(233, 120, 72));
        mGraphView.getLegendRenderer().setBackgroundColor(Color.rgb(106, 41, 88));
        mGraphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
    }

    private void forceFresh()
    {
        // Both dates are strings in the same yyyy-MM-dd form that showGraphView parses, ending at
        // today.
        String startDate = ILBUtils.getNDaysDateBefore(ILBConst.ILB_USAGE_DATA_N_DAY);
        String endDate = ILBUtils.getNDaysDateAfter(0);
        mLogger.info("get user statsInfo between[" + startDate + "," + endDate + "]");
        getUserStatsInfo(startDate, endDate, "PA");
    }

    private void fresh()
    {
        // Skips the network round trip when the manager's cached data is still current.
        if (UserStatsManager.getInstance().needUpdate())
        {
            forceFresh();
        }
    }

    /**
     * The (View) signature is the form Android requires for click handlers named in layout XML.
     * Unlike the private fresh(), it always refetches and ignores needUpdate.
     */
    public void fresh(View v)
    {
        forceFresh();
    }

    /**
     * Builds a nested map from the form name to its fields (uid, start date, end date, type) and
     * sends it asynchronously. Results return through GetUsageStatusCallback to updateView rather
     * than to this method.
     */
    private void getUserStatsInfo(String startDate, String endDate, String type)
    {
        Map<String, Map<String, String>> usageStatsMap = new HashMap<String,Map<String,String>>();
        Map<String,String> data = new HashMap<String,String>();

        try
        {
            // A missing uid key makes get throw JSONException. That is only logged, and the
            // request is still sent without a uid.
            JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
            data.put(ILBContextUtil.getInstance().getString(R.string.FormEntryUID), jsonObj.get(ILBContextUtil.getInstance().getString(R.string.FormEntryUID)).toString());
        }
        catch (JSONException e)
        {
            mLogger.error("getUserStatsInfo parse uid occur JSONException", e);
        }

        data.put(getResources().getString(R.string.FormEntryStartDate), startDate);
        data.put(getResources().getString(R.string.FormEntryEndDate), endDate);
        data.put(getResources().getString(R.string.FormEntryType), type);
        usageStatsMap.put(getResources().getString(R.string.FormNameUsageStatsForm), data);

        ILBHttpParam httpParam = new ILBHttpParam(this, getResources().getString(R.string.URLGetUserStats), true, usageStatsMap);
        ILBAsyncTask task = new ILBAsyncTask(this);
        GetUsageStatusCallback cb = new GetUsageStatusCallback();
        // Binding this activity is what lets a finished request trigger updateView.
        cb.setUpdateViewCallback(this);
        task.setCallbackListener(cb);
        // execute returns at once, so the chart is not redrawn here.
        task.execute(httpParam);
    }

    @Override
    public void updateView()
    {
        try {
            showGraphView();
        }
        catch (ParseException e)
        {
            mLogger.error("update graph view occur ParseException ", e);
        }
    }
}
