/*
 * Runs the four-digit privacy code screen: the activity reads its mode and return-target extras
 * into static fields, and its nested fragment lays out four one-digit boxes, moves focus between
 * them as digits are typed or deleted, and checks the full code against the status JSON file when
 * the fourth digit arrives. On a match it starts either the named return activity or
 * ControlPanelActivity and clears the privacy-code flag in ILBParamStatus; on a mismatch it shakes
 * and clears the boxes. The static fields must be set by onCreate before the fragment's watcher
 * reads mBackActivityName, and forget() offers a way out by resetting the saved login state and
 * opening LoginActivity.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPersistentCookieStore;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐私码界面
 * 
 */

public class PrivacyCodeActivity extends BasicActivity {

    /**
     * Static so the static nested fragment can read them; both are overwritten from the launching
     * intent in every onCreate, and mSettingMode defaults to false when the extra is absent.
     */
    static boolean mSettingMode = false;
    /**
     * Fully qualified class name the fragment starts after a correct code; null or empty means
     * ControlPanelActivity, and it may be null when the intent lacks the extra.
     */
    static String mBackActivityName = "";
    private Logger mLogger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_code);
        // 把当前activity加入到activitylist中
        ILBActivityManager.getInstance().addActivity(this);

        if (savedInstanceState == null) {
            // Adds the fragment only on first creation; after a recreation the fragment manager
            // restores the existing fragment, so adding again would stack a second copy.
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
        mLogger = Logger.getLogger(PrivacyCodeActivity.class);

        Intent intent = getIntent();
        // Both extra keys come from string resources, so the caller must use the same resource
        // names when putting them.
        mSettingMode = intent.getBooleanExtra(this.getResources().getString(R.string.ExtraSettingPrivacyCode), false);
        mBackActivityName = intent.getStringExtra(this.getResources().getString(R.string.ExtraBackActivityName));

        mLogger.info("xxxxxxxxxxxxxx start load PersistentCookie");

        // preloading the cookie
        ILBPersistentCookieStore.getInstance();

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Broadcasts only when this screen was opened to return to ControlPanelActivity; the
            // null check covers intents started without the return-name extra.
            if ((mBackActivityName != null) && (mBackActivityName.equals("com.zenrilix.ileberryapk.activities.ControlPanelActivity"))) {
                sendBroadcast(new Intent("BLUE_TOOTH"));
            }
        } catch (Exception e) {
            mLogger.error("we can't find mBackActivityName", e);
        }
    }


    /**
     * Reads the status JSON, sets the check-privacy-code and login-status entries to false, writes
     * it back and opens LoginActivity with request code 0 so the result can be told apart as
     * coming from this screen.
     */
    public void forget(View v) throws IOException {
        // 忘记密码
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
            jsonObject.put(this.getResources().getString(R.string.JSONEntryCheckPrivacyCode), false);
            // 记录用户退出登录信息
            jsonObject.put(this.getResources().getString(R.string.JSONEntryLoginStatus), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(this), jsonObject.toString());

        Intent intent = new Intent();
        intent.setClass(PrivacyCodeActivity.this, LoginActivity.class);
        startActivityForResult(intent, 0);// 0表示来自验证隐私码界面
    }

    /**
     * Holds the entered digits between keystrokes; root is kept so shake() and clearAllEditText()
     * can find the boxes outside onCreateView.
     */
    public static class PlaceholderFragment extends Fragment {

        /** 保存输入或者设置的四位数验证码。 */
        int[] privacyCode = new int[4];

        View root;

        /**
         * Assigned only in the constructor within this code.
         */
        boolean again;

        String code1;

        public PlaceholderFragment() {
            // 初始化将验证码位置数组各数字-1
            for (int i = 0; i < privacyCode.length; i++) {
                privacyCode[i] = -1;
            }
            root = null;
            again = false;
            code1 = "";
        }

        /**
         * 对于隐私码输入框的设置
         * 
         * @param et
         * @param width
         * @param height
         * @param marginValue
         * @param position
         */
        private void initEditText(EditText et, int width, int height, int marginValue, int position) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // Places boxes side by side from a 20 px left inset; with a box width of 252 and
            // margin 10, position 1 starts at 20, position 2 at 282, position 3 at 544 and
            // position 4 at 806, all 10 px from the top.
            params.setMargins((position - 1) * width + 20 + (position - 1) * marginValue, marginValue, 0, 0);
            et.setLayoutParams(params);
            // 单行
            et.setMaxLines(1);
            // 文本居中
            et.setGravity(Gravity.CENTER);
            // 输入框只能输入一位
            InputFilter filter = new InputFilter.LengthFilter(1);
            et.setFilters(new InputFilter[] {
                filter
            });
            // 只允许输入数字
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_privacy_code, container, false);
            root = rootView;
            Point outSize = new Point();
            WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(outSize);
            int basicMargin = 10;
            // Splits the screen width into four equal squares after two 20 px side insets and
            // three gaps; for a 1080 px wide display, (1080 - 40 - 30) / 4 = 252 with integer
            // division dropping the .5.
            int width = (outSize.x - 2 * 20 - 3 * basicMargin) / 4;


            final EditText et1 = rootView.findViewById(R.id.codeOne);
            final EditText et2 = rootView.findViewById(R.id.codeTwo);
            final EditText et3 = rootView.findViewById(R.id.codeThree);
            final EditText et4 = rootView.findViewById(R.id.codeFour);

            // 初始化数字输入框
            initEditText(et1, width, width, basicMargin, 1);
            initEditText(et2, width, width, basicMargin, 2);
            initEditText(et3, width, width, basicMargin, 3);
            initEditText(et4, width, width, basicMargin, 4);

            // 对于文本输入框添加监听器
            TextWatcher tw = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // One watcher serves all four boxes, so the focused box tells which digit
                    // changed; only a length of 1 counts, so clearing a box (length 0) stores
                    // nothing and moves no focus.
                    if (s.toString().length() == 1) {
                        if (et1.isFocused()) {
                            // Parsing cannot fail here because the box accepts only numeric input
                            // limited to one character.
                            setCode(Integer.parseInt(et1.getText().toString()), 0);
                            et1.clearFocus();
                            et2.requestFocus();
                        } else if (et2.isFocused()) {
                            setCode(Integer.parseInt(et2.getText().toString()), 1);
                            et2.clearFocus();
                            et3.requestFocus();
                        } else if (et3.isFocused()) {
                            setCode(Integer.parseInt(et3.getText().toString()), 2);
                            et3.clearFocus();
                            et4.requestFocus();
                        } else if (et4.isFocused()) {
                            // The fourth digit both stores and validates; the first three only
                            // store and advance focus.
                            boolean ret = setCodeAndValidate(Integer.parseInt(et4.getText().toString()), 3);
                            // 验证密码并在成功时跳转到手机控遥控器页面
                            if (!ret) {
                                // 密码错误，震动提示
                                shake();
                            } else {
                                Intent intent;

                                if ((mBackActivityName == null) || (mBackActivityName.equals(""))) {
                                    // 密码正确，跳转到到手机控遥控器页面
                                    intent = new Intent(getActivity(), ControlPanelActivity.class);
                                } else {
                                    try {
                                        // The return target is resolved by reflection from its
                                        // class name; NO_HISTORY and CLEAR_TOP are added only on
                                        // this path, and an unknown name falls back to
                                        // ControlPanelActivity without those flags.
                                        Class<?> backActivityClass = Class.forName(mBackActivityName);
                                        intent = new Intent(getActivity(), backActivityClass);

                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    } catch (ClassNotFoundException e) {
                                        intent = new Intent(getActivity(), ControlPanelActivity.class);
                                    }
                                }
                                startActivity(intent);

                                // 新的Activity已经启动，隐私码检验标记置为false，用于判断进入遥控界面时，应该已经校验过隐私码，不再校验
                                ILBParamStatus.getInstance().setFlagPrivacyCode(false);

                            }
                        }
                    }
                }
            };
            et1.addTextChangedListener(tw);
            et2.addTextChangedListener(tw);
            et3.addTextChangedListener(tw);
            et4.addTextChangedListener(tw);
            // 对于删除处理
            et2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        et2.getText().clear();
                        et2.clearFocus();
                        et1.requestFocus();
                        ret = true;
                    }
                    return ret;
                }
            });
            et3.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        et3.getText().clear();
                        et3.clearFocus();
                        et2.requestFocus();
                        ret = true;
                    }
                    return ret;
                }
            });
            et4.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        et4.getText().clear();
                        et4.clearFocus();
                        et3.requestFocus();
                        ret = true;
                    }
                    return ret;
                }
            });

            return rootView;
        }

        /**
         * idx must be 0 to 3; the value overwrites whatever digit was stored earlier at that
         * position.
         */
        private void setCode(int code, int idx) {
            privacyCode[idx] = code;
        }

        private void clearAllEditText() {
            EditText et1 = root.findViewById(R.id.codeOne);
            EditText et2 = root.findViewById(R.id.codeTwo);
            EditText et3 = root.findViewById(R.id.codeThree);
            EditText et4 = root.findViewById(R.id.codeFour);

            // Setting empty text fires the shared watcher with length 0, which does nothing, so
            // clearing never re-enters validation.
            et1.setText("");
            et2.setText("");
            et3.setText("");
            et4.setText("");

            et1.requestFocus();
        }

        /**
         * 输入的密码错误提示，四个输入框震动
         */
        private void shake() {
            EditText et1 = root.findViewById(R.id.codeOne);
            EditText et2 = root.findViewById(R.id.codeTwo);
            EditText et3 = root.findViewById(R.id.codeThree);
            EditText et4 = root.findViewById(R.id.codeFour);

            // 构造一个平移动画，来水平震动
            Animation shake = new TranslateAnimation(0, 5, 0, 0);
            shake.setInterpolator(new CycleInterpolator(5));
            shake.setDuration(300);

            et1.startAnimation(shake);
            et2.startAnimation(shake);
            et3.startAnimation(shake);
            et4.startAnimation(shake);

            // 震动之后，清空所有输入内容
            clearAllEditText();
        }

        /**
         * 获取输入的验证码并进行验证
         * 
         * @param code
         * @param idx
         * @return 返回true则验证通过，否则验证失败。
         */
        private boolean setCodeAndValidate(int code, int idx) {
            setCode(code, idx);
            return validate();
        }

        /**
         * 密码验证
         * 
         * @return boolean
         */
        private boolean validate() {
            boolean ret = false;
            String codeInput = new String();
            // Builds the entered code as a decimal string, so digits {1, 2, 3, 4} give "1234"; any
            // slot still at -1 is left out.
            for (int i = 0; i < 4; i++) {
                if (privacyCode[i] >= 0)
                    codeInput += privacyCode[i];
            }
            // 从文件读取验证码
            String codeStored = new String();
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(getActivity())));
                // A parse failure or missing entry is swallowed and codeStored keeps its empty
                // default, so the comparison below decides the result.
                codeStored = jsonObject.getString(this.getResources().getString(R.string.JSONEntryPrivacyCode));
            } catch (JSONException e) {
            }
            if (codeInput.equals(codeStored)) {
                ret = true;
            }
            return ret;
        }

    }

}
