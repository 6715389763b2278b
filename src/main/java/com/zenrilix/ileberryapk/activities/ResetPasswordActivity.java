/*
 * Lets a user choose a new password for the username passed in the launching intent, then sends it
 * with a verify code. SetPwdTextWatcher enables the confirm button only while both password fields
 * hold the same trimmed text of at least 8 characters. The click handler finish(View) hashes both
 * entries, posts the form through ILBAsyncTask, and callback gets the response text. A status
 * below 303 returns to LoginActivity; any other status shows a failure toast.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class ResetPasswordActivity extends BasicActivity implements ILBAsyncCallbackListener{


	/**
	 * Bound in onStart and read by SetPwdTextWatcher on every edit.
	 */
	private EditText etPwd1;
	private EditText etPwd2;
	private ImageButton ibReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		mLogger = Logger.getLogger(ResetPasswordActivity.class);
		ILBActivityManager.getInstance().addActivity(this);

		// Only on first creation; on recreation the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	public void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
		// These views live in the fragment layout added in onCreate, so the lookups come after
		// super.onStart().
		EditText editText = this.findViewById(R.id.username);
		String username = intent.getStringExtra(this.getResources().getString(R.string.ExtraUsername));
		editText.setText(username);
		ibReset = this.findViewById(R.id.reset_password_ok);
		// Disabled on each start; only SetPwdTextWatcher turns it back on.
		ibReset.setEnabled(false);
		etPwd1 = this.findViewById(R.id.editPassword);
		etPwd2 = this.findViewById(R.id.editPassword2);


		// Both fields get the same check, so an edit in either one re-evaluates the pair.
		etPwd1.addTextChangedListener(new SetPwdTextWatcher());
		etPwd2.addTextChangedListener(new SetPwdTextWatcher());
	}

	private class SetPwdTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String etPwd1Contents = etPwd1.getText().toString().trim();
			String etPwd2Contents = etPwd2.getText().toString().trim();
			// Example: "abcd1234" and "abcd1234 " trim to the same 8 characters and enable the
			// button; "abc1234" (7 characters) or any mismatch disables it.
			if(etPwd1Contents.length()<8 || etPwd2Contents.length()<8 || !etPwd1Contents.equals(etPwd2Contents)){
				ibReset.setEnabled(false);
			} else{
				ibReset.setEnabled(true);
			}
		}

	}

	@Override
	public void callback(String httpResult) {
		// A null result is ignored: no toast, and the screen stays as it is.
		if(httpResult != null){
			try {
				int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
				// Statuses below 303, such as 200 or 302, count as success.
				if(statusCode < 303){
					Intent intent = new Intent(this,LoginActivity.class);
					// With both flags, an existing LoginActivity in the task is brought to the top
					// and receives this intent instead of a new instance being created.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra(this.getResources().getString(R.string.intentExtraShowToast), true);
					intent.putExtra(this.getResources().getString(R.string.intentExtraFromActivity),this.getResources().getString(R.string.title_activity_rest_password));
					intent.putExtra(this.getResources().getString(R.string.intentExtraStatusCode),statusCode);
					this.startActivity(intent);
				} else {
					// The status code sits between the two texts, e.g. the failure text, then 404,
					// then the contact text.
					Toast.makeText(this, this.getResources().getString(R.string.toast_txt_reset_password_fail)+
							statusCode+this.getResources().getString(R.string.toast_txt_contact_admin), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				mLogger.error("parse http result occur JSONException ",e);
				// No status is known here, so the toast omits it.
				Toast.makeText(this, this.getResources().getString(R.string.toast_txt_reset_password_fail)+
						this.getResources().getString(R.string.toast_txt_contact_admin), Toast.LENGTH_LONG).show();
			}
		}


	}


	@Override
	public void updateProgress(Integer result) {

	}

	/**
	 * Click handler: it sends the request and leaves this screen open; leaving happens in callback
	 * on success.
	 */
	public void finish(View view){
		EditText editText1 = this.findViewById(R.id.editPassword);
		// Unlike the watcher, this uses the untrimmed text, so leading or trailing spaces are part
		// of the hashed value.
		String password1 = editText1.getText().toString();
		EditText editText2 = this.findViewById(R.id.editPassword2);
		String password2 = editText2.getText().toString();
		
		EditText editText = this.findViewById(R.id.username);
		String username = editText.getText().toString();
		Intent intent = this.getIntent();
		// Taken from the launching intent; if the extra is absent this is null and goes into the
		// form as is.
		String verifyCode = intent.getStringExtra(this.getResources().getString(R.string.ExtraVerifyCode));	
		
		String salt = ILBMD5Util.MD5(username);
		// Hash = MD5(first 8 chars of salt + MD5(Base64(password bytes) + MD5(username)) + chars 8
		// to 15 of salt); MD5 must return at least 16 characters or substring throws.
		String encryptedPassword1 = ILBMD5Util.MD5(salt.substring(0, 8) 
				+ ILBMD5Util.MD5(FastBase64.encodeToString(password1.getBytes(), false)+ILBMD5Util.MD5(username)) + salt.substring(8, 16));
		
		String encryptedPassword2 = ILBMD5Util.MD5(salt.substring(0, 8) 
				+ ILBMD5Util.MD5(FastBase64.encodeToString(password2.getBytes(), false)+ILBMD5Util.MD5(username)) + salt.substring(8, 16));

		// Outer key is the form name; the inner map holds username, both hashes and the verify
		// code.
		Map<String, Map<String, String>> forgetForm = new HashMap<String, Map<String, String>>();
		Map<String, String> data = new HashMap<String, String>();

		data.put(this.getResources().getString(R.string.FormEntryUsername), username);
		data.put(this.getResources().getString(R.string.FormEntryPassword1), encryptedPassword1);
		data.put(this.getResources().getString(R.string.FormEntryPassword2), encryptedPassword2);
		data.put(this.getResources().getString(R.string.FormEntryVerifyCode), verifyCode);
		forgetForm.put(this.getResources().getString(R.string.FormNameForget), data);

		ILBHttpParam httpParam = new ILBHttpParam(this,this.getResources().getString(R.string.URLForget),true,forgetForm);
		ILBAsyncTask asyncTask = new ILBAsyncTask(this);
		// Routes the response text to callback in this activity.
		asyncTask.setCallbackListener(this);
		asyncTask.execute(httpParam);
	}

	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_reset_password,
					container, false);
			ImageButton ib = rootView.findViewById(R.id.reset_password_ok);
			// Applied to the same button that onStart later binds as ibReset.
			ShowButtonTouched.setButtonFocusChanged(ib);
			return rootView;
		}
	}

}
