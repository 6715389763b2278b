/*
 * Entry activity that the WeChat SDK opens to deliver a login result. onCreate builds the IWXAPI
 * with the app id from ILBParamStatus, shows a spinner, and passes the launching intent to the
 * SDK, which calls onReq or onResp on this activity. On a successful auth response, WXAsyncTask
 * trades the returned code for an access token and unionid off the main thread and stores both in
 * ILBParamStatus. It then posts a login form to the WX login URL through ILBAsyncTask, with
 * TencentLoginCallback handling the reply. Back returns to LoginActivity, and onStop always
 * finishes this activity.
 */
package com.zenrilix.ileberryapk.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.callback.TencentLoginCallback;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBTencentGet;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Global context in the package. Refer to ILBContextUtil
     */
    private Context mContext = ILBContextUtil.getInstance();
    
    /**
     * Handles logging
     */
    private Logger mLogger;
    
    /**
     * IWXAPI 是第三方app和微信通信的openapi接口
     */
    private IWXAPI api;
    
    /**
     * The progress dialog displayed during login
     */
    private ProgressDialog mProgressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView. Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);
        
        // Set before handleIntent, because onResp logs through mLogger and can be reached from
        // that call.
        mLogger = Logger.getLogger(WXEntryActivity.class);
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(WXEntryActivity.this, ILBParamStatus.getInstance().getAPP_ID_WX(), false);

        // Needs api created first. Passes this activity as the event handler.
        api.handleIntent(getIntent(), this);
        
        // Show progress dialog
        showProgressDialog();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    
    
    @Override
    public void onResp(BaseResp resp) {
        switch(resp.errCode){
        case BaseResp.ErrCode.ERR_OK:
            // The cast assumes that an OK response answers a SendAuth request.
            String code = ((SendAuth.Resp) resp).code;
            mLogger.info("ErrCode is OK. Succeed to get code");
            // Token exchange is network I/O, so it runs in an AsyncTask rather than on the UI
            // thread.
            WXAsyncTask wxAsyncTask = new WXAsyncTask(code);
            wxAsyncTask.execute();
            break;
        // Denied and all other codes, such as a user cancel, only log or do nothing. The progress
        // dialog stays up until Back or onStop.
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            mLogger.error("Your request is denied by wx because of wrong signiture");
            break;
        default:
            break;
        }
    }
    
    /**
     * Override input "Back" button behaviour
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held Back key trigger the switch once. Other keys go
        // straight to the default handling below.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // This block is "Back" button
            //Switch to the LoginActivity
            Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clear the login dialog
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Finishing here means the activity never stays in the back stack once hidden.
        finish();
    }
    
    /*******************************************
     * Private functions used during activity
     *******************************************/
    private class WXAsyncTask extends AsyncTask<Integer, Integer, String>{
        
        //the code we get by first login request
        private String code;
        
        /**
         * code is the auth code taken from SendAuth.Resp in onResp.
         */
        public WXAsyncTask(String code){
            this.code = code;
        }

        @Override
        protected String doInBackground(Integer... params) {
            //通过code获取access_token
            ILBTencentGet wxGet = new ILBTencentGet(WXEntryActivity.this);
            // Reads the "unionid" and "access_token" entries from the exchange result. It stores
            // them in the ILBParamStatus singleton for later use and passes unionid on to
            // onPostExecute.
            Map<String, String> wxMap = wxGet.getAccessToken(code);
            String unionid = wxMap.get("unionid");
            ILBParamStatus.getInstance().setUnionid_wx(unionid);
            String accessToken = wxMap.get("access_token");
            ILBParamStatus.getInstance().setAccess_token(accessToken);
            return unionid;
        }
        
        @Override
        protected void onPostExecute(String unionid){
            // Runs on the UI thread. It builds a one-form map, FormNameWXLogin mapped to the
            // unionid and remember-me entries.
            Map<String,Map<String,String>> loginwxForm = 
                    new HashMap<String,Map<String,String>>();
            Map<String,String> data = new HashMap<String,String>();
            data.put(getResources().getString(R.string.JSONEntryUnionid), unionid);
            // Boolean.toString(false) sends the text "false".
            data.put(getResources().getString(R.string.FormEntryRemeberMe), 
                    Boolean.toString(false));
            loginwxForm.put(getResources().getString(R.string.FormNameWXLogin), data);
            //One HttpParam object, task and thread are for one URL.
            ILBHttpParam httpParam = new ILBHttpParam(WXEntryActivity.this, 
                    getResources().getString(R.string.URLWXLogin), true, loginwxForm);
            // Each login post gets its own ILBAsyncTask, matching the one-task-per-URL rule above.
            ILBAsyncTask task = new ILBAsyncTask(WXEntryActivity.this);
            task.setCallbackListener(new TencentLoginCallback(WXEntryActivity.this));
            task.execute(httpParam);
        }
    }
    
    
    /**
     * Show progress dialog
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(WXEntryActivity.this);
        // Back can cancel the dialog, but a touch outside it cannot.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(this.getResources().getString(R.string.txtLogging));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }
    
}
