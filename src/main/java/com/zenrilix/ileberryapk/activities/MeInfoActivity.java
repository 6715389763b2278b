/*
 * Shows the signed-in user's profile screen and lets the user edit nickname, e-mail, phone,
 * birthday, gender, avatar and privacy code. Each field is first read from a per-user JSON file,
 * and if that read fails a server fetch is started. An edit is written back to that file and also
 * posted to the server on a background task. Every server reply, including the avatar and
 * privacy-code posts, comes back through callback. The avatar flow chains a gallery pick, a system
 * crop and a local PNG save, then posts a name derived from the image bytes. A logout broadcast,
 * registered from onStart to onStop, closes the screen.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.utils.cosapi.ILBTencentCosUtils;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPostMethodUtils;
import com.tencent.stat.StatService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the profile layout and also the single listener for every asynchronous HTTP post
 * it starts.
 */
public class MeInfoActivity extends Activity implements ILBAsyncCallbackListener {

    /**
     * Dialog id that showDialog and onCreateDialog share to build the birthday picker.
     */
    private static final int                DATE_ID     = 1;
    /**
     * Holds the current gender choice. Index 0 is male and 1 is female, matching the order of
     * genderArea and the "M"/"F" values saved. onCreate, the avatar fallback and the gender dialog
     * all read it.
     */
    private RadioOnClick                    mOnClick;
    private TextView                        tvMailbox;
    private ImageView                       ivGender;
    private TextView                        tvBirth                = null;
    private TextView                        tvNickname             = null;
    private RelativeLayout                  layoutTelephone        = null;
    private RelativeLayout                  layoutEmail            = null;
    private CircleImageView                 circleImageView;
    private TextView                        tvTelephone            ;
    /**
     * Login name read from the status file in onCreate. If that read fails it stays empty, which
     * then matches neither e-mail nor phone.
     */
    private String                          strUsername     = "";
    private ImageView                       ibBack                 ;
    /**
     * Dialog item labels, evaluated when the instance is built through the application context;
     * their positions must stay aligned with RadioOnClick's index cases.
     */
    private String[]                        genderArea             = { ILBContextUtil.getInstance().getResources()
                                                                           .getString(R.string.MeInfoGenderMale),
                                                                           ILBContextUtil.getInstance().getResources()
                                                                           .getString(R.string.MeInfoGenderFemale) };
    private Logger                          mLogger;
    /**
     * Created anew in every onStart and unregistered in onStop, so the field always refers to the
     * receiver currently registered.
     */
    BroadcastReceiver                       mReceiver;

    /**
     * Formats the picked date as year-month-day with two-digit month and day, shows it, then saves
     * and posts it. monthOfYear is zero-based, so values 9 to 11 already give two digits after
     * adding one.
     */
    DatePickerDialog.OnDateSetListener      onDateSetListener      = new DatePickerDialog.OnDateSetListener() {

                                                                       @Override
                                                                       public void onDateSet(DatePicker view, int year,
                                                                               int monthOfYear, int dayOfMonth) {
                                                                           try {
                                                                               // Four branches cover every mix of padding. For
                                                                               // example year 2011, monthOfYear 7 and day 20 fall
                                                                               // into the second branch and give "2011-08-20",
                                                                               // while monthOfYear 10 and day 5 fall into the third
                                                                               // and give "2011-11-05".
                                                                               if (monthOfYear >= 9 && dayOfMonth >= 10) {
                                                                                   tvBirth.setText(year + "-"
                                                                                           + (monthOfYear + 1) + "-"
                                                                                           + dayOfMonth);
                                                                               } else if (dayOfMonth >= 10) {
                                                                                   tvBirth.setText(year + "-0"
                                                                                           + (monthOfYear + 1) + "-"
                                                                                           + dayOfMonth);
                                                                               } else if (monthOfYear >= 9) {
                                                                                   tvBirth.setText(year + "-"
                                                                                           + (monthOfYear + 1) + "-0"
                                                                                           + dayOfMonth);
                                                                               } else {
                                                                                   tvBirth.setText(year + "-0"
                                                                                           + (monthOfYear + 1) + "-0"
                                                                                           + dayOfMonth);
                                                                               }

                                                                               // Reads the text back from the view so the stored
                                                                               // and posted value is exactly what is displayed.
                                                                               saveAndUpdate(tvBirth.getText()
                                                                                       .toString(),
                                                                                       R.string.FormEntryBirth);
                                                                           } catch (JSONException e) {
                                                                               mLogger.error("update birthday occur JSONException",
                                                                                       e);
                                                                           }
                                                                       }

                                                                   };

