/*
 * Logs whether the verify-code send request succeeded once its HTTP result arrives; the response
 * body is not used and progress updates are ignored.
 */
package com.zenrilix.ileberryapk.callback;

import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class AuthorizationSendVerifyCodeCallback implements
		ILBAsyncCallbackListener {

	Logger mLogger = Logger.getLogger(AuthorizationSendVerifyCodeCallback.class);
	
	@Override
	public void callback(String httpResult) {
		if (httpResult != null) {
			try {
				int statusCode = ILBNetworkUtils
						.getResponseStatusCode(httpResult);
				
				// Any status below 303 counts as success, so 200 and even 302 log "ok", while 303
				// and above, such as 404, log the failing code.
				if (statusCode < 303) {
					mLogger.info("send sms request ok");
				}
				else {
					mLogger.info("send sms req fail " + statusCode);
				}
			} catch (JSONException e) {
				mLogger.error("parse http result occur JSONException ", e);
			}
		} else {
			mLogger.error("in AuthorizationSendVerifyCodeCallback http result is null");
		}
	}

	@Override
	public void updateProgress(Integer progress) {}

}
