/*
 * Handles the reply to a request that sends a verification email, turning the packaged HTTP result
 * into a dialog on the given activity. ILBNetworkUtils extracts the status code and the data part
 * from the result string. An error status shows an error message. A success whose data parses as
 * JSON shows a confirmation whose OK button returns to the login screen.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.callback.AuthorizationSendVerifyCodeCallback;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationSendVerifyEmailCallback
        implements ILBAsyncCallbackListener {
    Logger mLogger;
    Activity mActivity;

    /**
     * The activity is kept so dialogs can be built on it and so it can be finished after the user
     * confirms.
     */
    public AuthorizationSendVerifyEmailCallback(Activity act) {
        this.mLogger = Logger.getLogger(AuthorizationSendVerifyCodeCallback.class);
        this.mActivity = act;
    }

    /**
     * No progress is shown for this request.
     */
    @Override
    public void updateProgress(Integer percent) { }

    @Override
    public void callback(String result) {
        try {
            // A null result, which ILBAsyncTask returns when no request produced a reply, shows no
            // dialog at all.
            if (result != null) {
                int httpStatusCode = ILBNetworkUtils.getResponseStatusCode(result);
                // Any code from 303 upward counts as failure, so 200 and also 300 to 302 take the
                // success branch.
                if (httpStatusCode >= HttpStatus.SC_SEE_OTHER) {
                    AlertDialog.Builder builderEmail = new AlertDialog.Builder(mActivity);
                    builderEmail.setMessage(R.string.dialogMsgNetworkEndcodeError)
                            .setPositiveButton(R.string.btnTxtOK, new DialogInterface.OnClickListener() {
                                // The OK button only closes the dialog, leaving the user on the
                                // current screen.
                                public void onClick(DialogInterface dialog, int id) { }
                            });
                    AlertDialog dialogEmail = builderEmail.create();
                    dialogEmail.show();
                } else {
                    try {
                        String resultValue = ILBNetworkUtils.getResponseData(result);
                        // The parsed object is not kept; constructing it only checks that the data
                        // is JSON. A JSONException here skips both dialogs and is logged by the
                        // outer catch.
                        new JSONObject(resultValue);
                    } catch (UnsupportedEncodingException e) {
                        // After this encoding failure the method still goes on to show the
                        // email-sent dialog.
                        this.mLogger.error("fail to get uid from httpResult");
                    }
                    AlertDialog.Builder builderEmail = new AlertDialog.Builder(mActivity);
                    builderEmail.setMessage(R.string.dialogMsgAuthEmailSended)
                            .setPositiveButton(R.string.btnTxtOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    /// back to the login activity
                                    Intent intent = new Intent(mActivity, LoginActivity.class);
                                    mActivity.startActivity(intent);
                                    // Finishing the activity removes it from the back stack, so
                                    // Back from the login screen does not return here.
                                    mActivity.finish();
                                }
                            });
                    AlertDialog dialogEmail = builderEmail.create();
                    dialogEmail.show();
                }
            }
        } catch (JSONException e) {
            this.mLogger.error("parse http result occur JSONException ", e);
        }
    }
}