    /**
     * Decodes the file and stretches it to exactly the given size, without keeping the aspect
     * ratio. It returns null when the file cannot be decoded.
     */
    private Bitmap resizeImage(String path, int newwidth, int newheight) {
        Bitmap originBm = BitmapFactory.decodeFile(path);
        if (originBm == null) {
            return null;
        }
        int w = originBm.getWidth();
        int h = originBm.getHeight();
        // Scale factors are computed separately per axis. For example a 300x200 image sized to
        // 150x150 gets scalew 0.5 and scaleh 0.75.
        float scalew = ((float)newwidth) / w;
        float scaleh = ((float)newheight) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scalew, scaleh);
        // Filtering is enabled (the last argument) for smoother scaling. The source bitmap is the
        // full image from (0,0) with its own width and height.
        return Bitmap.createBitmap(originBm, 0, 0, w, h, matrix, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_me_info);

        // Registers this activity with the shared activity manager.
        ILBActivityManager.getInstance().addActivity(this);

        mLogger = Logger.getLogger(MeInfoActivity.class);

        // initialize radio button
        int defaultGenderIdx = 1;
        // Falls back to the default-gender resource when the user info file lacks the field.
        String genderFlag = getUserInfoValue(R.string.FormEntryGender, R.string.txtDefaultGender);

        // Any value other than "M" leaves the index at 1, so an empty, missing or unrecognised
        // flag shows as female.
        if (genderFlag == null || genderFlag.equals("")) {
            defaultGenderIdx = 1;
        } else {
            if (genderFlag.equals("M")) {
                defaultGenderIdx = 0;
            } else if (genderFlag.equals("F")) {
                defaultGenderIdx = 1;
            }
        }

        // Must be created before the gender icon switch below and before the layout listener, both
        // of which read its index.
        mOnClick = new RadioOnClick(defaultGenderIdx);

        tvMailbox = findViewById(R.id.tv_mailbox);
        tvMailbox.setText(getUserInfoValue(R.string.FormEntryEmail, R.string.txtUnSet));
        ivGender = findViewById(R.id.iv_gender);
        // Picks the gender icon. The default branch cannot be reached here because the index is
        // only ever 0 or 1 at this point.
        switch (mOnClick.getIndex()) {
        case 0:

            Bitmap bmpMan = BitmapFactory.decodeResource(getResources(), R.drawable.ic_me_info_man);
            ivGender.setImageBitmap(bmpMan);
            break;
        case 1:
            Bitmap bmpWoman = BitmapFactory.decodeResource(getResources(), R.drawable.ic_me_info_woman);
            ivGender.setImageBitmap(bmpWoman);
            break;
        default:
            break;
        }
        tvBirth = findViewById(R.id.tv_birth);
        tvBirth.setText(getUserInfoValue(R.string.FormEntryBirth, R.string.txtUnSet));
        tvNickname = findViewById(R.id.et_nickname);
        tvNickname.setText(getUserInfoValue(R.string.FormEntryNickname, R.string.txtUnSet));
        ibBack = findViewById(R.id.me_info_ib_back);
        tvTelephone = findViewById(R.id.tv_telephone);
        tvTelephone.setText(getUserInfoValue(R.string.FormEntryMobile, R.string.txtUnSet));

        layoutTelephone = findViewById(R.id.me_info_re_layout6);

        circleImageView = findViewById(R.id.circle_image_view);

        // Photo loading waits for a layout pass because resizeImage needs the view's measured
        // width and height, which are still zero during onCreate.
        ViewTreeObserver vto = circleImageView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = circleImageView.getViewTreeObserver();

                // try to use users' photo first
                String userPhoto = ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator
                        + ILBConfig.instance().getPicFileDir() + File.separator + "photo.png";

