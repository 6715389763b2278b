/*
 * Shows an options screen whose fragment holds the about, privacy-code and back buttons, while the
 * activity defines the aboutiLeberry, privacyCode and back handlers. While started, it closes
 * itself when the logout broadcast arrives. On each resume, it opens the privacy-code screen when
 * the status file asks for the check.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.tencent.stat.StatService;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionActivity extends Activity {

	BroadcastReceiver mReceiver;
	private Logger mLogger = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);
		ILBActivityManager.getInstance().addActivity(this);
		// The fragment is added only on a first create, because after recreation the fragment
		// manager restores the existing one and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		mLogger = Logger.getLogger(ControlPanelActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Same privacy check as on other screens: it needs the status file, the privacy flag, both
		// entries present and the check entry true, and it passes this activity's name as the
		// return target.
		if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))
				&& ILBParamStatus.getInstance().getFlagPrivacyCode()) {
			try {
				JSONObject jsonObject = new JSONObject(
						ILBFileUtils.readFromFile(
								ILBFileUtils.getStatusFilePath(this)));
				if (!jsonObject
						.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode))
						&& !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))) {
					if (jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
						Intent intent = new Intent(this,
								PrivacyCodeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.putExtra(getResources().getString(R.string.ExtraBackActivityName),
								"com.zenrilix.ileberryapk.activities.OptionActivity");
						this.startActivity(intent);
					}
				}
			} catch (JSONException e) {
				mLogger.error("OptionActivity onResume occur JSONException", e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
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
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Matches the registration in onStart, since a new receiver is created on each start.
		unregisterReceiver(mReceiver);
	}

	public void aboutiLeberry(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	public void privacyCode(View v) {
		Intent intent = new Intent(this, SetPrivacyCodeActivity.class);
		// The setting-privacy-code extra is passed as true, and NO_HISTORY keeps the opened screen
		// off the back stack.
		intent.putExtra(getResources().getString(R.string.ExtraSettingPrivacyCode), true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void back(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MeActivity by clearing the activities
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityForResult(intent, 0);
	}

	/**
	 * Inflates the option layout and gives the two images and the back button touch feedback
	 * through ShowButtonTouched; it sets no click listeners itself.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * The framework needs a public no-argument constructor to recreate the fragment after the
		 * activity is recreated.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_option, container,
					false);
			ImageView ivAboutZenrilix = rootView.findViewById(R.id.fragment_option_about_zenrilix);
			ImageView ivPrivacyCode = rootView.findViewById(R.id.fragment_option_privacy_code);
			ImageButton back = rootView.findViewById(R.id.option_ib_back);

			ShowButtonTouched.setButtonFocusChanged(ivAboutZenrilix);
			ShowButtonTouched.setButtonFocusChanged(ivPrivacyCode);
			ShowButtonTouched.setButtonFocusChanged(back);

			return rootView;
		}
	}

}
