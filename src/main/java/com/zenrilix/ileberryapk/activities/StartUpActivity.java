/*
 * Splash screen that prepares logging and statistics, waits about 5 seconds on a background
 * thread, then opens the next screen. The choice comes from the JSON status file. Logged in with
 * the privacy check on leads to PrivacyCodeActivity, and logged in without it leads to
 * ControlPanelActivity. A missing file, no login, or a parse error leads to LoginActivity. The
 * splash then finishes itself.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.log.ILBLoggerUtil;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class StartUpActivity extends BasicActivity {
	private Logger mLogger = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded so that returning to the splash does not initialize logging a second time.
		if(!ILBLoggerUtil.isInitialized()){
			ILBLoggerUtil.init();
		}
		
		setContentView(R.layout.activity_startup);
		StatConfig.setMaxBatchReportCount(5);
		StatConfig.setDebugEnable(true);
		mLogger = Logger.getLogger(StartUpActivity.class);
		String appkey = "YOUR_MTA_APP_KEY";
		// A failed start is only logged; the startup continues either way.
		try {
			StatService.startStatService(this, appkey,
					"2.0.3");
		} catch (MtaSDkException e) {
			// MTA初始化失败
			mLogger.error("MTA start failed.");
		}
		ILBActivityManager.getInstance().addActivity(this);
		// Only on first creation; after recreation the fragment manager has already restored the
		// fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

		AsyncTask<Void, Void, Integer> startUpTask = new AsyncTask<Void, Void, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					long start = System.currentTimeMillis();
					// Measured right after start, so elapsed is about 0 and the sleep is close to
					// the full 5000 ms.
					long elapsed = System.currentTimeMillis() - start;
					if (elapsed < 5000) { 
						// 创建一个时长5秒的启动画面
						Thread.sleep(5000 - elapsed);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The result is not used by onPostExecute.
				return null;
			}
			protected void onPostExecute(Integer result){
				// A splash destroyed meanwhile (rotated, say) leaves the next screen to its new instance.
				if (StartUpActivity.this.isDestroyed()) {
					return;
				}
				if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(
						StartUpActivity.this))) {

					String content = ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(
							StartUpActivity.this));
					try {
						JSONObject jsonObj = new JSONObject(content);

						// getBoolean throws JSONException when the login entry is missing or not a
						// boolean, which leads to LoginActivity through the catch below.
						if (jsonObj.getBoolean(StartUpActivity.this.getResources()
								.getString(R.string.JSONEntryLoginStatus))) {

							// A missing or false privacy flag skips the code prompt.
							if(jsonObj.isNull(StartUpActivity.this.getResources()
									.getString(R.string.JSONEntryCheckPrivacyCode)) ||
									!jsonObj.getBoolean(StartUpActivity.this.getResources()
											.getString(R.string.JSONEntryCheckPrivacyCode))){
								Intent intent = new Intent(StartUpActivity.this,
										ControlPanelActivity.class);
								StartUpActivity.this.startActivity(intent);
							} else {
								Intent intent = new Intent(StartUpActivity.this,
										PrivacyCodeActivity.class);
								StartUpActivity.this.startActivity(intent);
							}

						} else {
							Intent intent = new Intent(StartUpActivity.this,
									LoginActivity.class);
							StartUpActivity.this.startActivity(intent);
						}
					} catch (JSONException e) {
						Intent intent = new Intent(StartUpActivity.this,
								LoginActivity.class);
						StartUpActivity.this.startActivity(intent);
					}

				} else {
					Intent intent = new Intent(StartUpActivity.this,
							LoginActivity.class);
					StartUpActivity.this.startActivity(intent);
				}
				// Removes the splash so that Back from the next screen does not return to it.
				StartUpActivity.this.finish();
			}

		};
		startUpTask.execute();
	}

	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_startup,
					container, false);
			return rootView;
		}
	}

}
