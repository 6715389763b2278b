/*
 * Runs the login screen. Each time it starts, it clears stored cookies and sends a GET to the
 * login URL to get a fresh cookie and CSRF token. The user can then sign in by form, WeChat or QQ.
 * The form path hashes the password and posts it through ILBAsyncTask; callback receives the
 * reply, records the login status to a local status file, opens the next screen, requests user
 * info and finishes. ILBTimekeeper entries, keyed by resource strings, time each phase and copy
 * the IP and timestamp of the TimeFlagLogin entry. The status file is shared state: it decides
 * whether login skips the network, which screen opens next, and whether onPause posts phone info.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.callback.LoginAndPostPhoneInfoCallback;
import com.zenrilix.ileberryapk.callback.PreLoginGetCookieAndCsrfTokenCallback;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.TimeInfo;
import com.zenrilix.ileberryapk.listener.BaseTencentQQUiListener;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPersistentCookieStore;
import com.zenrilix.ileberryapk.utils.io.network.ILBPostMethodUtils;
import com.zenrilix.ileberryapk.utils.log.ILBLoggerUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 这就是登陆界面<br>
 * 需要启动的是：主界面{@code ControlPanelActivity}<br>
 * 
 */
public class LoginActivity extends BasicActivity implements
		ILBAsyncCallbackListener {
	
	// ==========================================
	private ProgressDialog mProgressDialog;

	public static ImageButton ibOther;
	
	/** 带参数表单，参数来源于此 */
	public static Map<String, Map<String, String>> phoneInfoForm;
	
	// ==========================================
	/** 登陆的时间戳 */
	private long mLoginTimestamp = 0;

	// ==========================================
	/**
	 * 引用日志系统
	 */
	private Logger mLogger;

	// ==========================================
	/**
	 * QQ登录参数
	 */
	private final String QQAPPID = "YOUR_QQ_APP_ID";
	
	/** QQ登录对象 */
	public static Tencent mTencent;

	// ==========================================
	/**
	 * 入口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 准备UI
		setContentView(R.layout.activity_login);
		
		// 这个顺便调用下
		ILBUtils.getIP();
		
		// The fragment is added only on a fresh start, because after recreation the
		// FragmentManager restores it and adding again would stack a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		// 日志初始化
		if (!ILBLoggerUtil.isInitialized()) {
			// The logger system must be initialized before Logger.getLogger below, and only once
			// per process, hence the isInitialized guard.
			ILBLoggerUtil.init();
		}
		mLogger = Logger.getLogger(LoginActivity.class);
		
		// 向微信注册
		ILBParamStatus.getInstance().setIWXAPI(
				WXAPIFactory.createWXAPI(this, ILBParamStatus.getInstance()
						.getAPP_ID_WX(), true));
		// The WeChat API object is kept in the ILBParamStatus singleton, so wxLogin depends on
		// this registration having run in onCreate first.
		ILBParamStatus.getInstance().getIWXAPI()
				.registerApp(ILBParamStatus.getInstance().getAPP_ID_WX());
		
		// 从其他地方，比如退出登录的企图时，提示用户的操作进度
		Intent intent = getIntent();
		if (intent.hasExtra(getResources().getString(
				R.string.intentExtraShowToast))) {
			// If the extra is missing, the default 500 routes the message to the failure text.
			int statusCode = intent.getIntExtra(
					getResources().getString(R.string.intentExtraStatusCode),
					500); // 这里是一个随之而来的整数，默认是错误的
			String msg;
			// The threshold splits codes into success and failure: a code of 200 yields source
			// name + operation + ok text, while 500 appends the failure text, the code itself and
			// the contact-admin text.
			if (statusCode < 303) {
				msg = intent.getStringExtra(getResources().getString(
						R.string.intentExtraFromActivity))
						+ getResources().getString(
								R.string.toast_txt_operation)
						+ getResources().getString(
								R.string.toast_txt_status_ok);
			} else {
				msg = intent.getStringExtra(getResources().getString(
						R.string.intentExtraFromActivity))
						+ getResources().getString(
								R.string.toast_txt_operation)
						+ getResources()
								.getString(R.string.toast_txt_status_fail)
						+ statusCode
						+ getResources().getString(
								R.string.toast_txt_contact_admin);
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		
		// This one dialog instance is reused by showProgressDialog, updateProgress, callback,
		// onStop and onResume, so it must exist before any of them runs.
		mProgressDialog = new ProgressDialog(this);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the screen becomes visible again, so the cookie and CSRF token
		// are fetched again on each return, not only on first launch.
		initCookieAndCsrfToken();
	}
	
	/**
	 * 表单还需要一些非常重要的，就是这个表单的接受者需要一些信息来识别，否则你提交的内容不知添加给谁了<br>
	 * 但是大多数执行这种操作之前已经有了，需要知道的是：{@code Cookie与CsrfToken}<br>
	 * 在登陆界面不会有这两个东西，所以需要自己执行一些操作:
	 * 1. 清空两个重要的东西之前的老值<br>
	 * 2. 执行预获取操作<br>
	 */
	private void initCookieAndCsrfToken() {
		// Cookie
		ILBPersistentCookieStore.getInstance().clear();
		
		// CsrfToken在获取Cookie的时候同样会取回来，只不过之前是执行的GET方法，这里同样需要执行这个方法
		
		// 两个一起获取
		ILBHttpParam param = new ILBHttpParam(LoginActivity.this,
				getResources().getString(R.string.URLLogin)
						+ "/"
						+ System.currentTimeMillis()
						+ (new Random().nextInt(1000)), // 加个千以内的随机数（重要！）
				false, null);
		// The URL gets a path suffix of the current milliseconds with a random 0 to 999 value
		// appended as digits; for example, millis 1000 and random 7 give "/10007", so repeated
		// requests use distinct URLs. The cookie store is cleared first so the old cookie is not
		// sent with this request.
		mLogger.info("param=" + param.toString());
		ILBAsyncTask task = new ILBAsyncTask(LoginActivity.this);
		// The reply goes to PreLoginGetCookieAndCsrfTokenCallback, not to this activity's
		// callback, so this GET never triggers the login result handling.
		task.setCallbackListener(new PreLoginGetCookieAndCsrfTokenCallback());
		task.execute(new ILBHttpParam[] {
			param
		});
	}
	
	/**
	 * 启动下一个活动
	 */
	private void startNextActivity() {
		boolean fileExists = ILBFileUtils
				.fileExists(ILBFileUtils.getStatusFilePath(this));
		JSONObject jsonObj;
		try {
			// When the status file is absent, nothing is started and the user stays on this
			// screen.
			if (fileExists) {
				jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils
						.getStatusFilePath(this)));
				Intent intent;
				// The isNull check comes first so that a missing privacy entry falls through to
				// ControlPanelActivity instead of throwing from getBoolean.
				if (!jsonObj
						.isNull(getResources().getString(
								R.string.JSONEntryCheckPrivacyCode))
						&& jsonObj.getBoolean(getResources().getString(
								R.string.JSONEntryCheckPrivacyCode))) {
					intent = new Intent(this, PrivacyCodeActivity.class);
				} else {
					intent = new Intent(LoginActivity.this,
							ControlPanelActivity.class);
				}
				startActivity(intent);
			}
		} catch (JSONException e) {
			mLogger.error("startNextActivity occur JSONException ", e);
		}
	}
	
	/**
	 * 显示登陆失败警告框，设置并确认用
	 * 
	 * @param statusCode
	 */
	private void showLoginFailWarnDialog(int statusCode) {
		final EditText usernameEditText = findViewById(R.id.editUsername);
		final EditText passwordEditText = findViewById(R.id.editPassword);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int msgId;
		// The dialog text depends on the code: 401 picks the wrong username or password message,
		// while 502 or any code of 500 and above picks the network message.
		if (statusCode < 500) { // 客户端错误
			msgId = R.string.dialogMsgLoginFailedByWrongUsernameOrPassword;
		} else { // 服务端错误
			msgId = R.string.dialogMsgLoginFailedByNetWork;
		}
		builder
				.setMessage(msgId)
				.setPositiveButton(R.string.btnTxtOK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Pressing OK clears the typed password and rewrites the status
								// file with the login status set to false, so a later login
								// attempt takes the network path instead of skipping it.
								passwordEditText.setText("");
								JSONObject jsonObj;
								try {
									// readFromFile is called without an existence check; its
									// exceptions here are only logged.
									jsonObj = new JSONObject(
											ILBFileUtils
													.readFromFile(ILBFileUtils
															.getStatusFilePath(LoginActivity.this)));
									// 在登陆状态添加值
									jsonObj.put(getResources().getString(
											R.string.JSONEntryLoginStatus),
											false);
									ILBFileUtils.writeToFile(ILBFileUtils
											.getStatusFilePath(LoginActivity.this),
											jsonObj.toString());
								} catch (JSONException e) {
									mLogger.error("update login status failed ",
											e);
								} catch (IOException e) {
									mLogger.error("update login status failed ",
											e);
								}
							}
						});
		builder.create().show();
	}
	
	/**
	 * 处理登陆命令<br>
	 * 用于账户信息有改动的情况<br>
	 * 
	 * @param username
	 * @param password
	 * @throws UnsupportedEncodingException
	 */
	private void processLoginCommand(String username, String password)
			throws UnsupportedEncodingException {
		// The form is a map from form name to its field map, the same nested shape the
		// ILBHttpParam constructor receives here and in onPause.
		Map<String, Map<String, String>> loginForm = new HashMap<String, Map<String, String>>();
		// 取得各项表单
		Map<String, String> data = new HashMap<String, String>();
		data.put(getResources().getString(R.string.FormEntryUsername), username);
		data.put(getResources().getString(R.string.FormEntryPassword), password);
		// Remember-me is always sent as the string "false".
		data.put(getResources().getString(R.string.FormEntryRemeberMe),
				Boolean.toString(false));
		loginForm.put(getResources().getString(R.string.FormNameLogin), data);
		
		ILBHttpParam httpParam = new ILBHttpParam(LoginActivity.this,
				getResources().getString(R.string.URLLogin), true, loginForm);
		
		// 启动登陆
		ILBAsyncTask task = new ILBAsyncTask(LoginActivity.this);
		// The activity itself is the listener, so the result arrives in callback and progress in
		// updateProgress.
		task.setCallbackListener(LoginActivity.this);
		task.execute(new ILBHttpParam[] {
			httpParam
		});
		
		// 显示进度条
		showProgressDialog(R.string.txtLogging);
		
		// 记录登陆时间戳
		mLoginTimestamp = System.currentTimeMillis();
	}

	
	/**
	 * 登陆事件触发
	 * 
	 * @param view
	 * @throws UnsupportedEncodingException 
	 */
	public void login(View view) throws UnsupportedEncodingException {
		// The same timestamp is stored in the timekeeper under TimeFlagLogin, and callback later
		// copies it to each sub-phase.
		long newTimestamp = System.currentTimeMillis();
		
		// 取得表单
		ILBTimekeeper.getInstance().addStartTime(
				getResources().getString(R.string.TimeFlagLogin));
		ILBTimekeeper.getInstance().setIP(
				getResources().getString(R.string.TimeFlagLogin),
				ILBUtils.getIP());
		ILBTimekeeper.getInstance().setTimestamp(
				getResources().getString(R.string.TimeFlagLogin), newTimestamp);
		mLogger.info("start login with timestamp=" + newTimestamp);
		EditText usernameEditText = findViewById(R.id.editUsername);
		EditText passwordEditText = findViewById(R.id.editPassword);
		String username = usernameEditText.getText().toString();
		// Before use, the password is replaced by a salted hash. The salt is the MD5 of the
		// username. The password's Base64 is joined with the username's MD5 and hashed; that
		// result is placed between salt characters 0 to 7 and 8 to 15 and hashed again.
		// substring(8, 16) needs a salt of at least 16 characters.
		String password = passwordEditText.getText().toString();
		
		// 密码要加密，盐取用户名的md5
		String salt = ILBMD5Util.MD5(username);
		// 密码：
		// 1. 密码base64后拼接用户名的md5，再取md5
		// 2. 盐的前8位 + 上一步结果 + 盐的后8位，再取md5
		password = ILBMD5Util.MD5(salt.substring(0, 8)
				+ ILBMD5Util.MD5(FastBase64.encodeToString(password.getBytes(),
						false) + ILBMD5Util.MD5(username))
				+ salt.substring(8, 16));
		
		// The hashing runs even when the stored status below leads straight to the next screen
		// without sending it.
		if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))) {
			try {
				JSONObject jsonObj = new JSONObject(ILBFileUtils
						.readFromFile(ILBFileUtils.getStatusFilePath(this)));
				// The entry is cast to Boolean directly, so it is expected to hold a JSON boolean;
				// true means an earlier login is still recorded, and the network request is
				// skipped.
				if (!jsonObj.isNull(getResources().getString(
						R.string.JSONEntryLoginStatus))
						&& ((Boolean) jsonObj.get(getResources().getString(
								R.string.JSONEntryLoginStatus)) == true)) {
					// 之前已经有登陆
					startNextActivity();
				} else {
					// 没登陆并且用户点了按钮
					processLoginCommand(username, password);
				}
			} catch (JSONException e) {
				mLogger.warn(
						"read login status from status file occur JSONException",
						e);
				// An unreadable status file is treated like "not logged in", so the form is still
				// sent.
				processLoginCommand(username, password);
			}
		} else {
			// 没登陆并且用户点了按钮
			processLoginCommand(username, password);
		}
	}
	
	/**
	 * 异步调用登陆命令的回调
	 * 
	 * @param httpResult
	 */
	@Override
	public void callback(String httpResult) {
		// loginTi is the TimeFlagLogin entry set by login, wxLogin or qqLogin, and its IP and
		// timestamp are copied into the sub-phase entries below.
		ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
		// 取得登陆服务记录的时间记录信息
		TimeInfo loginTi = timekeeper.getTimeInfo(getResources()
				.getString(R.string.TimeFlagLogin));
		if (httpResult != null) {
			try {
				// 记录登陆状态：
				// 记录登陆的用户信息到本地文件
				// 成功则启动主界面
				timekeeper
						.addStartTime(getResources()
								.getString(
										R.string.TimeFlagLoginRecordLoginStatus));
				timekeeper.setIP(
						getResources().getString(
								R.string.TimeFlagLoginRecordLoginStatus),
						loginTi.getIP());
				timekeeper
						.setTimestamp(
								getResources()
										.getString(
												R.string.TimeFlagLoginRecordLoginStatus),
								loginTi.getTimestamp());
				
				int statusCode = ILBNetworkUtils
						.getResponseStatusCode(httpResult);
				// Only a 200 counts as success; any other parsed code goes to
				// showLoginFailWarnDialog.
				if (statusCode == HttpStatus.SC_OK) {
					// 拿到返回数据
					String jsonValue = ILBNetworkUtils
							.getResponseData(httpResult);
					
					// 记录登陆
					ILBUtils.recordLoginStatus(jsonValue, this);
					
					timekeeper
							.addStopTime(getResources()
									.getString(
											R.string.TimeFlagLoginRecordLoginStatus));
					
					mLogger.info("parse and record LoginStatus "
							+ timekeeper.toString(getResources().getString(
									R.string.TimeFlagLoginRecordLoginStatus)));
					
					// 需要启动主界面
					timekeeper
							.addStartTime(getResources()
									.getString(
											R.string.TimeFlagStartNextActivity));
					timekeeper.setIP(
							getResources().getString(
									R.string.TimeFlagStartNextActivity),
							loginTi.getIP());
					timekeeper
							.setTimestamp(
									getResources()
											.getString(
													R.string.TimeFlagStartNextActivity),
									loginTi.getTimestamp());
					
					// startNextActivity reads the status file, so it must run after
					// recordLoginStatus has written it.
					startNextActivity();
					
					timekeeper
							.addStopTime(getResources()
									.getString(
											R.string.TimeFlagStartNextActivity));
					
					mLogger.info("start next activity "
							+ timekeeper.toString(getResources().getString(
									R.string.TimeFlagStartNextActivity)));
					
					// 获取用户信息
					timekeeper.addStartTime(getResources().getString(
							R.string.TimeFlagGetUserInfo));
					timekeeper.setIP(
							getResources().getString(
									R.string.TimeFlagGetUserInfo),
							loginTi.getIP());
					timekeeper.setTimestamp(
							getResources().getString(
									R.string.TimeFlagGetUserInfo),
							loginTi.getTimestamp());
					
					// The uid is read from the same response JSON that was recorded; if the entry
					// is missing, getString throws a JSONException, the catch below shows the
					// unknown-failure toast, and finish is not reached.
					JSONObject jsonObject = new JSONObject(jsonValue);
					String uid = jsonObject.getString(getResources().getString(
							R.string.JSONEntryUID));
					ILBPostMethodUtils.getUserInfo(uid, LoginActivity.this);
					
					// This stop closes the whole TimeFlagLogin span opened in login, wxLogin or
					// qqLogin.
					timekeeper.addStopTime(
							getResources().getString(R.string.TimeFlagLogin));
					mLogger.info("finish login and send getUserInfo req"
							+ timekeeper.toString(getResources().getString(
									R.string.TimeFlagLogin)));
					
					// The activity is finished only on the success path; on any failure the user
					// stays on the login screen.
					finish();
				} else {
					mLogger.warn("login fail status code=" + statusCode);
					// 客户端立刻显示原因
					showLoginFailWarnDialog(statusCode);
				}
			} catch (JSONException e) {
				mLogger.error("LoginActivity callback occur JSONException ", e);
				Toast.makeText(this,
						getResources().getString(R.string.toast_txt_login_fail_unknown),
						Toast.LENGTH_LONG).show();
			} catch (UnsupportedEncodingException e) {
				mLogger.error("LoginActivity callback occur UnsupportedEncodingException ",
						e);
				Toast.makeText(this,
						getResources().getString(R.string.toast_txt_login_fail_unknown),
						Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				mLogger.error("LoginActivity callback occur IOException ", e);
				Toast.makeText(this,
						getResources().getString(R.string.toast_txt_login_fail_unknown),
						Toast.LENGTH_LONG).show();
			} finally {
				// The dialog is dismissed on every outcome of a non-null result, including each
				// caught exception.
				mProgressDialog.dismiss();
			}
		} else {
			// 登陆失败了
			Toast.makeText(
					LoginActivity.this,
					getResources().getString(R.string.toast_txt_login_fail_unknown),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// ============================================================
	// 进度条移动的时候
	@Override
	public void updateProgress(Integer progress) {
		// 100 means the task is complete, so only the dialog is closed; callback delivers the
		// result.
		if (progress == 100) {
			mProgressDialog.hide();
			mProgressDialog.dismiss();
		} else if (System.currentTimeMillis() - mLoginTimestamp > 10 * 1000) {
			// 超过了10秒
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			
			// 直接执行失败回调
			callback(null);
		}
	}
	
	public void register(View v) {
		Intent intent = new Intent(v.getContext(), UserAgreementActivity.class);
		// CLEAR_TOP reuses an existing instance of the target already in the task and removes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	// ============================================================
	// 微信登陆
	public void wxLogin(View view) {
		// 进度条启动
		showProgressDialog(R.string.txtAuthorization);
		
		long newTimestamp = System.currentTimeMillis();
		
		// 取得表单
		ILBTimekeeper.getInstance().addStartTime(
				getResources().getString(R.string.TimeFlagLogin));
		ILBTimekeeper.getInstance().setIP(
				getResources().getString(R.string.TimeFlagLogin),
				ILBUtils.getIP());
		ILBTimekeeper.getInstance().setTimestamp(
				getResources().getString(R.string.TimeFlagLogin), newTimestamp);
		
		SendAuth.Req req = new SendAuth.Req();
		// The scope and state strings go unchanged into the authorization request sent through the
		// WeChat API registered in onCreate.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		ILBParamStatus.getInstance().getIWXAPI().sendReq(req);
	}
	
	public void qqLogin(View v) {
		// 进度条启动
		showProgressDialog(R.string.txtAuthorization);
		
		long newTimestamp = System.currentTimeMillis();
		
		// 取得表单
		ILBTimekeeper.getInstance().addStartTime(
				getResources().getString(R.string.TimeFlagLogin));
		ILBTimekeeper.getInstance().setIP(
				getResources().getString(R.string.TimeFlagLogin),
				ILBUtils.getIP());
		ILBTimekeeper.getInstance().setTimestamp(
				getResources().getString(R.string.TimeFlagLogin), newTimestamp);
		
		// A new Tencent instance is created on each tap and kept in the static mTencent.
		mTencent = Tencent.createInstance(QQAPPID, getApplicationContext());
		// 防止多次登录
		if (!mTencent.isSessionValid()) {
			// When the session is already valid, no login request is made, but the progress dialog
			// shown above stays open.
			mTencent.login(this, "all", new BaseTencentQQUiListener(this));
		}
	}
	
	public void forget(View v) {
		Intent intent = new Intent(v.getContext(), ForgetActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * 把手机的一些信息传给服务器<br>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// 状态文件存在时才发送
		if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this))) {
			try {
				phoneInfoForm = ILBUtils.buildPhoneInfoForm();
				// An empty form is not sent.
				if (phoneInfoForm.size() > 0) {
					// 发送
					mLogger.info("will send phone info to server");
					ILBHttpParam httpParam = new ILBHttpParam(
							LoginActivity.this,
							getResources().getString(R.string.URLWriteInfo),
							true, phoneInfoForm);
					ILBAsyncTask task = new ILBAsyncTask(LoginActivity.this);
					// The same form object, also stored in the static phoneInfoForm, is handed to
					// the callback.
					task.setCallbackListener(new LoginAndPostPhoneInfoCallback(phoneInfoForm));
					task.execute(new ILBHttpParam[] {
						httpParam
					});
				}
			} catch (JSONException e) {
				mLogger.error("while build phone info form occur JSONException",
						e);
			}
		} else {
			mLogger.warn(ILBConfig.instance().getStatusFile()
					+ " not exist so skip send phone info");
		}
	}
	
	/**
	 * 不再进行显示
	 */
	@Override
	protected void onStop() {
		// The dialog is dismissed because its window belongs to this activity, and it should not
		// stay attached once the activity is no longer visible.
		super.onStop();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * 在显示的时候需要恢复进度条（如果之前有启动的话）
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The shared flag in ILBParamStatus decides whether the dialog comes back, and it always
		// returns with the logging text even when it was opened for authorization.
		if (ILBParamStatus.getInstance().getFlagShowProgressDialog()) {
			showProgressDialog(R.string.txtLogging);
		}
	}
	
	/**
	 * QQ登录的页面返回
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QQ SDK的登录与应用吧请求码
		if (requestCode == 11101 || requestCode == 10102) {
			// Results with these QQ SDK request codes are handed to the Tencent SDK with a fresh
			// BaseTencentQQUiListener before the normal super handling.
			Tencent.onActivityResultData(requestCode, resultCode, data,
					new BaseTencentQQUiListener(this));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 显示不确定进度的转圈进度框
	 * 
	 * @param id 提示文字的资源id
	 */
	private void showProgressDialog(int id) {
		// The user can cancel with the back key but not by touching outside, and the spinner is
		// indeterminate because no real progress value is shown.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getResources().getString(id));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}
	
	// ===========================================
	/**
	 * 
	 * 页面，展示
	 * 
	 */
	public static class PlaceholderFragment extends Fragment {
		
		private ImageButton ibLogin;
		private ImageView ibRegist;
		private ImageView ibForget;
		private ImageButton ibQQLogin;
		private ImageButton ibWXLogin;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The fragment only inflates the login layout and sets up touch feedback; the button
			// fields are used only within this method.
			View rootView = inflater.inflate(R.layout.fragment_login, container, false);
			
			ibLogin = rootView.findViewById(R.id.fragment_login_ib_login);
			ibRegist = rootView.findViewById(R.id.registView);
			ibForget = rootView.findViewById(R.id.forgetView);
			ibQQLogin = rootView.findViewById(R.id.fragment_login_bt_qq);
			ibWXLogin = rootView.findViewById(R.id.fragment_login_bt_wechat);
			
			// ShowButtonTouched.setButtonFocusChanged is applied to all five buttons, the
			// ImageViews for register and forget included.
			ShowButtonTouched.setButtonFocusChanged(ibQQLogin);
			ShowButtonTouched.setButtonFocusChanged(ibWXLogin);
			ShowButtonTouched.setButtonFocusChanged(ibLogin);
			ShowButtonTouched.setButtonFocusChanged(ibRegist);
			ShowButtonTouched.setButtonFocusChanged(ibForget);
			
			return rootView;
		}
	}
}
