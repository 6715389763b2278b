/*
 * Lists the modes the server offers for selection. onCreate shows a progress dialog and sends a
 * ModeSelect form through ILBAsyncTask, with this activity as the listener; callback then turns
 * the response into ModeDetailItem rows for the list view. A row is marked as already held when
 * its id appears in the user's local mode DB. updateProgress drives the dialog and dismisses it at
 * 100.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ModeDetailItem;
import com.zenrilix.ileberryapk.controller.ModeDetailsAdapter;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeDetailsListActivity extends Activity implements ILBAsyncCallbackListener {
	private ModeDetailsAdapter mAdapter;
	/**
	 * Appended to in callback and then handed to a new adapter.
	 */
	private ArrayList<ModeDetailItem> mModeList = new ArrayList<ModeDetailItem>();
	private ProgressDialog mProgressDialog;
	private Logger mLogger; 

	/**
	 * Builds {ModeSelect: {uid, exclude "", num "50", timestamp in ms}}. The uid comes from the
	 * status file and stays "" when the file is missing or unreadable.
	 */
	private Map<String, Map<String, String>> buildModeSelectForm () {
		String uid = "";
		if (ILBFileUtils.fileExists(ILBFileUtils
				.getStatusFilePath(this))) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils
								.getStatusFilePath(this)));
				uid = (String) jsonObj.get(getResources().getString(
						R.string.JSONEntryUID));
			} catch (JSONException e) {
				mLogger.error("ModeDetailListActivity buildModeSelectForm occur JSONException", e);
			}
		}
		
		Map<String, Map<String, String>> modeSelectForm = new HashMap<String, Map<String, String>>();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put(getResources().getString(R.string.FormEntryUID), uid);
		data.put(getResources().getString(R.string.FormEntryExclude), "");
		data.put(getResources().getString(R.string.FormEntryNum), Integer.toString(50));
		data.put(getResources().getString(R.string.FormEntryTimestamp), "" + System.currentTimeMillis());
		
		modeSelectForm.put(getResources().getString(R.string.FormNameModeSelect), data);
		
		return modeSelectForm;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned first because buildModeSelectForm logs through it; requestWindowFeature must
		// also come before setContentView.
		mLogger = Logger.getLogger(ModeDetailsListActivity.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_details_list);
		
		// 添加Activity到堆栈 
		ILBActivityManager.getInstance().addActivity(this);
		
		ImageButton ibBack = findViewById(R.id.mode_details_list_ib_back);
		ShowButtonTouched.setButtonFocusChanged(ibBack);
		// Cancelable, and closes on an outside touch, so the user can dismiss it before progress
		// reaches 100.
		mProgressDialog =  new ProgressDialog(this);
		//设置进度条风格，风格为长形，有刻度的
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//设置进度最大值
		mProgressDialog.setMax(100);
		//设置 ProgressDialog 的提示信息
		mProgressDialog.setMessage(getResources().getString(R.string.title_progress_dialog_downloading2));
		//设置 ProgressDialog 标题
		mProgressDialog.setTitle(getResources().getString(R.string.title_progress_dialog_downloading));
		//设置是否可以按下返回键取消
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		
		//让ProgressDialog显示
		mProgressDialog.show();
		
		// 发送模式选择请求并接收返回字符串
		Map<String, Map<String, String>> modeSelectForm = buildModeSelectForm();
		ILBHttpParam httpParam = new ILBHttpParam(this,
				getResources().getString(
						R.string.URLModeSelect), true,
				modeSelectForm);
		// The activity is the callback listener, so the response arrives in callback and progress
		// in updateProgress.
		ILBAsyncTask task = new ILBAsyncTask(this);
		task.setCallbackListener(this);
		task.execute(httpParam);
	}

	public void callback(String httpResult) {
		if (httpResult != null) {
			// Ids from the local mode DB, kept as strings. If parsing fails partway, the ids read
			// so far are kept and the rest count as not held.
			ArrayList<String> alreadyHad = new ArrayList<String>(); 
			try {
				JSONObject modeJsonObj = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils
								.getUserDir(ILBUtils.getUID())
								+ File.separator
								+ ILBConfig.instance().getModeDB()));
				JSONArray modeList = modeJsonObj.getJSONArray(getResources().getString(R.string.JSONEntryModeList));
				for(int i = 0; i < modeList.length(); i ++) {
					JSONObject modeItem = modeList.getJSONObject(i);
					alreadyHad.add(modeItem.getString(getResources().getString(R.string.JSONEntryModeID)));
				}
				
			} catch(JSONException e) {
				mLogger.error("read from mode.db occur JSONException", e);
			}
			
			try {
				int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);

				// 如果statusCode返回200, 说明返回了正确的数据
				if (statusCode == HttpStatus.SC_OK) {
					String jsonValue = ILBNetworkUtils
							.getResponseData(httpResult);
					
					JSONObject valueParser;
					valueParser = new JSONObject(jsonValue);
					System.out.println(valueParser.toString());
					
					// 添加modelist
					JSONArray modeList = valueParser.getJSONArray(getResources().getString(R.string.JSONEntryModeList));
					for(int i = 0; i < modeList.length(); i ++) {
						JSONObject modeItem = modeList.getJSONObject(i);
						// The server id is turned into a string for the lookup, so an id of 7
						// matches a stored "7".
						mModeList.add(new ModeDetailItem(modeItem.getInt(getResources().getString(R.string.JSONEntryModeID)),
							modeItem.getString(getResources().getString(R.string.JSONEntryModeName)),
							modeItem.getString(getResources().getString(R.string.JSONEntryModePic)),
							modeItem.getInt(getResources().getString(R.string.JSONEntryModePrice)),
							modeItem.getString(getResources().getString(R.string.JSONEntryModePublicTimestamp)),
							modeItem.getString(getResources().getString(R.string.JSONEntryModeDesc)),
							alreadyHad.contains(Integer.toString(modeItem.getInt(getResources().getString(R.string.JSONEntryModeID))))));
					}
					
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"\u5a0c\u2103\u6e41\u6d60\u5db4erver\u7ed4\ue21d\u5e4f\u9359\u6827\u57cc\u93c1\u7248\u5d41 " + statusCode, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} catch (JSONException e) {
				mLogger.error("LoginActivity callback occur JSONException ", e);
			} catch (UnsupportedEncodingException e) {
				mLogger.error("LoginActivity callback occur UnsupportedEncodingException", e);
			}
			// The adapter is set even after a non-200 status or a parse error, so the list shows
			// only the items added before the failure, possibly none.
			ListView listView = findViewById(R.id.modeDetailsList);
			mAdapter = new ModeDetailsAdapter(this, mModeList);
			listView.setAdapter(mAdapter);
		} else {
			// A null result means no response arrived; the same message is shown without a status
			// code.
			Toast toast = Toast.makeText(getApplicationContext(),
					"\u5a0c\u2103\u6e41\u6d60\u5db4erver\u7ed4\ue21d\u5e4f\u9359\u6827\u57cc\u93c1\u7248\u5d41", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public void updateProgress(Integer progress) {
		mProgressDialog.setProgress(progress);
		// The dialog is dismissed at 100 or above; lower values only move the bar.
		if (progress >= 100) {
			mProgressDialog.dismiss();
		}
	}
	
	// 返回
	public void back(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ModeSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP returns to an existing ModeSelectionActivity, and the request code 0
		// identifies this call.
		startActivityForResult(intent,0);
	}
}
