/*
 * Starts a password reset. next() posts the entered username to the forget endpoint, and
 * callback() uses the response and the form of the username to decide where to go. A successful
 * request leads to the verification screen, with the username and the reset-password activity name
 * as extras. No password extra is set, which sends that screen down its non-registration path. An
 * e-mail username first shows a dialog that a mail was sent, a phone number goes straight on, any
 * other input asks for re-entry, and failures show a toast.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ForgetActivity extends BasicActivity implements ILBAsyncCallbackListener {

    /**
     * The username the last code request was sent for.
     */
    private String mUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        // add activity to activity association list
        ILBActivityManager.getInstance().addActivity(this);
        // The fragment is added only on a fresh start, because a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public void next(View v) {

        EditText editText = findViewById(R.id.username);
        String username = editText.getText().toString();
        // callback() reads this copy, so editing the field while the request runs does not change
        // the username passed on.
        mUsername = username;

        // The form nests the username under the forget form name, and the URL gets the username in
        // URL-safe base64.
        Map<String, Map<String, String>> forgetForm = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        data.put(getResources().getString(R.string.FormEntryUsername), username);
        forgetForm.put(getResources().getString(R.string.FormNameForget),
                data);
        ILBHttpParam httpParam = new ILBHttpParam(this,
                getResources().getString(R.string.URLAuthForget) + ILBNetworkUtils
                        .base64URLencode(username),
                false, forgetForm);
        ILBAsyncTask task = new ILBAsyncTask(this);
        task.setCallbackListener(this);
        task.execute(httpParam);
    }

    /**
     * A null result gives the user no feedback and stays on this screen.
     */
    @Override
    public void callback(String httpResult) {
        // check whether username is email or phone
        if (httpResult != null) {

            Intent intent = new Intent(this, AuthorizationActivity.class);
            String username = mUsername;
            // The e-mail check runs first, so input matching both counts as e-mail.
            int type = ILBConst.ILB_TYPE_UNKNOWN;
            if (ILBUtils.isEMail(username)) {
                type = ILBConst.ILB_TYPE_EMAIL;
            } else if (ILBUtils.isPhone(username)) {
                type = ILBConst.ILB_TYPE_PHONE;
            }
            intent.putExtra(getResources().getString(R.string.ExtraUsername),
                    username);
            intent.putExtra(getResources().getString(R.string.ExtraNextActivity),
                    "com.zenrilix.ileberryapk.activities.ResetPasswordActivity");
            try {
                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                // Codes above 303 count as failure. For example, 404 shows a toast with "404"
                // placed between the two message strings.
                if (statusCode > 303) {
                    Toast.makeText(this, getResources().getString(R.string.toast_txt_forget_request_verify_code_fail) +
                                    statusCode +
                                    getResources().getString(R.string.toast_txt_contact_admin), Toast.LENGTH_LONG).show();
                }else{
                    // Input form is judged only after the server accepts the request. For example,
                    // "abc" with status 200 reaches the re-input dialog in the default case.
                    switch (type) {
                        case ILBConst.ILB_TYPE_EMAIL:
                            // custom dialog
                            AlertDialog.Builder builderEmail = new AlertDialog.Builder(this);
                            final AlertDialog dialogEmail = builderEmail.setMessage(R.string.dialogMsgResetPasswordAuthEmailSended)
                                    .setPositiveButton(R.string.btnTxtOK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This runs when OK is tapped, using the intent built
                                            // above; the dialog itself does not start anything.
                                            ForgetActivity.this.startActivity(intent);
                                        }
                                    }).create();
                            dialogEmail.show();
                            break;
                        case ILBConst.ILB_TYPE_PHONE:
                            // A phone number needs no notice and goes straight to verification.
                            this.startActivity(intent);
                            break;
                        default:
                            //invalid input： E-mail or Phone
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The button only closes the dialog, which leaves the user here to
                            // edit the username.
                            AlertDialog dialog = builder.setMessage(R.string.dialogMsgInputInvalid)
                                    .setPositiveButton(R.string.btnTxtReinput, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.out.println("should do nothing?");
                                        }
                                    }).create();
                            dialog.show();
                    }
                }
            } catch (JSONException e) {
                mLogger.error("parse http result occur JSONException ", e);
                // A parse failure shows the same toast without a status code.
                Toast.makeText(this, getResources().getString(R.string.toast_txt_forget_request_verify_code_fail) +
                        getResources().getString(R.string.toast_txt_contact_admin), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void updateProgress(Integer progress) {
        // no necessary for dialog
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * The framework re-creates fragments through this empty public constructor, so it must
         * stay.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_forget, container, false);
            ImageButton ibNext = rootView.findViewById(R.id.fragment_forget_nex);
            //忘记密码中的下一步按钮touched监测
            ShowButtonTouched.setButtonFocusChanged(ibNext);
            return rootView;
        }
    }
}
