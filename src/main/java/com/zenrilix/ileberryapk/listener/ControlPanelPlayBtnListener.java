/*
 * Handles taps on the control panel's play button, switching a Bluetooth device between playing
 * the selected mode and stopped. If no modes are loaded, a tap fetches the mode list from the
 * server instead. The reply comes back through callback, which hands it to the sign-in parser and
 * rebuilds the view flow. Otherwise the activity's Bluetooth state decides whether to enable
 * Bluetooth, start a scan, or send the mode's command through the service client. A successful
 * send starts or ends a statistics event, records the click time and runs a scale-and-move
 * animation. The animation listener flips the shared playing flag, sets whether the view flow can
 * switch, swaps the button image and writes the play status to the status file. The coordinate and
 * scale setters should be called before the first play tap, because the animations read those
 * fields.
 */
package com.zenrilix.ileberryapk.listener;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.callback.LoginAndGetModeListCallback;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.ModeItem;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

public class ControlPanelPlayBtnListener implements View.OnClickListener, ILBAsyncCallbackListener{
    /**
     * Always cast to ControlPanelActivity before use, for its mode manager, Bluetooth state,
     * service client and view flow methods, so it must be that activity.
     */
    private Activity mActivity;
    private Logger mLogger;
    /**
     * While stopped, the button sits at this centre position; starting play moves it from here to
     * the left-top position, and stopping moves it back.
     */
    private float mPlayBtnCenterX;
    private float mPlayBtnCenterY;
    private float mLeftTopX;
    private float mLeftTopY;
    /**
     * Scale factor the button shrinks or grows to while playing; stopping animates it back to 1.0.
     */
    private float mScaleRatio;

    public void setBtnCenterCoordinate(float x, float y) {
        mPlayBtnCenterX = x;
        mPlayBtnCenterY = y;
    }

    public void setBtnLeftTopCoordinate(float x, float y) {
        mLeftTopX = x;
        mLeftTopY = y;
    }

    public void setScaleRatio(float ratio) {
        mScaleRatio = ratio;
    }

    public ControlPanelPlayBtnListener(Activity activity) {
        mActivity = activity;
        mLogger = Logger.getLogger(ControlPanelPlayBtnListener.class);
    }

