/*
 * Screen that turns a 4-byte privacy code on or off; the flag and the code live in a JSON status
 * file. onCreate reads the flag into status (0 off, 1 on) and sets up the fields, switch image and
 * submit button to match. ibSwitch flips status, and submit checks the two entries; both then go
 * through recordPrivacyCode, which rewrites the file. onResume uses mFromCreate to ask for the
 * current code through PrivacyCodeActivity only when the screen is resumed later, not right after
 * creation.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.tencent.stat.StatService;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPrivacyCodeActivity extends Activity{
	private ImageButton ibSwitch;
	private EditText etPrivacyCode1;
	private EditText etPrivacyCode2;
	private ImageButton ibSubmit;
	private ImageButton ibBack;
	private Logger mLogger;
	/**
	 * 0 means the code is off, 1 means on; if the status file fails to parse in onCreate, it keeps
	 * its default 0.
	 */
	private int status;
	/**
	 * Set in onCreate and cleared in onPause and onStop, so only the first onResume after creation
	 * skips the prompt.
	 */
	boolean mFromCreate = false;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_set_privacy_code); 
		mFromCreate = true;
		mLogger = Logger.getLogger(SetPrivacyCodeActivity.class);

		ILBActivityManager.getInstance().addActivity(this);
		ibSwitch = findViewById(R.id.setPrivacyCodeActivitySwitch);
		etPrivacyCode1 = findViewById(R.id.setPrivacyCodeActivityEt1);
		etPrivacyCode2 = findViewById(R.id.setPrivacyCodeActivityEt2);
		ibSubmit = findViewById(R.id.setPrivacyCodeActivitySubmit);
		ibBack = findViewById(R.id.set_privacy_code_ib_back);

		ShowButtonTouched.setButtonFocusChanged(ibSwitch);
		ShowButtonTouched.setButtonFocusChanged(ibSubmit);
		ShowButtonTouched.setButtonFocusChanged(ibBack);

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
			// A missing or false check flag is treated as off.
			if(jsonObject.isNull(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode)) ||
					!jsonObject.getBoolean(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode))){
				status = 0;
			} else {
				status = 1;
			}
		} catch (JSONException e) {
			mLogger.error("read privacy code status occur JSONException",e);
		}

		if(status == 0){
			// When off, both fields are made unfocusable and shown in the unedited color, and
			// submit is hidden.
			etPrivacyCode1.setFocusable(false);
			etPrivacyCode1.setFocusableInTouchMode(false);
			etPrivacyCode1.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_unedit_color));
			etPrivacyCode2.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_unedit_color));
			etPrivacyCode2.setFocusable(false);
			etPrivacyCode2.setFocusableInTouchMode(false);
			ibSwitch.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.set_privacy_code_switch_off));
			ibSubmit.setVisibility(View.INVISIBLE);

		} else {
			ibSwitch.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.set_privacy_code_switch_on));
			etPrivacyCode1.setFocusable(true);
			etPrivacyCode1.setFocusableInTouchMode(true);
			etPrivacyCode2.setFocusable(true);
			etPrivacyCode2.setFocusableInTouchMode(true);
			etPrivacyCode1.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_color));
			etPrivacyCode2.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_color));
			String privacyCode = null;
			try {
				jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
				// Any failure here leaves privacyCode null, and the fields are then filled with
				// null.
				privacyCode = jsonObject.getString(this.getResources().getString(R.string.JSONEntryPrivacyCode));
			} catch (Exception e) {
			}
			etPrivacyCode1.setText(privacyCode);
			etPrivacyCode2.setText(privacyCode);
			ibSubmit.setVisibility(View.VISIBLE);
		}
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		//mFromCreate marks whether onCreate has just run; otherwise the privacy code is asked for again
		if(!mFromCreate && ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this)) ){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));

				// The prompt needs both entries present and the flag true; a stored code with the
				// flag false does not prompt.
				if(!jsonObject.isNull(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode)) &&
						!jsonObject.isNull(this.getResources().getString(R.string.JSONEntryPrivacyCode)) &&
						jsonObject.getBoolean(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode))){
					Intent intent = new Intent(this,PrivacyCodeActivity.class);
					// NO_HISTORY keeps the prompt out of the back stack once the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// Tells PrivacyCodeActivity, by class name, which screen to go back to.
					intent.putExtra(this.getResources().getString(R.string.ExtraBackActivityName),"com.zenrilix.ileberryapk.activities.SetPrivacyCodeActivity");
					startActivity(intent);
				}
			} catch (JSONException e) {
				mLogger.error("read privacy code status occur JSONException",e);
			}

		}
	}

	public void back(View view) {
		Intent intent = new Intent();
		intent.setClass(SetPrivacyCodeActivity.this, OptionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// OptionActivity is started for a result with request code 0; CLEAR_TOP removes activities
		// stacked above an existing OptionActivity.
		startActivityForResult(intent, 0);
	}

	public void submit(View view){
		String privacyCode1 = etPrivacyCode1.getText().toString().trim();
		String privacyCode2 = etPrivacyCode2.getText().toString().trim();
		byte[] privacyCode1AsBytes = privacyCode1.getBytes();
		// The length is counted in encoded bytes, not characters: "1234" passes, "12345" fails,
		// and "12é" also passes because é takes 2 bytes in UTF-8.
		if(privacyCode1.equals(privacyCode2) && privacyCode1AsBytes.length == 4){
			recordPrivacyCode(privacyCode1);
		} else {
			Toast.makeText(this, R.string.inputFourSameNubers, Toast.LENGTH_LONG).show();
			// On a mismatch or wrong length, both fields are cleared so the user must enter the
			// code again.
			etPrivacyCode1.setText("");
			etPrivacyCode2.setText("");
		}
	}

	public void ibSwitch(View view){
		// Flips between the two states: 0 becomes 1, and 1 becomes 0.
		status = (status + 1) % 2;

		if(status == 0){
			etPrivacyCode1.setFocusable(false);
			etPrivacyCode1.setFocusableInTouchMode(false);
			etPrivacyCode1.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_unedit_color));
			etPrivacyCode2.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_unedit_color));
			etPrivacyCode1.setText("");
			etPrivacyCode2.setText("");
			etPrivacyCode1.setHint(this.getResources().getString(R.string.inputNewPassword));
			etPrivacyCode2.setHint(this.getResources().getString(R.string.inputNewPasswordAgain));
			etPrivacyCode2.setFocusable(false);
			etPrivacyCode2.setFocusableInTouchMode(false);
			ibSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_privacy_code_switch_off));
			// Turning the code off is saved at once; the empty string is not stored, because the
			// off branch of recordPrivacyCode only sets the flag to false.
			recordPrivacyCode("");
			ibSubmit.setVisibility(View.INVISIBLE);
		} else {
			ibSwitch.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.set_privacy_code_switch_on));
			etPrivacyCode1.setFocusable(true);
			etPrivacyCode1.setFocusableInTouchMode(true);
			etPrivacyCode1.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_color));
			etPrivacyCode2.setHintTextColor(this.getResources().getColor(R.color.fragment_login_et_user_text_color));
			etPrivacyCode1.setHint(this.getResources().getString(R.string.inputNewPassword));
			etPrivacyCode2.setHint(this.getResources().getString(R.string.inputNewPasswordAgain));
			etPrivacyCode2.setFocusable(true);
			etPrivacyCode2.setFocusableInTouchMode(true);
			// Turning the code on saves nothing; the file only changes when submit records a valid
			// code.
			Toast.makeText(this, R.string.inputFourPrivacyNumbers, Toast.LENGTH_LONG).show();
			ibSubmit.setVisibility(View.VISIBLE);
		}
	}

	private void recordPrivacyCode(String privacyCode){
		JSONObject jsonObject;
		try {
			// If the file fails to parse, nothing is written, so the stored state stays as it was.
			jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
		} catch (JSONException e) {
			mLogger.error("read privacy code from status occur JSONException",e);
			return;
		}

		if(status == 1){
			try {
				// The success toast is shown before the file is written, so a later IOException
				// also shows the failure toast.
				jsonObject.put(this.getResources().getString(R.string.JSONEntryPrivacyCode), privacyCode);
				jsonObject.put(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode), true);
				Toast.makeText(this, R.string.succedeInSetttingPrivacyCode, Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				mLogger.error("setting privacy code fail",e);
				Toast.makeText(this, R.string.failInSetttingPrivacyCode, Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				// Only the flag changes; a previously stored code stays in the file.
				jsonObject.put(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode), false);
			} catch (JSONException e) {
				mLogger.error("disable privacy code occue JSONException",e);
			}	
		}
		if(jsonObject != null){
			try {
				ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(this), jsonObject.toString());
			} catch (IOException e) {
				mLogger.error("write down privacy code status occur IOException",e);
				Toast.makeText(this, R.string.failInSetttingPrivacyCode, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onStop(){
		super.onStop();
		// Cleared on leaving, so a return through onResume asks for the code again.
		mFromCreate = false;
	}
	
	protected void onPause() {
		super.onPause();
		mFromCreate = false;
		StatService.onPause(this);
	}

}