                // Looks for the saved avatar under the user's directory. This is the same path
                // updateUserPhoto writes to.
                if (ILBFileUtils.fileExists(userPhoto)) {
                    // if there is users' photo, then use it
                    circleImageView.setImageBitmap(resizeImage(userPhoto, circleImageView.getWidth(),
                            circleImageView.getHeight()));
                } else {
                    // if there is no users' photo, then use
                    // default photo
                    mLogger.warn("userPhoto " + userPhoto + " not found. use default photo");
                    // All three gender cases load the same drawable; only the log message differs.
                    switch (mOnClick.getIndex()) {
                    case 0:
                        mLogger.info("use default male photo");
                        circleImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_me_info_no_status));
                        break;
                    case 1:
                        mLogger.info("use default female photo");
                        circleImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_me_info_no_status));
                        break;
                    default:
                        mLogger.info("use unknown gender photo");
                        circleImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_me_info_no_status));
                        break;
                    }
                }

                // Removing the listener after the first pass makes the photo load only once
                // instead of on every later layout change.
                obs.removeOnGlobalLayoutListener(this);
            }

        });

        layoutEmail = findViewById(R.id.me_info_re_layout5);
        ShowButtonTouched.setButtonFocusChanged(ibBack);

        try {
            // The status file holds the login session. A parse failure is logged and leaves
            // strUsername empty, so no field gets locked below.
            JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
            strUsername = (String) jsonObj.get(getResources().getString(R.string.JSONEntryUsername));
        } catch (JSONException e) {
            mLogger.error("onCreate occur JSONException", e);
        }

        // show the login name in its matching field and lock that field
        int type = ILBConst.ILB_TYPE_UNKNOWN;

        // An e-mail check is made before a phone check, so a name matching both is treated as
        // e-mail.
        if (ILBUtils.isEMail(strUsername)) {
            type = ILBConst.ILB_TYPE_EMAIL;
        } else if (ILBUtils.isPhone(strUsername)) {
            type = ILBConst.ILB_TYPE_PHONE;
        }

        // Overwrites the field loaded from user info with the login name and makes its row
        // unclickable, so the identifier used to sign in cannot be edited here.
        switch (type) {
        case ILBConst.ILB_TYPE_EMAIL:
            tvMailbox.setText(strUsername);
            layoutEmail.setClickable(false);
            break;
        case ILBConst.ILB_TYPE_PHONE:
            tvTelephone.setText(strUsername);
            layoutTelephone.setClickable(false);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listens only for the logout action string from resources.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.ActionLogout));

        // On a logout broadcast this screen finishes itself, so no profile stays on the back stack
        // after signing out.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MeInfoActivity.this.finish();

            }

        };

        // Paired with unregisterReceiver in onStop. Each start registers exactly one receiver and
        // each stop removes it.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatService.onResume(this);

        // Only checks when a status file exists and the global privacy-code flag is set; otherwise
        // resuming never prompts.
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this)) && ILBParamStatus.getInstance().getFlagPrivacyCode()) {
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils
                        .getStatusFilePath(this)));

                // Both the check flag and the code must be present in the status file before the
                // check flag is read.
                if (!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode))
                        && !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))) {
                    if (jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
                        Intent intent = new Intent(this, PrivacyCodeActivity.class);
                        // FLAG_ACTIVITY_NO_HISTORY keeps the privacy-code screen out of the back
                        // stack once the user leaves it. The extra tells it which activity to
                        // return to.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        intent.putExtra(getResources().getString(R.string.ExtraBackActivityName),
                                "com.zenrilix.ileberryapk.activities.MeInfoActivity");

                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                mLogger.error("onResume occur JSONException", e);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters the receiver created in the matching onStart.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatService.onPause(this);
    }

    /**
     * get user info from user_info.db in local file system.if can't get user info from local file system re-get user
     * info from server
     */
    private String getUserInfoValue(int resId, int defaultResId) {

        // Reads one field from the per-user info JSON file, named by a string resource. If the
        // file cannot be parsed, or the field is missing, it starts a server fetch for the user
        // info and returns the default resource string. An empty stored value also yields the
        // default.
        String ret = null;

        try {
            JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(ILBUtils.getUID())
                    + File.separator + ILBConfig.instance().getUserInfoDB()));
            // getString throws JSONException when the key is absent, so a missing field also
            // triggers the server re-fetch below.
            ret = jsonObj.getString(getResources().getString(resId));
        } catch (JSONException e) {
            // Records start time, IP and timestamp under one timing key before starting the
            // request.
            mLogger.error("parse user info from userInfo.db occur JSONException. will re-get user info", e);

            // get user info
            ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
            long timestamp = System.currentTimeMillis();
            timekeeper.addStartTime(getResources().getString(R.string.TimeFlagGetUserInfo));
            timekeeper.setIP(getResources().getString(R.string.TimeFlagGetUserInfo), ILBUtils.getIP());
            timekeeper.setTimestamp(getResources().getString(R.string.TimeFlagGetUserInfo), timestamp);

            // The fetch is asynchronous and this call still returns the default. The fetched data
            // only shows after a later read of the file.
            ILBPostMethodUtils.getUserInfo(ILBUtils.getUID(), this);
        }

        // Null and empty both fall back to the default resource string.
        if ((ret == null) || (ret != null && ret.equals(""))) {
            ret = getResources().getString(defaultResId);
        }

        return ret;
    }

    /**
     * Read-modify-write of the whole user info JSON: the file is parsed, one key set, and the full
     * object written back. Failures are only logged, so the caller goes on to post the server
     * update regardless.
     */
    private void saveToFile(String newValue, int res) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator
                    + ILBConfig.instance().getUserInfoDB()));
            // put replaces any existing value under the same key, so repeated edits keep one entry
            // per field.
            jsonObject.put(getResources().getString(res), newValue);

            ILBFileUtils.writeToFile(ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator
                    + ILBConfig.instance().getUserInfoDB(), jsonObject.toString());
        } catch (JSONException e) {
            mLogger.error("while save " + newValue + " to user_info.db occur JSONException ", e);
        } catch (IOException e) {
            mLogger.error("while save " + newValue + " to user_info.db occur IOException ", e);
        }

    }

    /**
     * Posts one changed field to the server. The UID comes from the status file, and the form maps
     * the form name to a map holding that UID and the field. The reply arrives in callback. A
     * JSONException from reading the status file propagates to the caller and nothing is sent.
     */
    private void updateDB(String newValue, int res) throws JSONException {
        JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));

        // getString throws if the status file has no UID, aborting the post.
        String uid = jsonObject.getString(getResources().getString(R.string.FormEntryUID));

        Map<String, Map<String, String>> updatePersonalInfoForm = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        data.put(getResources().getString(R.string.FormEntryUID), uid);
        data.put(getResources().getString(res), newValue);

        // The outer map key names the form; the inner map holds its fields.
        updatePersonalInfoForm.put(getResources().getString(R.string.FormNameUpdatePersonalInfoForm), data);

        ILBHttpParam httpParam = new ILBHttpParam(this, getResources().getString(R.string.URLUpdatePersonalInfoForm),
                true, updatePersonalInfoForm);
        ILBAsyncTask task = new ILBAsyncTask(this);
        task.setCallbackListener(this);
        // Runs off the UI thread; the result is delivered to callback on this activity.
        task.execute(httpParam);
    }

    /**
     * Order matters: the local file is updated first so the screen's source of truth changes even
     * if the server post then fails.
     */
    private void saveAndUpdate(String newValue, int res) throws JSONException {
        saveToFile(newValue, res);
        updateDB(newValue, res);
    }

    /**
     * Opens a text dialog; on OK the text is shown, saved and posted. An empty entry is still
     * saved and posted as an empty string.
     */
    public void nickname(View v) {
        final EditText etNickname = new EditText(this);

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.MeInfoNickname))
                .setIcon(android.R.drawable.ic_dialog_info).setView(etNickname)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvNickname.setText(etNickname.getText().toString());
                        try {
                            // The same string is shown, stored and posted, so all three stay
                            // consistent.
                            saveAndUpdate(etNickname.getText().toString(), R.string.FormEntryNickname);
                        } catch (JSONException e) {
                            mLogger.error("update nickname occur JSONException", e);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.dialogCancel), null).show();
    }

    /**
     * Goes through the managed dialog mechanism, which calls onCreateDialog with DATE_ID the first
     * time.
     */
    public void birthday(View v) {

        showDialog(DATE_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DATE_ID:
            // The year, month and day arguments are the picker's initial date. The month is
            // zero-based, like the listener's monthOfYear.
            dialog = new DatePickerDialog(this, onDateSetListener, 2011, 7, 20);
            break;
        default:
            break;
        }
        return dialog;
    }

    public void gender(View v) {

        // Preselects the current index; each tap goes straight to RadioOnClick, which saves and
        // closes, so there is no OK button.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.MeInfoGender))
                .setSingleChoiceItems(genderArea, mOnClick.getIndex(), mOnClick).create();
        alertDialog.show();

    }

    @Override
    public void callback(String httpResult) {
        // A null result is treated as a failed update and only shows the failure toast.
        if (httpResult != null) {

            try {

                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);

                // Any status below 303 counts as success, so 2xx codes as well as 300 to 302 show
                // the success toast.
                if (statusCode < 303) {

                    Toast.makeText(this, getResources().getString(R.string.toast_txt_update_userinfo_succ),
                            Toast.LENGTH_SHORT).show();

                    String jsonValue = ILBNetworkUtils.getResponseData(httpResult);
                    JSONObject valueParser = new JSONObject(jsonValue);
                    
                    // getString throws when "sign" is absent. The exception is caught below, after
                    // the success toast has already been shown.
                    if (valueParser.getString("sign").length()>0){
                        // add starting qcloud upload
                        String signDecode = new String(Base64.decode(valueParser.getString("sign"), Base64.DEFAULT));
                        ILBParamStatus.getInstance().setSign(signDecode);
                        mLogger.info("sign for qcloud received from server");
                        // upload image to cloud
                        ILBTencentCosUtils cosUtils = new ILBTencentCosUtils();
                        // Upload runs only when a non-empty sign was returned, which ties it to
                        // whichever reply carries one.
                        cosUtils.upload();
                    }              

                }
                // status code 303 or above
                else {
                    // The status code is appended to the failure message.
                    Toast.makeText(this,
                            getResources().getString(R.string.toast_txt_update_userinfo_fail) + " " + statusCode,
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                mLogger.error("in MeInfoActivity parse http result occur JSONException ", e);
            } catch (UnsupportedEncodingException e) {
                mLogger.error("in MeInfoActivity parse http result occur UnsupportedEncodingException ", e);
            } catch (IndexOutOfBoundsException e) {
                mLogger.error("other exception maybe");
            }

        } else {
            // Shown when the task returned no result.
            Toast.makeText(this, getResources().getString(R.string.toast_txt_update_userinfo_fail), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void updateProgress(Integer progress) {

    }

    /**
     * Gender dialog item listener that also stores the chosen index. For single-choice items,
     * whichButton is the tapped position, so 0 saves "M" and 1 saves "F".
     */
    class RadioOnClick implements Dialog.OnClickListener {

        int index;

        public RadioOnClick(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The index is updated before the switch so later readers, such as the next gender
            // dialog, see the new choice.
            setIndex(whichButton);

            Resources res = MeInfoActivity.this.getResources();

            try {
                switch (index) {
                case 0:

                    Bitmap bmpMan = BitmapFactory.decodeResource(res, R.drawable.ic_me_info_man);
                    ivGender.setImageBitmap(bmpMan);

                    // Stores "M" locally and posts it, the same value onCreate maps back to index
                    // 0.
                    saveAndUpdate("M", R.string.FormEntryGender);

                    break;
                case 1:

                    Bitmap bmpWoman = BitmapFactory.decodeResource(res, R.drawable.ic_me_info_woman);
                    ivGender.setImageBitmap(bmpWoman);

                    saveAndUpdate("F", R.string.FormEntryGender);

                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                mLogger.error("update gender occur JSONException", e);
            }

            // Dismissed in every case, including a JSONException, since the dialog has no button
            // of its own.
            dialog.dismiss();
        }
    }

    /**
     * Same flow as nickname, but for e-mail. When login is by e-mail this row is unclickable, so
     * it is not reachable.
     */
    public void mailbox(View v) {
        final EditText etMailbox = new EditText(this);
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.MeInfoEMail))
                .setIcon(android.R.drawable.ic_dialog_info).setView(etMailbox)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvMailbox.setText(etMailbox.getText().toString());
                        try {
                            saveAndUpdate(etMailbox.getText().toString(), R.string.FormEntryEmail);
                        } catch (JSONException e) {
                            mLogger.error("update email occur JSONException", e);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.dialogCancel), null).show();
    }

    /**
     * Same flow as nickname, but for the phone field; locked when login is by phone.
     */
    public void telephone(View v) {
        final EditText etTelephone = new EditText(this);

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.MeInfoMobile))
                .setIcon(android.R.drawable.ic_dialog_info).setView(etTelephone)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvTelephone.setText(etTelephone.getText().toString());
                        try {
                            saveAndUpdate(etTelephone.getText().toString(), R.string.FormEntryMobile);
                        } catch (JSONException e) {
                            mLogger.error("update mobile occur JSONException", e);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.dialogCancel), null).show();
    }

    /**
     * Dialog with old and two new privacy code fields. When the new entries match and are at least
     * 8 characters, it hashes the old and new values and posts them with the UID. The reply goes
     * through callback.
     */
    public void resetPrivacyCode(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.activity_me_info_reset_password, null);
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.MeInfoRestPassword)).setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EditText etPasswordOld = (EditText) view
                                .findViewById(R.id.activity_me_info_reset_password_et_old);
                        EditText etPasswordNew1 = (EditText) view
                                .findViewById(R.id.activity_me_info_reset_password_et_new1);
                        EditText etPasswordNew2 = (EditText) view
                                .findViewById(R.id.activity_me_info_reset_password_et_new2);

                        String strOld = etPasswordOld.getText().toString();
                        String strNew1 = etPasswordNew1.getText().toString();
                        String strNew2 = etPasswordNew2.getText().toString();

                        // On a mismatch all three fields are cleared. The dialog closes anyway
                        // when OK is pressed, so the user must reopen it.
                        if (!strNew1.equals(strNew2)) {
                            Toast
                                    .makeText(
                                            MeInfoActivity.this,
                                            MeInfoActivity.this.getResources().getString(
                                                    R.string.toast_please_input_the_same_new_password),
                                            Toast.LENGTH_SHORT).show();
                            // Clears the old entry as well, not just the two new ones.
                            etPasswordOld.setText("");
                            etPasswordNew1.setText("");
                            etPasswordNew2.setText("");
                        } else {

                            // The length rule applies to the new code only, measured in chars
                            // before encoding.
                            if (strNew1.length() < 8) {
                                Toast
                                        .makeText(MeInfoActivity.this,
                                                MeInfoActivity.this.getResources().getString(R.string.hintPasswordEight),
                                                Toast.LENGTH_SHORT).show();
                            } else {

                                try {
                                    JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils
                                            .getStatusFilePath(MeInfoActivity.this)));

                                    String username = jsonObject.getString(MeInfoActivity.this.getResources().getString(
                                            R.string.JSONEntryUsername));

                                    // The salt is the MD5 of the login name. Both substrings below
                                    // need it to be at least 16 characters long.
                                    String salt = ILBMD5Util.MD5(username);

                                    // Each code becomes MD5(first 8 salt chars + MD5(Base64(code)
                                    // + MD5(username)) + salt chars 8 to 15). Old and new use the
                                    // identical recipe, so the server can compare against its
                                    // stored form.
                                    String cipherOldPassword = ILBMD5Util.MD5(salt.substring(0, 8)
                                            + ILBMD5Util.MD5(FastBase64.encodeToString(strOld.getBytes(), false)
                                                    + ILBMD5Util.MD5(username)) + salt.substring(8, 16));
                                    String cipherNewPassword = ILBMD5Util.MD5(salt.substring(0, 8)
                                            + ILBMD5Util.MD5(FastBase64.encodeToString(strNew1.getBytes(), false)
                                                    + ILBMD5Util.MD5(username)) + salt.substring(8, 16));

                                    String uid = jsonObject.getString(MeInfoActivity.this.getResources().getString(
                                            R.string.FormEntryUID));

                                    Map<String, Map<String, String>> updatePersonalInfoForm = new HashMap<String, Map<String, String>>();
                                    Map<String, String> data = new HashMap<String, String>();
                                    data.put(MeInfoActivity.this.getResources().getString(R.string.FormEntryUID), uid);
                                    data.put(
                                            MeInfoActivity.this.getResources().getString(R.string.FormEntryPassword),
                                            cipherOldPassword);
                                    // The hashed new code is sent under both confirmation keys,
                                    // since equality was already checked on the device.
                                    data.put(MeInfoActivity.this.getResources()
                                            .getString(R.string.MeInfoPassword1), cipherNewPassword);
                                    data.put(MeInfoActivity.this.getResources()
                                            .getString(R.string.MeInfoPassword2), cipherNewPassword);

                                    updatePersonalInfoForm
                                            .put(MeInfoActivity.this.getResources().getString(
                                                    R.string.FormNameUpdatePersonalInfoForm), data);

                                    ILBHttpParam httpParam = new ILBHttpParam(MeInfoActivity.this, MeInfoActivity.this
                                            .getResources().getString(R.string.URLUpdatePersonalInfoForm), true,
                                            updatePersonalInfoForm);
                                    ILBAsyncTask task = new ILBAsyncTask(MeInfoActivity.this);
                                    task.setCallbackListener(MeInfoActivity.this);
                                    // The reply is handled by the same callback as profile edits,
                                    // so it shows the same success or failure toasts.
                                    task.execute(httpParam);
                                } catch (JSONException e) {
                                    mLogger.error("update user password occur IOException ", e);
                                }
                            }

                        }
                    }

                }).setNegativeButton(getResources().getString(R.string.dialogCancel), null).show();
    }

    /**
     * Returns to MeActivity. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
     * MeActivity instead of stacking a new one.
     */
    public void back(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MeActivity.class);
        // Request code 0 is not handled in onActivityResult.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
    }

    /**
     * First step of the avatar flow: pick an image from external media. The result comes back with
     * request code 1.
     */
    public void change(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1 is matched in onActivityResult to launch cropping.
        startActivityForResult(intent, 1);
    }

    /**
     * Second step: asks a crop activity for a square region returned inline as a bitmap. The
     * result comes back with request code 200.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect and a 150x150 output give a small square image suited to the circular view.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // return-data asks for the bitmap in the result intent's "data" extra, which
        // onActivityResult reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the gallery pick and 200 the crop; other codes, such as 0 from back, are
        // ignored.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                cropImage(uri);
            }

        } else if (200 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the cropped bitmap placed in the "data" extra because return-data was set.
                Bitmap bmap = data.getParcelableExtra("data");
                circleImageView.setImageBitmap(bmap);

                // Shows the new image first, then persists it and posts its derived name.
                updateUserPhoto(bmap);
            }
        }
    }

    /**
     * Saves the cropped avatar as photo.png in the user's picture directory, after moving any
     * existing file to a name suffixed with the current milliseconds. It then sets the cloud photo
     * name to the first 17 characters of the MD5 of the PNG data and posts it as the photo field.
     */
    private void updateUserPhoto(Bitmap bmap) {

        // $USER_DIR$/UID/picfilename/
        String userPhotoFileName = ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator
                + ILBConfig.instance().getPicFileDir() + File.separator + "photo.png";

        // An existing photo is kept under a timestamped name instead of being overwritten.
        if (ILBFileUtils.fileExists(userPhotoFileName)) {
            // back up user's photo file if it exists
            String backupUserPhoto = userPhotoFileName + "." + System.currentTimeMillis();
            ILBFileUtils.renameFile(userPhotoFileName, backupUserPhoto);
        }

        // Checked again after the rename: the new photo is written only when no file remains at
        // that path.
        if (!ILBFileUtils.fileExists(userPhotoFileName)) {
            // if there no user photo then save it
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bmap.compress(Bitmap.CompressFormat.PNG, 90, baos);

            try {
                ILBFileUtils.savePNGFile(baos.toByteArray(), userPhotoFileName);

                // calculate photoName's MD5
                String photoContent = baos.toString();
                // The MD5 is taken over the byte stream converted to a String with the platform
                // charset. substring(0, 17) needs the digest to be at least 17 characters.
                String photoName = ILBMD5Util.MD5(photoContent).substring(0, 17);

                ILBParamStatus.getInstance().setCosPhotoName(photoName);
                // Stored in the status singleton before the post, so a later upload started from
                // callback can use the same name.
                updateDB(photoName, R.string.FormEntryPhoto);

            } catch (IOException e) {
                mLogger.error("update user photo occur IOException ", e);
            } catch (JSONException e) {
                mLogger.error("update user photo occur JSONException", e);
            }

        }
    }
}
