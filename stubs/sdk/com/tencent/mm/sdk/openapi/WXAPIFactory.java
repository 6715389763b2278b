// Stand-in for the WeChat open SDK: WeChat always installed; a sign-in is granted at once.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
	public static final String EXTRA_TYPE = "wxstub.type";
	public static final String EXTRA_TRANSACTION = "wxstub.transaction";
	public static final String EXTRA_STATE = "wxstub.state";
	public static final String EXTRA_SCOPE = "wxstub.scope";
	private static final String TYPE_AUTH = "auth";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalWXAPI(context);
	}

	private static class LocalWXAPI implements IWXAPI {
		private Context mContext;

		LocalWXAPI(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		/**
		 * Opens the app's own WXEntryActivity directly, where the SDK hands the request to the
		 * WeChat app.
		 */
		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof SendAuth.Req)) {
				return false;
			}
			SendAuth.Req auth = (SendAuth.Req) req;
			if (auth.transaction == null) {
				auth.transaction = Long.toString(System.currentTimeMillis());
			}
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
			intent.putExtra(EXTRA_TRANSACTION, auth.transaction);
			intent.putExtra(EXTRA_STATE, auth.state);
			intent.putExtra(EXTRA_SCOPE, auth.scope);
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !TYPE_AUTH.equals(intent.getStringExtra(EXTRA_TYPE))) {
				return false;
			}
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			resp.state = intent.getStringExtra(EXTRA_STATE);
			// Every auth intent is granted with ERR_OK and a random code, where the SDK reports
			// WeChat's real answer.
			resp.code = UUID.randomUUID().toString().replace("-", "");
			handler.onResp(resp);
			return true;
		}
	}
}
