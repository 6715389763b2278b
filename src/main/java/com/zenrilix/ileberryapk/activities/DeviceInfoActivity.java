/*
 * Displays device information in a title-less window that hosts a fragment, whose back and unbind
 * buttons get touch feedback. While alive, it listens for the logout broadcast and finishes itself
 * when that arrives; the receiver is registered in onCreate and unregistered in onDestroy. Each
 * time it resumes, it reads the saved status file. If the privacy-code check is enabled both there
 * and in the app-wide status flag, it opens the privacy-code screen and names this activity as the
 * place to go back to.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends Activity {

    private Logger mLogger = null;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        mLogger = Logger.getLogger(DeviceInfoActivity.class);

        // 注册广播接收器, 用于用户 logout 接收对应广播并执行回退
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.ActionLogout));
        // Assigning mReceiver inside the call keeps the reference that onDestroy needs to
        // unregister it.
        registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceInfoActivity.this.finish();
            }
        }, intentFilter);

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当从 回退/resume 到该Activity, 检查 privacy 页面是否有必要开启
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))
                && ILBParamStatus.getInstance().getFlagPrivacyCode()) {
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
                if (!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode))
                        && !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))
                        && jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
                    // 重开新的 privacy code activity
                    Intent intent = new Intent(this, PrivacyCodeActivity.class);
                    // NO_HISTORY keeps the privacy screen out of the back stack, so leaving it
                    // returns here and onResume runs this check again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra(getResources().getString(R.string.ExtraBackActivityName),
                            "com.zenrilix.ileberryapk.activities.DeviceInfoActivity");
                    startActivity(intent);
                }
            } catch (JSONException e) {
                mLogger.error("onResume occur JSONException ", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void dematching(View view){

    }

    /**
     * CLEAR_TOP returns to an existing DeviceListActivity and finishes the activities above it,
     * this one included.
     */
    public void back(View v) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);
            //解绑设备按钮的touched监测
            ImageButton ibDematch = rootView.findViewById(R.id.dematch);
            ImageButton ibBack = rootView.findViewById(R.id.device_info_ib_back);
            ShowButtonTouched.setButtonFocusChanged(ibBack);
            ShowButtonTouched.setButtonFocusChanged(ibDematch);
            return rootView;
        }
    }
}
