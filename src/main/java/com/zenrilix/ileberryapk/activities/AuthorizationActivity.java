/*
 * Handles the verification-code step used by both registration and password reset. The code can be
 * typed in or filled from an incoming SMS, and next() then either posts a registration form or
 * forwards to the activity named in the launching intent. Which flow runs depends only on whether
 * the launching intent carries the password extra. A fragment builds the view and hands the code
 * field to the activity. Both the fragment and click() run 60-second countdowns that set the
 * shared canSend flag, which gates resending. The SMS observer is registered in onStart and
 * removed in onStop, so codes are picked up only while the screen is visible.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.callback.AuthorizationSendVerifyCodeCallback;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationActivity extends BasicActivity implements ILBAsyncCallbackListener {

    private Logger mLogger;

    /**
     * The URI covers every SMS folder, and onStart registers with notifyForDescendants true, so
     * changes under sub-paths also reach the observer.
     */
    private Uri SMS_INBOX = Uri.parse("content://sms/");

    private SmsObserver smsObserver;

    //计数用的
    static int mCount = 60;
    //判断60s之内是否有上一次发送短信的请求，来控制重新发送按钮
    static AtomicBoolean canSend = new AtomicBoolean(false);

    /**
     * Set by the fragment's onCreateView, so the activity can read the code field.
     */
    private EditText verifyCodeEditText;
    static Handler mHandler;
    /**
     * Set by next() from the username field, and forwarded by startNextActivity as the username
     * extra.
     */
    String mUsername;
    /**
     * Filled only in the registration branch of next(), from the password extra.
     */
    String mCipherPassword;
    /**
     * Read in next(); it is sent in the register form or forwarded as the verify-code extra.
     */
    String mVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        mLogger = Logger.getLogger(AuthorizationActivity.class);
        // add activity to activity association list
        ILBActivityManager.getInstance().addActivity(this);
        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores the existing one and adding it again would stack two copies.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        // The observer must exist before onStart registers it. smsHandler is a field initializer,
        // so it is already built here, and onChange is therefore delivered on the thread that
        // created the activity.
        smsObserver = new SmsObserver(this, smsHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //注册短信变化监听
        this.getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //注销短信变化监听
        this.getContentResolver().unregisterContentObserver(smsObserver);
    }

    /**
     * Throws ClassNotFoundException when the next-activity extra does not name a loadable class.
     * verifyCodeEditText stays null until the fragment's onCreateView has run.
     */
    public void next(View view) throws ClassNotFoundException {

        EditText usernameEditText = findViewById(R.id.username);
        mUsername = usernameEditText.getText().toString();
        mVerifyCode = verifyCodeEditText.getText().toString();

        Intent lastIntent = this.getIntent();
        String nextActivityName =
                lastIntent.getStringExtra(getResources().getString(R.string.ExtraNextActivity));
        // add flags passed from last activity
        List<Integer> flags =
                lastIntent.getIntegerArrayListExtra(getResources()
                        .getString(R.string.ExtraNextActivityFlag));

        // determine whether has intent extra data from last activity
        if (lastIntent.hasExtra(getResources().getString(R.string.ExtraPassword))) {
            // Registration path. The form nests username, password and code under the register
            // form name. The task reports its result to this activity's callback(), which shows
            // the success or error dialog.
            mCipherPassword =
                    lastIntent.getStringExtra(getResources().getString(R.string.ExtraPassword));
            // after authorization, to show user a "register complete window"
            // then startup login activity

            // ready for creating new account
            Map<String, Map<String, String>> registForm = new HashMap<String, Map<String, String>>();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put(getResources().getString(R.string.FormEntryUsername), mUsername);
            data.put(getResources().getString(R.string.FormEntryPassword), mCipherPassword);
            data.put(getResources().getString(R.string.FormEntryVerifyCode), mVerifyCode);
            registForm.put(getResources().getString(R.string.FormNameRegister), data);
            ILBHttpParam httpParam =
                    new ILBHttpParam(this,
                            getResources().getString(R.string.URLRegister),
                            true, registForm);
            ILBAsyncTask task = new ILBAsyncTask(this);
            task.setCallbackListener(this);
            task.execute(httpParam);
        } else {
            // start next activity
            startNextActivity(nextActivityName, flags);
        }
    }

    /**
     * Every call starts a new 60-second timer that ticks each second. While it ticks, the button
     * shows the remaining whole seconds, is not clickable, and canSend is false. When it finishes,
     * the button becomes clickable again and canSend is true.
     */
    public void click(View view){
        //60s per send
        final Button button = findViewById(R.id.sendVerifyCodeBtn);
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division gives whole seconds. For example, 59,999 ms left shows "59"
                // followed by the suffix string.
                button.setText(millisUntilFinished / 1000 + getResources().getString(R.string.btnTxtSecondResend));
                button.setClickable(false);
                canSend.set(false);
            }

            @Override
            public void onFinish() {

                button.setText(R.string.btnTxtResend);
                button.setClickable(true);
                canSend.set(true);

            }
        }.start();
        // CountDownTimer.start() delivers its first tick through a handler message after it
        // returns, so this reads the value left by an earlier timer. That value is true only once
        // a previous countdown, either the fragment's or an earlier click's, has finished.
        if(canSend.get()){
            mLogger.info("will re-send sms request");
            Intent intent = getIntent();
            String cipherPassword =
                    intent.getStringExtra(getResources().getString(R.string.ExtraPassword));

            String username =
                    intent.getStringExtra(getResources().getString(R.string.ExtraUsername));

            ILBHttpParam httpParam;
            // The resend chooses register or forget by the same password-extra test as next(). The
            // username comes from the intent extras, not the text field, and is appended to the
            // URL in URL-safe base64.
            if (intent.hasExtra(getResources().getString(R.string.ExtraPassword))) {
                // ready for creating new account
                Map<String, Map<String, String>> registForm = new HashMap<String, Map<String, String>>();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put(getResources().getString(R.string.FormEntryUsername), username);
                data.put(getResources().getString(R.string.FormEntryPassword), cipherPassword);
                registForm.put(getResources().getString(R.string.FormNameRegister),
                        data);
                httpParam = new ILBHttpParam(this,
                        getResources().getString(R.string.URLAuthRegist) +
                        ILBNetworkUtils.base64URLencode(username),
                        false, registForm);
            } else {
                // ready for resetting password
                Map<String, Map<String, String>> forgetForm = new HashMap<String, Map<String, String>>();
                Map<String, String> data = new HashMap<String, String>();
                data.put(getResources().getString(R.string.FormEntryUsername), username);
                forgetForm.put(getResources().getString(R.string.FormNameForget),
                        data);
                httpParam = new ILBHttpParam(this,
                        getResources().getString(R.string.URLAuthForget) +
                        ILBNetworkUtils.base64URLencode(username),
                        false, forgetForm);
            }
            ILBAsyncTask task = new ILBAsyncTask(this);
            // we only need to know whether response is successful
            // so here use "AuthorizationSendVerifyCodeCallback"
            task.setCallbackListener(new AuthorizationSendVerifyCodeCallback());
            task.execute(httpParam);
        }
    }

    /**
     * A null result does nothing. Status codes above 303 count as failure: for example, 404 shows
     * the error dialog, while 200 or 303 take the success branch. On failure, OK opens the
     * registration screen and finishes this one.
     */
    @Override
    public void callback(String httpResult) {

        try {
            if (httpResult != null) {
                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                if (statusCode > 303) {
                    AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
                    final AlertDialog errorDialog = errorDialogBuilder.setMessage(getResources().getString(R.string.dialogMsgNetworkEndcodeError))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(AuthorizationActivity.this, RegistActivity.class);
                                    startActivity(intent);
                                    AuthorizationActivity.this.finish();
                                }
                            }).create();
                    errorDialog.show();
                }else{
                    // get the JSONObject
                    String jsonValue = null;
                    try {
                        jsonValue = ILBNetworkUtils.getResponseData(httpResult);
                        JSONObject returnValue
                                = new JSONObject(jsonValue);
                        // If "uid" is missing, getString throws JSONException, which jumps to the
                        // outer catch and skips the success dialog. An
                        // UnsupportedEncodingException is only logged, and the success dialog
                        // still appears.
                        returnValue.getString("uid");
                    } catch (UnsupportedEncodingException e) {
                        mLogger.error("fail to get uid from httpResult");
                    }

                        AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(this);
                        final AlertDialog successDialog = successDialogBuilder.setMessage(R.string.toast_txt_register_success)
                                .setPositiveButton(R.string.btnTxtOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishing after starting the login screen keeps Back
                                        // from returning to this step.
                                        Intent intent = new Intent(AuthorizationActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        AuthorizationActivity.this.finish();
                                    }
                                }).create();
                        successDialog.show();
                }

            }
        } catch (JSONException e) {
            mLogger.error("parse http result occur JSONException ", e);
        }
    }

    @Override
    public void updateProgress(Integer progress) {
        // no necessary for dialog
    }

    /**
     * The name must be a fully qualified class name for Class.forName. The username and code
     * travel on as extras, and each flag from the previous activity is OR-ed in by addFlags. A
     * null flag list adds nothing.
     */
    private void startNextActivity(String nextActivityName, List<Integer> flags) throws ClassNotFoundException {

        Class nextActivityClass = Class.forName(nextActivityName);
        Intent intent = new Intent(this, nextActivityClass);
        intent.putExtra(getResources().getString(R.string.ExtraUsername), mUsername);
        intent.putExtra(getResources().getString(R.string.ExtraVerifyCode), mVerifyCode);
        // add flags
        if (flags != null) {
            for (Integer flag : flags) {
                intent.addFlags(flag);
            }
        }
        // execute next activity
        startActivity(intent);
    }

    /**
     * 短信 ContentObserver 回调所在的 Handler
     */
    public Handler smsHandler = new Handler(){};

    /**
     * An inner class, so onChange can reach the enclosing activity. Any change under the SMS URI
     * triggers a fresh query, not only the arrival of a new message.
     */
    class SmsObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            //每当有新短信到来时，使用我们获取短信的方法
            AuthorizationActivity.this.getSmsFromPhone();
        }
    }

    /**
     * Only the newest message dated within the last 60,000 ms is examined, and the first run of
     * four digits is taken from it. For example, the body "code 482913" fills "4829". If the
     * cursor is null, or there is no row or no match, the field is left unchanged.
     */
    public void getSmsFromPhone() {
        ContentResolver cr = getContentResolver();
        String[] projection = new String[]{"body"};
        String where = "date >  " + (System.currentTimeMillis() - 1000*60);
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
        if (null == cur)
            return;
        if (cur.moveToFirst()) {
            String body = cur.getString(cur.getColumnIndex("body"));

            Pattern pattern = Pattern.compile("[0-9]{4}");
            Matcher matcher = pattern.matcher(body);

            if(matcher.find()){
                //获取验证码
                String verifyCode = matcher.group();
                verifyCodeEditText.setText(verifyCode);
            }
        }
        // The cursor is closed whether or not a row or a match was found.
        cur.close();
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
            View rootView = inflater.inflate(R.layout.fragment_authorization, container, false);

            // The username field is pre-filled from the extra given to the hosting activity.
            Intent intent = getActivity().getIntent();

            // display rootView on username EditText
            EditText usernameEditText = rootView.findViewById(R.id.username);
            String username =
                    intent.getStringExtra(getResources().getString(R.string.ExtraUsername));

            ImageButton ibNextBtn = rootView.findViewById(R.id.nextBtn);
            ShowButtonTouched.setButtonFocusChanged(ibNextBtn);

            usernameEditText.setText(username);

            // Hands this view to the activity, whose next() and getSmsFromPhone() read it.
            ((AuthorizationActivity) getActivity()).verifyCodeEditText = rootView.findViewById(R.id.verifyCode);

            EditText codeEditText = rootView.findViewById(R.id.verifyCode);
            codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            //----------------------进入时的计时器---------------------
            //60s to re-send
            final Button button = rootView.findViewById(R.id.sendVerifyCodeBtn);
            // This runs each time the view is created, so a resend is possible only a minute after
            // entering. isAdded guards getResources, which needs an attached fragment; onFinish
            // sets the text by resource id through the button instead.
            new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(isAdded()){
                        button.setText(millisUntilFinished / 1000 + getResources().getString(R.string.btnTxtSecondResend));
                    }
                    button.setClickable(false);
                    canSend.set(false);
                }

                @Override
                public void onFinish() {

                    button.setText(R.string.btnTxtResend);
                    button.setClickable(true);
                    canSend.set(true);

                }
            }.start();

            return rootView;
        }
    }
}