    // controller panel play button
    @Override
    public void onClick(View v) {
        ModeManager modeManager = ((ControlPanelActivity)mActivity).mModeManager;
        // With no modes there is nothing to play. The button is never made unclickable on this
        // branch, so the user can tap again once the server reply has filled the list.
        if (modeManager.getModes().isEmpty()) {
            Toast.makeText(mActivity, mActivity.getResources()
                    .getString(R.string.toast_no_mode), Toast.LENGTH_LONG)
                    .show();
            mLogger.info("modes info list is null start get from server");
            getModeInfoFromServer();
        } else {
            // If the mode pictures are not on screen, the view flow is rebuilt from the current
            // list before going on.
            if (((ControlPanelActivity) mActivity).isNotShowModePics()) {
                mLogger.info("mode pics not show so re-initViewFlow " +
                        modeManager.getModes().size());
                for (ModeItem mi : modeManager.getModes()) {
                    mLogger.info(mi.getPicFileName());
                }
                ((ControlPanelActivity) mActivity).initViewFlow();
            }
            final Button button = (Button) v;
            // Blocks repeat taps while a command or animation is in flight. Every branch below
            // either makes the button clickable again at once or leaves that to an animation's
            // onAnimationEnd.
            button.setClickable(false);
            long ts = System.currentTimeMillis();

            if (!ILBClickInfoManager.getInstance().isPlaying()) {
                // not begin play
                final ILBBleService.State state = ((ControlPanelActivity)mActivity).getState();
                mLogger.info("click ply button current status=" + state.toString());
                // With Bluetooth off or unknown, the activity is asked to enable it, and nothing
                // is sent.
                if (state == ILBBleService.State.BLUETOOTH_OFF ||
                        state == ILBBleService.State.UNKNOWN) {
                    mLogger.info("click play btn but bluetooth is off so enable it first");
                    ((ControlPanelActivity)mActivity).enableBluetooth(false);
                    button.setClickable(true);
                } else if (state == ILBBleService.State.CONNECTING ||
                            state == ILBBleService.State.CONNECTED) {
                    if (state == ILBBleService.State.CONNECTED) {
                        mLogger.info("start playing " + ts);
                        // start play mode
                        ModeItem currentMode = ModeManager.getInstance()
                                .getModeItemAt(ModeManager.getInstance().getCurrentModeIdx());
                        ILBParamStatus.getInstance().setProMid(currentMode.getID());

                        // The mode id goes into the play info properties as "mid", so the begin
                        // event here and the end event sent on stop carry the same id.
                        ILBParamStatus.getInstance().getProPlayInfo()
                                .setProperty("mid", Integer.toString(
                                        ILBParamStatus.getInstance().getProMid()));
                        StatService.trackCustomBeginKVEvent(ILBContextUtil.getInstance(), "play_mode",
                                ILBParamStatus.getInstance().getProPlayInfo());

                        String modeCmd = currentMode.getCommand();
                        // The command is sent before any click or animation state changes. If the
                        // service connection is lost, the method returns with the button clickable
                        // again and the playing flag unchanged.
                        try {
                            ((ControlPanelActivity)mActivity).mServiceClient.sendBleReq(modeCmd);
                        } catch (RemoteException e) {
                            mLogger.error("Lost connection to service", e);
                            button.setClickable(true);
                            return;
                        }
                        ILBClickInfoManager.getInstance().clickStart(ts);

                        // animation #1 scale
                        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, Button.SCALE_X, 1.0f, mScaleRatio);
                        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, Button.SCALE_Y, 1.0f, mScaleRatio);

                        AnimatorSet scaleAnimator = new AnimatorSet();
                        scaleAnimator.playTogether(scaleXAnimator, scaleYAnimator);
                        // This stage shrinks the button to mScaleRatio in both axes over the scale
                        // duration.
                        scaleAnimator.setDuration(ILBConst.ILB_SCALE_ANIMATION_DURATION_MS);

                        // animation #2 translate
                        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(v, Button.X, mPlayBtnCenterX, mLeftTopX);
                        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(v, Button.Y, mPlayBtnCenterY, mLeftTopY);
                        AnimatorSet translateAnimator = new AnimatorSet();
                        translateAnimator.setInterpolator(new AnticipateInterpolator());
                        translateAnimator.setStartDelay(ILBConst.ILB_SCALE_ANIMATION_DURATION_MS);
                        translateAnimator.playTogether(translateXAnimator, translateYAnimator);
                        translateAnimator.setDuration(ILBConst.ILB_MOVE_ANIMATION_DURATION_MS);
                        // The playing flag flips only when the move stage starts, not at the tap.
                        // Until then the button stays unclickable, so isPlaying cannot be read
                        // mid-transition by a second tap.
                        translateAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // The status saved below is read back from ILBClickInfoManager
                                // after startPlaying, not passed in as a fixed true.
                                ILBClickInfoManager.getInstance().startPlaying();
                                ViewFlow viewFlow = mActivity.findViewById(R.id.viewFlow);
                                if (viewFlow != null) {
                                    mLogger.info("set viewFlow enable to switch");
                                    viewFlow.setSwitchable(true);
                                } else {
                                    mLogger.warn("unable to found R.id.viewFlow");
                                }
                                button.setBackgroundResource(R.drawable.bg_pause);
                                // record play status
                                recordPlayingStatusToFile(
                                        ILBClickInfoManager.getInstance().isPlaying());
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The button accepts taps again only once the move has finished.
                                button.setClickable(true);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }

                        });
                        // Both sets start together; the delay on the move set is what orders them.
                        scaleAnimator.start();
                        translateAnimator.start();
                    } else {
                        // While still connecting, the tap is only logged and undone, so the user
                        // can tap again once connected.
                        mLogger.warn("current state is " + state + " user click play btn");
                        button.setClickable(true);
                    }
                } else {
                    // Any other state is taken as no known device, so a scan is started. The
                    // button is re-enabled even if the scan request fails.
                    mLogger.info("click play but not connect device so scan first");
                    try {
                        ((ControlPanelActivity)mActivity).mServiceClient.startScan();
                    } catch (RemoteException e) {
                        mLogger.error("Lost connection to service", e);
                    }
                    button.setClickable(true);
                }
            } else if (ILBClickInfoManager.getInstance().isPlaying()) {
                mLogger.info("stop playing ts=" + ts);
                // The stop command string is read from resources. If the send fails, the method
                // returns at once, the playing flag stays set, and no end event or animation
                // happens.
                try {
                    ((ControlPanelActivity)mActivity).mServiceClient.sendBleReq(
                            mActivity.getResources().getString(R.string.BLECommandStop));
                } catch (RemoteException e) {
                    mLogger.error("Lost connection to service", e);
                    button.setClickable(true);
                    return;
                }
                // player stop info
                ILBParamStatus.getInstance().getProPlayInfo()
                        .setProperty("mid", Integer.toString(
                                ILBParamStatus.getInstance().getProMid()));
                // Ends the "play_mode" event begun on start, using the "mid" just put back into
                // the play info.
                StatService.trackCustomEndKVEvent(ILBContextUtil.getInstance(), "play_mode",
                        ILBParamStatus.getInstance().getProPlayInfo());
                ILBClickInfoManager.getInstance().clickStop(ts);

                // animation #1 translate
                ObjectAnimator translateXAnimator = ObjectAnimator
                        .ofFloat(v, Button.X, mLeftTopX, mPlayBtnCenterX);
                ObjectAnimator translateYAnimator = ObjectAnimator
                        .ofFloat(v, Button.Y, mLeftTopY, mPlayBtnCenterY);
                AnimatorSet translateAnimator = new AnimatorSet();
                translateAnimator.setDuration(ILBConst.ILB_MOVE_ANIMATION_DURATION_MS);
                translateAnimator.playTogether(translateXAnimator, translateYAnimator);
                // Stopping reverses the start sequence: the button slides back to centre after 250
                // ms, then grows back from mScaleRatio to 1.0 with a bounce after 850 ms.
                translateAnimator.setStartDelay(250);
                // animation #2 scale
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, Button.SCALE_X, mScaleRatio, 1.0f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, Button.SCALE_Y, mScaleRatio, 1.0f);
                AnimatorSet scaleAnimator = new AnimatorSet();
                scaleAnimator.setDuration(ILBConst.ILB_SCALE_ANIMATION_DURATION_MS);
                scaleAnimator.setInterpolator(new BounceInterpolator());
                scaleAnimator.setStartDelay(850);
                scaleAnimator.playTogether(scaleXAnimator, scaleYAnimator);
                // The listener is on the scale set, the later-starting stage. The playing flag,
                // view flow lock, start image and saved status all change when that scale starts
                // at 850 ms. The button becomes clickable when the scale ends.
                scaleAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        ILBClickInfoManager.getInstance().stopPlaying();
                        ViewFlow viewFlow = mActivity.findViewById(R.id.viewFlow);
                        if (viewFlow != null) {
                            mLogger.info("set viewFlow un-enable to switch");
                            viewFlow.setSwitchable(false);
                        } else {
                            mLogger.warn("unable to found R.id.viewFlow");
                        }
                        button.setBackgroundResource(R.drawable.bg_start);
                        // record play status
                        recordPlayingStatusToFile(
                                ILBClickInfoManager.getInstance().isPlaying());
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        button.setClickable(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                scaleAnimator.start();
                translateAnimator.start();
            } else {
                Toast.makeText(mActivity, "not connect dev yet.", Toast.LENGTH_SHORT).show();
                ILBClickInfoManager.getInstance().stopPlaying();
                button.setClickable(true);
            }
        }
    }

    /**
     * Updates only the play-status entry of the existing status JSON and writes the whole object
     * back. If the file is missing, nothing is written. Parse or IO errors are logged and leave
     * the file as it was.
     */
    private void recordPlayingStatusToFile(boolean isPlaying) {
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mActivity))) {
            try {
                JSONObject jsonObj = new JSONObject(ILBFileUtils
                        .readFromFile(ILBFileUtils.getStatusFilePath(mActivity)));
                jsonObj.put(ILBContextUtil.getInstance()
                        .getResources().getString(R.string.JSONEntryPlayStatus), isPlaying);
                ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mActivity), jsonObj.toString());
            } catch (JSONException e) {
                mLogger.error("recordPlayingStatus occur JSONException", e);
            } catch (IOException e) {
                mLogger.error("recordPlayingStatus occur IOException", e);
            }
        }
    }

    /**
     * The reply is parsed as the sign-in parses it, into ModeManager and the mode file, and then
     * the view flow is rebuilt whatever the response was.
     */
    @Override
    public void callback(String httpResult) {
        mLogger.info("ControlPanelPlayBtnListener callbak notify");
        new LoginAndGetModeListCallback(readUID()).callback(httpResult);
        ((ControlPanelActivity)mActivity).initViewFlow();
    }

    @Override
    public void updateProgress(Integer progress) {
        // Progress from the async fetch is not shown.
        return;
    }

    /**
     * Called from onClick when the mode list is empty. The request runs in the background, and its
     * result reaches callback on this same listener.
     */
    private void getModeInfoFromServer() {
        // The parser reads the timing entry of the user-info fetch, which a start without a
        // sign-in never made.
        ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
        timekeeper.addStartTime(mActivity.getResources().getString(R.string.TimeFlagGetUserInfo));
        timekeeper.setIP(mActivity.getResources().getString(R.string.TimeFlagGetUserInfo), ILBUtils.getIP());
        Map<String, Map<String, String>> modeSelectForm = buildModeSelectForm();
        ILBHttpParam httpParam = new ILBHttpParam(mActivity,
                mActivity.getResources().getString(R.string.URLModeSelect),
                true, modeSelectForm);
        // A new task is created for each fetch, and this listener is registered as its callback
        // target.
        ILBAsyncTask taskExecutor = new ILBAsyncTask(mActivity);
        taskExecutor.setCallbackListener(this);
        taskExecutor.execute(httpParam);
    }

    /**
     * The uid stays empty when the status file is missing or the key lookup throws JSONException.
     */
    private String readUID() {
        // Starts empty so a missing file or failed lookup still yields a string.
        String uid = "";
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mActivity))) {
            try {
                JSONObject jsonObj = new JSONObject(ILBFileUtils
                        .readFromFile(ILBFileUtils.getStatusFilePath(mActivity)));
                uid = (String)jsonObj
                        .get(mActivity.getResources().getString(R.string.JSONEntryUID));
            } catch (JSONException e) {
                mLogger.error("buildModeSelectForm occur JSONException", e);
            }
        }
        return uid;
    }

    /**
     * The form has the shape {FormNameModeSelect: {FormEntryUID: uid, FormEntryNum: "6"}}.
     */
    private Map<String, Map<String, String>> buildModeSelectForm() {
        // The uid is read fresh from the status file on each request rather than cached. callback
        // reads it again for the parser.
        String uid = readUID();
        Map<String, Map<String, String>> modeSelectForm = new HashMap<String, Map<String, String>>();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(mActivity.getResources().getString(R.string.FormEntryUID), uid);
        data.put(mActivity.getResources().getString(R.string.FormEntryNum),
                Integer.toString(ILBConst.ILB_SELECT_MODE_LIMIT_INIT));
        modeSelectForm.put(mActivity.getResources().getString(R.string.FormNameModeSelect),
                data);
        return modeSelectForm;
    }
}
