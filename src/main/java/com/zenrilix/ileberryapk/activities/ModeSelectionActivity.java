/*
 * Lists play modes from the shared ModeManager in a swipe-to-delete list whose last row is a
 * "More" entry, and asks a server for mode data when the manager is empty or that row is tapped.
 * onStart reloads the manager and calls prepareData, which either renders the list at once or
 * shows a progress dialog and requests an initial batch. The asynchronous reply arrives in
 * callback, which saves each mode picture as a PNG, adds ModeItems and rebuilds the adapter.
 * Tapping a mode selects it, updates the current index and the play_mode tracking, and sends its
 * command over BLE while connected and playing; gotResponseRetCode then shows a status toast.
 * Swiping a mode away removes it from the adapter and from the on-disk mode DB.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ILBBleServiceClient;
import com.zenrilix.ileberryapk.controller.ILBBleServiceClientCallback;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ModeAdapter;
import com.zenrilix.ileberryapk.controller.ModeItem;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.SlideCutListView;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.views.CircularProgress;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeSelectionActivity extends Activity implements SlideCutListView.RemoveListener,
		ILBAsyncCallbackListener, ILBBleServiceClientCallback {

	private SlideCutListView mSlideCutListView;
	private ModeAdapter mAdapter;
	private CircularProgress circularProgress;
	private ModeManager mModeManager;
	/**
	 * Created once in onCreate; prepareData configures and shows it, and updateProgress dismisses
	 * it once progress reaches 100.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created anew in each onStart and unregistered in onStop, so it is registered only while the
	 * activity is started.
	 */
	BroadcastReceiver mReceiver;
	private Logger mLogger;
	private ILBBleServiceClient mBleServiceClient;

	/**
	 * Appends the "More" row after the modes already in the manager, then makes sure one mode is
	 * selected. The loop skips that last row; if no earlier row is selected, row 0 becomes
	 * selected. For example, with three modes plus More and none selected, index 0 is selected.
	 * Only callback's initial-load path calls this.
	 */
	private void initView() {
		mModeManager.addMode(new ModeItem(getResources().getString(R.string.ListEntryMoreMode), false));

		boolean selected = false;
		// The last indexed item is always "More" mode. So we should try only (mModeManager.getModes().size() - 1) times.
		for (int i = 0; i < mModeManager.getModes().size() - 1; i++) {
			if (mModeManager.getModeItemAt(i).isSelected()) {
				selected = true;
				break;
			}
		}

		// When the server returned no modes, the list holds only "More", so index 0 here is that
		// row.
		if (!selected) {
			mModeManager.getModeItemAt(0).setSelected(true);
		}

		freshView();
	}

	/**
	 * Builds a new adapter over the manager's mode list and reinstalls the click handler; called
	 * whenever the list's contents change as a whole.
	 */
	private void freshView() {
		mAdapter = new ModeAdapter(this, mModeManager.getModes());
		mSlideCutListView.setAdapter(mAdapter);

		mSlideCutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				// if user click the last item which is "More" in list view.
				if (i == (adapterView.getAdapter().getCount() - 1)) {
					mLogger.info("click get more mode button");
					// false asks for a further batch that excludes the IDs already stored in the
					// mode DB.
					getModeInfoFromServer(false);
				} else {
					// uncheck the previous chosed item
					for (int j = 0; j < adapterView.getAdapter().getCount(); j++) {
						((ModeItem) adapterView.getItemAtPosition(j))
								.setSelected(false);
					}

					// check current item
					((ModeItem) adapterView.getItemAtPosition(i))
							.setSelected(true);

					// notify the ModeManager to change current mode index
					ModeManager.getInstance().setCurrentModeIdx(i);

					// property entry to record which mode is user using.
					if (ILBParamStatus.getInstance().getProMid() != i) {
						// Ends the open play_mode event with the old properties, switches mid to
						// the new index, then begins a new event, so each event covers one
						// selected mode.
						StatService.trackCustomEndKVEvent(ILBContextUtil.getInstance(), "play_mode",
								ILBParamStatus.getInstance().getProPlayInfo());

						ILBParamStatus.getInstance().setProMid(i);
						ILBParamStatus.getInstance().getProPlayInfo().setProperty("mid",
								Integer.toString(ILBParamStatus.getInstance().getProMid()));

						StatService.trackCustomBeginKVEvent(ILBContextUtil.getInstance(), "play_mode",
								ILBParamStatus.getInstance().getProPlayInfo());
					}

					// notify the mode manager to reset the chosen mode.
					ModeManager.getInstance().resetMode(i);

					ModeItem modeItem = ModeManager.getInstance().getModeItemAt(i);
					// user chose an exiting mode
					ILBBleService.State state = mBleServiceClient.getState();
					// The command is sent only when the link is connected and playback is on;
					// otherwise the new selection is just recorded locally. Setting this activity
					// as the callback makes the client's callbacks, gotResponseRetCode among them,
					// reach this screen.
					if (state == ILBBleService.State.CONNECTED && ILBClickInfoManager.getInstance().isPlaying()) {
						mBleServiceClient.setCallback(ModeSelectionActivity.this);
						try {
							mBleServiceClient.sendBleReq(modeItem.getCommand());
						} catch (RemoteException e) {
							mLogger.error("Lost connection to service", e);
						}
					}

					mLogger.info("xxxxx ModeSelectionActivity change current ModeIndex=" + ModeManager.getInstance().getCurrentModeIdx());
				}

				((ModeAdapter) adapterView.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	/**
	 * Renders at once when the manager already holds modes. Otherwise it starts an initial fetch
	 * unless getDataOnFlight reports one already running, so a repeated onStart during a download
	 * does not send a second request.
	 */
	private void prepareData() {
		boolean shouldGetFromServer = false;
		if (!mModeManager.getModes().isEmpty()) {
			shouldGetFromServer = false;
			freshView();
		} else {
			mLogger.info("no mode info in ModeManager so get them from server");
			shouldGetFromServer = true;
		}

		// if already have mode info in ModeManager then no need getting again
		// otherwise should check whether been sending a getting mode info http request. If have been doing that then no need getting again
		mLogger.info("getFromServer=" + shouldGetFromServer
				+ " dataOnFlight="
				+ mModeManager.getDataOnFlight());
		if (shouldGetFromServer	&& !mModeManager.getDataOnFlight()) {
			// show progress dialog
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.setMessage(getResources().getString(R.string.title_progress_dialog_downloading2));
			mProgressDialog.setTitle(getResources().getString(R.string.title_progress_dialog_downloading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.show();

			// loading from server
			getModeInfoFromServer(true);
		}
	}

	/**
	 * Builds one named form with the user ID read from the status file. For init it adds the
	 * initial count and an empty exclude list; otherwise it adds the regular count, the IDs
	 * already in the mode DB and the current time in milliseconds. If the status file is missing
	 * or its JSON fails to parse, uid stays empty.
	 */
	private Map<String, Map<String, String>> buildModeSelectForm(boolean init) {
		// prepare data for the mode select request.
		String uid = "";
		if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))) {
			try {
				JSONObject jsonObj = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
				uid = (String) jsonObj.get(getResources().getString(R.string.JSONEntryUID));
			} catch (JSONException e) {
				mLogger.error("buildModeSelectForm occur JSONException", e);
			}
		}

		Map<String, Map<String, String>> form = new HashMap<String, Map<String, String>>();
		HashMap<String, String> data = new HashMap<String, String>();
		// buildin the uid with req
		data.put(getResources().getString(R.string.FormEntryUID), uid);

		if (init) { // get mode info for init
			// totally get 6 modes once.
			data.put( getResources().getString(R.string.FormEntryNum), Integer.toString(ILBConst.ILB_SELECT_MODE_LIMIT_INIT));
			// not exclude any modes
			data.put(getResources().getString(R.string.FormEntryExclude), "");
		} else { // get mode info for get more mode
			String excludeIDs = "";
			try {
				JSONObject modeJsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(ILBUtils.getUID())
						+ File.separator + ILBConfig.instance().getModeDB()));
				JSONArray jsonArray = modeJsonObj
						.getJSONArray(getResources().getString(R.string.JSONEntryModeList));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject modeObj = jsonArray.getJSONObject(i);
					// Each ID is followed by a space, so IDs 3 and 7 produce "3 7 " with a
					// trailing space.
					excludeIDs += modeObj.getString(getResources().getString(R.string.JSONEntryModeID)) + " ";
				}
			} catch (JSONException e) {
				mLogger.error("buildModeSelectForm occur JSONException", e);
			}

			data.put(getResources().getString(R.string.FormEntryExclude), excludeIDs);

			data.put(getResources().getString(R.string.FormEntryNum),
					Integer.toString(ILBConst.ILB_SELECT_MODE_LIMIT));

			data.put(getResources().getString(R.string.FormEntryTimestamp),
					"" + System.currentTimeMillis());
		}
		form.put(getResources().getString(R.string.FormNameModeSelect), data);

		return form;
	}

	/**
	 * Sends the form on an ILBAsyncTask whose results come back through this activity's listener
	 * methods, callback and updateProgress.
	 */
	public void getModeInfoFromServer(boolean init) {
		Map<String, Map<String, String>> modeSelectForm = buildModeSelectForm(init);

		ILBHttpParam param = new ILBHttpParam(this, getResources().getString(R.string.URLModeSelect),
				true, modeSelectForm);
		ILBAsyncTask task = new ILBAsyncTask(this);
		task.setCallbackListener(this);
		// put param to AsyncTask to send httpget/httppost
		task.execute(param);
	}

	/**
	 * Rewrites the mode DB without the entry at position, copying the others in order, so removing
	 * position 1 from [a, b, c] writes [a, c]. It relies on list positions matching DB array
	 * indices. Only the mode-list key is written back, so other top-level keys in the file are not
	 * kept.
	 */
	private void delModeItemFromDB(int position) {
		try {
			JSONObject jsonObject = new JSONObject(
					ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(ILBUtils.getUID())
					+ File.separator + ILBConfig.instance().getModeDB()));
			JSONArray modeDBArray = jsonObject.getJSONArray(getResources().getString(R.string.JSONEntryModeList));
			JSONArray modeDBArrayNew = new JSONArray();
			for (int i = 0; i < modeDBArray.length(); i++) {
				if (i != position)
					modeDBArrayNew.put(modeDBArray.get(i));
			}
			JSONObject resultObj = new JSONObject();
			resultObj.put(getResources().getString(R.string.JSONEntryModeList), modeDBArrayNew);

			ILBFileUtils.writeToFile( ILBFileUtils.getUserDir(ILBUtils.getUID())
									+ File.separator + ILBConfig.instance().getModeDB(),
					resultObj.toString());
		} catch (JSONException e) {
			mLogger.error("delModeItemFromDB occur JSONException", e);
		} catch (IOException e) {
			mLogger.error("delModeItemFromDB occur IOException", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, which is why it runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_selection);

		circularProgress = findViewById(R.id.pb_wait_mode);

		ILBActivityManager.getInstance().addActivity(this);

		ImageButton back = findViewById(R.id.activity_mode_selection_ib_back);
		ShowButtonTouched.setButtonFocusChanged(back);

		mProgressDialog = new ProgressDialog(this);
		mLogger = Logger.getLogger(ModeSelectionActivity.class);
		mModeManager = ModeManager.getInstance();

		mSlideCutListView = findViewById(R.id.slideCutListView);
		// Swipe removals are reported back to removeItem.
		mSlideCutListView.setRemoveListener(this);

		mBleServiceClient = ILBBleServiceClient.getInstance();
		mLogger.info("xxxxxxx ModeSelectionActivity got BleServiceClient state="
						+ mBleServiceClient.getState());
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getResources().getString(R.string.ActionLogout));
		// Any broadcast with the logout action closes this screen.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(mReceiver, intentFilter);

		// A size of one or less means there is at most the More row, so the spinner shows until
		// callback's initial-load path hides it.
		mModeManager.loadData();
		if (mModeManager.getModes().size() <= 1) {
			circularProgress.setVisibility(View.VISIBLE);
		}
		prepareData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

		// Opens the privacy-code screen when the status file exists, the privacy flag is set, both
		// privacy entries are present and the check entry is true. The extra names this activity
		// as the return target, and NO_HISTORY keeps that screen off the back stack.
		if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))
				&& ILBParamStatus.getInstance().getFlagPrivacyCode()) {
			try {
				JSONObject jsonObject = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
				if (!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode))
						&& !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))) {
					if (jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
						Intent intent = new Intent(this, PrivacyCodeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.putExtra(getResources().getString(R.string.ExtraBackActivityName),
								"com.zenrilix.ileberryapk.activities.ModeSelectionActivity");
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				mLogger.error("onResume occur JSONException", e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// The manager is dumped each time the screen pauses, after selection changes made here.
		mModeManager.dump();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Matches the registration in onStart; each start registers a new receiver.
		unregisterReceiver(mReceiver);
	}

	/**
	 * The adapter and the mode DB are both updated at the same position, so the index must match
	 * in both. For example, with four rows, positions 0 to 2 are removed and position 3 (More) is
	 * ignored.
	 */
	@Override
	public void removeItem(SlideCutListView.RemoveDirection direction,
			int position) {
		// the last item is MORE not mode which can be deleted.
		if (position < mModeManager.getModes().size() - 1) {
			mAdapter.remove(mAdapter.getItem(position));
			delModeItemFromDB(position);
			mModeManager.dump();
		}
	}

	@Override
	public void callback(String result) {
		if (result == null) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"\u5a0c\u2103\u6e41\u6d60\u5db4erver\u7ed4\ue21d\u5e4f\u9359\u6827\u57cc\u93c1\u7248\u5d41",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			try {
				int statusCodeInt = ILBNetworkUtils.getResponseStatusCode(result);
				if (statusCodeInt < 303) {
					String resultValue = ILBNetworkUtils.getResponseData(result);
					JSONObject valueParser = new JSONObject(resultValue);
					JSONArray response = valueParser.getJSONArray(getResources().getString(R.string.JSONEntryModeList));

					if (mModeManager.getModes().isEmpty()) {
						for (int i = 0; i < response.length(); i++) {
							JSONObject modeObj = response.getJSONObject(i);

							// save png file
							String picFileName = ILBFileUtils.getUserDir(ILBUtils.getUID())
												+ File.separator
												+ ILBConfig.instance().getPicFileDir()
												+ File.separator
												+ ILBContextUtil.getInstance().getResources().getString(R.string.modeFileNamePrefix)
												+ modeObj.getInt(getResources().getString(R.string.JSONEntryModeID))
												+ ".png";
							mLogger.info("ModeManager has no mode, will save PNG file " + picFileName);
							// The picture is Base64-decoded with the DEFAULT flag and saved as
							// <prefix><id>.png in the user's picture dir. A mode ID always maps to
							// the same file.
							ILBFileUtils.savePNGFile(
									Base64.decode(modeObj.getString(getResources().getString(R.string.JSONEntryModePic))
															, Base64.DEFAULT), picFileName);

							ModeItem modeItem = new ModeItem(
									modeObj.getInt(getResources().getString(R.string.JSONEntryModeID)),
									modeObj.getString(getResources().getString(R.string.JSONEntryModeName)),
									modeObj.getString(getResources().getString(R.string.JSONEntryModeDesc)),
									modeObj.getInt(getResources().getString(R.string.JSONEntryModePrice)),
									modeObj.getString(getResources().getString(R.string.JSONEntryModePublicTimestamp)),
									picFileName,
									modeObj.getString(getResources().getString(R.string.JSONEntryModeCmd)),
									false, 0);

							mModeManager.addMode(modeItem);
						}
						initView();
						circularProgress.setVisibility(View.GONE);
					} else {
						// server return mode config info for "MORE" mode of already existed mode
						int lastIdx = mModeManager.getModes().size() - 1;
						boolean hasNew = false;

						List<Integer> existModeId = new ArrayList<Integer>();
						for (ModeItem mode : mModeManager.getModes()) {
							existModeId.add(mode.getID());
						}

						for (int i = 0; i < response.length(); i++) {
							JSONObject modeObj = response.getJSONObject(i);

							String picFileName = ILBFileUtils.getUserDir(ILBUtils.getUID())
												+ File.separator
												+ ILBConfig.instance().getPicFileDir()
												+ File.separator
												+ ILBContextUtil.getInstance().getResources().getString(R.string.modeFileNamePrefix)
												+ modeObj.getInt(getResources().getString(R.string.JSONEntryModeID))
												+ ".png";
							mLogger.info("ModeManager will save PNG file " + picFileName);
							// Pictures are saved for every returned mode, including modes whose
							// IDs already exist, so the file with that name is overwritten.
							ILBFileUtils.savePNGFile(
									Base64.decode(modeObj.getString(getResources().getString(R.string.JSONEntryModePic))
											, Base64.DEFAULT),
									picFileName);

							if (!existModeId.contains(modeObj.getInt(getResources().getString(R.string.JSONEntryModeID)))) {
								//found a new mode
								hasNew = true;

								// lastIdx is fixed before the loop, so each new mode is inserted
								// at More's original index. With [A, B, More] and new modes C then
								// D, the list becomes [A, B, D, C, More]: all ahead of More, but
								// in reverse response order.
								mModeManager.addMode(lastIdx,
										new ModeItem(
												modeObj.getInt(getResources().getString(R.string.JSONEntryModeID)),
												modeObj.getString(getResources().getString(R.string.JSONEntryModeName)),
												modeObj.getString(getResources().getString(R.string.JSONEntryModeDesc)),
												modeObj.getInt(getResources().getString(R.string.JSONEntryModePrice)),
												modeObj.getString(getResources().getString(R.string.JSONEntryModePublicTimestamp)),
												picFileName,
												modeObj.getString(getResources().getString(R.string.JSONEntryModeCmd)),
												false, 0));
							}
						}

						if (!hasNew) {
							// show no new mode prompt
							Toast.makeText(this, getResources().getString(R.string.toast_txt_no_new_mode), Toast.LENGTH_LONG).show();
						}

						freshView();
					}
				} else {
					// The toast joins the failure text, the numeric status code and the contact
					// text.
					Toast.makeText(this,
							getResources().getString(R.string.toast_txt_get_mode_info_fail)
							+ statusCodeInt
							+ getResources().getString(R.string.toast_txt_contact_admin),
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A parse error midway keeps the modes already added but skips initView or
				// freshView, so the list is not rebuilt and the spinner stays visible.
				mLogger.error("callback occur JSONException", e);
			} catch (FileNotFoundException fe) {
				mLogger.error("callback occur FileNotFoundException", fe);
			} catch (IOException e) {
				mLogger.error("callback occur IOException", e);
			}
		}
	}

	@Override
	public void updateProgress(Integer progress) {
		// Values go straight to the dialog, whose maximum prepareData sets to 100.
		mProgressDialog.setProgress(progress);
		if(progress >= 100){
			mProgressDialog.dismiss();
		}
	}

	public void back(View v) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing ControlPanelActivity
		// instead of stacking a new copy.
		intent.setClass(this, ControlPanelActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityForResult(intent, 0);
	}

	/**
	 * This and the next three BLE callbacks are required by the interface but do nothing here.
	 */
	@Override
	public void stateChanged(ILBBleService.State state) {

	}

	@Override
	public void gotBTStatus(boolean onOff) {

	}

	@Override
	public void foundDevices(Map<String, String> foundDevs) {

	}

	@Override
	public void gotBattery(int battery) {

	}

	@Override
	public void gotResponseRetCode(int retCode) {
		String statusText;
		// Code 78 selects the fail text, code 89 the ok text, and any other value the unknown
		// text; the toast puts the update-mode prefix before that text.
		switch (retCode) {
			case 78:
				statusText = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_fail);
				break;
			case 89:
				statusText = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_ok);
				break;
			default:
				statusText = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_unknown);
				break;
		}
		Toast.makeText(this, ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_ble_update_mode) + statusText, Toast.LENGTH_SHORT).show();
	}
}
