/*
 * Handles the result of a QQ login dialog and turns it into a login request to the app's server.
 * onComplete stores the returned openid in ILBParamStatus, then doComplete sets the
 * progress-dialog flag, hands the token and openid to LoginActivity.mTencent and calls
 * processQQLogin. processQQLogin posts the openid as a form and lets TencentLoginCallback handle
 * the reply. Errors and cancellation do nothing.
 */
package com.zenrilix.ileberryapk.listener;

import android.app.Activity;
import android.text.TextUtils;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.callback.TencentLoginCallback;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTencentQQUiListener implements IUiListener {
	private Activity mContext;
	
	public BaseTencentQQUiListener(Activity activity) {
		mContext = activity;
	}

	@Override
	public void onComplete(Object value) {
		// The SDK result is taken to be a JSONObject, and any other type throws ClassCastException
		// here.
		JSONObject response = (JSONObject) value;
        
        try {
			if (response.has("openid")) {
				ILBParamStatus.getInstance().setOpenid_qq(response.getString("openid"));
			}
			
			if (response.has("access_token")) {
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // Runs even when reading the openid failed, so the request carries whatever openid
        // ILBParamStatus currently holds.
        doComplete(response);
		
	}

	protected void doComplete(JSONObject values) {
		// set flag to show progressDialog when send a http 
		ILBParamStatus.getInstance().setFlagShowProgressDialog(true);
		initQQOpenidAndToken(values);
		processQQLogin();
	}

	@Override
	public void onError(UiError uiError) {
	}

	@Override
	public void onCancel() {
	}
	
	public void processQQLogin() {
		Map<String, Map<String, String>> loginwxForm = new HashMap<String, Map<String, String>>();
		Map<String, String> data = new HashMap<String, String>();
		// Form fields are the openid saved by onComplete and remember-me fixed to false, nested
		// under the form name taken from resources.
		data.put(this.mContext.getResources().getString(R.string.JSONEntryOpenid), ILBParamStatus.getInstance().getOpenid_qq());
		data.put(this.mContext.getResources().getString(R.string.FormEntryRemeberMe), Boolean.toString(false));
		loginwxForm.put(this.mContext.getResources().getString(R.string.FormNameWXLogin), data);
		ILBHttpParam httpParam = new ILBHttpParam(
				this.mContext, this.mContext.getResources().getString(R.string.URLWXLogin),
				true, loginwxForm);
		ILBAsyncTask task = new ILBAsyncTask(this.mContext);
		task.setCallbackListener(new TencentLoginCallback(this.mContext));
		task.execute(httpParam);
	}
	
	public void initQQOpenidAndToken(JSONObject jsonObject) {
		try {
			// getString throws if any of the three keys is missing, and the empty catch then skips
			// both setters, so the token and openid are set only when all three values are present
			// and non-empty.
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				LoginActivity.mTencent.setAccessToken(token, expires);
				LoginActivity.mTencent.setOpenId(openId);
			}
		} catch(Exception e) {
		}
	}

}
