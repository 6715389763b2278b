/*
 * Drives account registration: the Register button stays disabled until the trimmed password has
 * at least eight characters, and next() hashes the password with a username-derived salt before
 * sending it. The username picks the route, email being checked before phone: a phone number posts
 * to a URL carrying the base64url-encoded username and at once opens AuthorizationActivity with
 * extras that lead back to LoginActivity, an email address posts to the register URL and leaves
 * follow-up to its callback, and anything else shows a dialog. Views are looked up again in
 * onStart, where the password watcher is swapped in without being stacked.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.callback.AuthorizationSendVerifyCodeCallback;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.network.AuthorizationSendVerifyEmailCallback;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册页面
 * 
 */
public class RegistActivity extends BasicActivity {

    private ImageButton ibRegist;
    private EditText editTextUser;
    private EditText etPwd;
    /**
     * One instance is kept so onStart can remove it before adding it again, keeping exactly one
     * watcher on the password box across repeated starts.
     */
    private final SetPwdTextWatcher mPwdTextWatcher = new SetPwdTextWatcher();

    View.OnFocusChangeListener mFocusChange = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Triggered by focus changes on the username box; the notice shows only once that box
            // has lost focus and its text passes the email check.
            if (!editTextUser.hasFocus()) {
                if (ILBUtils.isEMail(editTextUser.getText().toString()))
                    Toast.makeText(RegistActivity.this, getResources().getString(R.string.noticeForEmailUser), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        ILBActivityManager.getInstance().addActivity(this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        editTextUser = findViewById(R.id.username);
        editTextUser.setOnFocusChangeListener(mFocusChange);
        ibRegist = findViewById(R.id.fragment_regist);
        etPwd = findViewById(R.id.password);
        // onStart runs again after every stop, so removing first prevents the same watcher from
        // being added twice.
        etPwd.removeTextChangedListener(mPwdTextWatcher);
        etPwd.addTextChangedListener(mPwdTextWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void next(View view) {
        EditText usernameEditText = findViewById(R.id.username);
        String username = usernameEditText.getText().toString();

        EditText passwordEditText = findViewById(R.id.password);
        String password = passwordEditText.getText().toString();

        // The salt is MD5 of the username, and its first 16 characters are split 8 and 8 around
        // the inner hash below, so MD5 must return at least 16 characters or substring throws.
        String salt = ILBMD5Util.MD5(username);
        // Inner hash is MD5 of the base64 of the password bytes followed by MD5 of the username;
        // the outer MD5 wraps salt[0..8) + inner + salt[8..16), so the same password gives a
        // different cipher for each username.
        String cipherPassword = ILBMD5Util.MD5(salt.substring(0, 8) + ILBMD5Util.MD5(FastBase64.encodeToString(password.getBytes(), false) + ILBMD5Util.MD5(username)) + salt.substring(8, 16));

        int type = ILBConst.ILB_TYPE_UNKNOWN;
        // Email is tested first, so a name that passes both checks is handled as an email address.
        if (ILBUtils.isEMail(username))
            type = ILBConst.ILB_TYPE_EMAIL;
        else if (ILBUtils.isPhone(username))
            type = ILBConst.ILB_TYPE_PHONE;

        switch (type) {
            case ILBConst.ILB_TYPE_PHONE:
                {// phone
                    Map<String, Map<String, String>> registForm = new HashMap<String, Map<String, String>>();
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put(this.getResources().getString(R.string.FormEntryUsername), username);
                    data.put(this.getResources().getString(R.string.FormEntryPassword), cipherPassword);
                    registForm.put(this.getResources().getString(R.string.FormNameRegister), data);

                    // The username travels in the URL in base64url form as well as in the form
                    // body.
                    ILBHttpParam httpParam = new ILBHttpParam(this, this.getResources().getString(R.string.URLAuthRegist) + ILBNetworkUtils.base64URLencode(username), false, registForm);
                    ILBAsyncTask task = new ILBAsyncTask(this);
                    task.setCallbackListener(new AuthorizationSendVerifyCodeCallback());
                    // The task runs asynchronously, so AuthorizationActivity starts below without
                    // waiting for the server's reply.
                    task.execute(httpParam);
                    Intent intent = new Intent(this, AuthorizationActivity.class);
                    intent.putExtra(this.getResources().getString(R.string.ExtraUsername), username);
                    intent.putExtra(this.getResources().getString(R.string.ExtraPassword), cipherPassword);
                    intent.putExtra(this.getResources().getString(R.string.ExtraNextActivity), "com.zenrilix.ileberryapk.activities.LoginActivity");

                    // The flags go as a serialisable list for the next screen to apply when it
                    // moves on to LoginActivity.
                    ArrayList<Integer> flags = new ArrayList<>();
                    flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    flags.add(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(this.getResources().getString(R.string.ExtraNextActivityFlag), flags);
                    intent.putExtra(this.getResources().getString(R.string.ExtraButtonText), "OK");
                    intent.putExtra(this.getResources().getString(R.string.ExtraFinishDialog), true);

                    startActivity(intent);
                    break;
                }
            case ILBConst.ILB_TYPE_EMAIL: // email
                {
                    Map<String, Map<String, String>> registEmailForm = new HashMap<String, Map<String, String>>();
                    HashMap<String, String> dataEmail = new HashMap<String, String>();
                    dataEmail.put(this.getResources().getString(R.string.FormEntryUsername), username);
                    dataEmail.put(this.getResources().getString(R.string.FormEntryPassword), cipherPassword);
                    registEmailForm.put(this.getResources().getString(R.string.FormNameRegister), dataEmail);

                    ILBHttpParam httpParamEmail = new ILBHttpParam(this, this.getResources().getString(R.string.URLRegister), true, registEmailForm);
                    ILBAsyncTask taskEmail = new ILBAsyncTask(this);
                    taskEmail.setCallbackListener(new AuthorizationSendVerifyEmailCallback(this));
                    // Unlike the phone path, no screen is opened here; what follows is left to the
                    // callback, which receives this activity.
                    taskEmail.execute(httpParamEmail);

                    break;
                }
            default:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The button's listener is empty; pressing it only dismisses the dialog so the
                    // user can retype.
                    builder.setMessage(R.string.dialogMsgInputInvalid).setPositiveButton(R.string.btnTxtReinput, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();
                }
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */

    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_regist, container, false);
            ImageButton ibRegist = rootView.findViewById(R.id.fragment_regist);
            // Starts disabled so registration cannot be pressed before the password watcher sees a
            // long enough password.
            ibRegist.setEnabled(false);
            ShowButtonTouched.setButtonFocusChanged(ibRegist);
            return rootView;
        }
    }

    /**
     * 监听密码输入框
     * 
     */
    private class SetPwdTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Reads the box directly rather than the Editable passed in, and trims it first, so "
            // abcdefg " counts as 7 characters and keeps the button disabled while "abcdefgh"
            // enables it.
            String pwd = etPwd.getText().toString().trim();

            if (pwd.length() >= 8) {
                ibRegist.setEnabled(true);
            } else {
                ibRegist.setEnabled(false);
            }

        }

    }
}
