/*
 * Shows the signed-in user's profile screen. A fragment fills in the photo, nickname and coin
 * balance from JSON files in the user's directory, and the activity handles logout and the
 * privacy-code prompt. The static retryToGetUserInfo flag links the two: the fragment's readers
 * set it when the user-info file cannot be parsed, and the next onPause clears it and sends one
 * user-info request, logging its start in ILBTimekeeper. A logout broadcast, registered in onStart
 * and removed in onStop, finishes this screen.
 */
package com.zenrilix.ileberryapk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.UserStatsManager;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPersistentCookieStore;
import com.zenrilix.ileberryapk.utils.io.network.ILBPostMethodUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义Me的主页
 * 
 */
public class MeActivity extends Activity {
	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so the two calls must
	 * stay paired; unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	BroadcastReceiver mReceiver;
	/**
	 * Static and assigned in onCreate, so the nested fragment can log through it; the fragment's
	 * code relies on onCreate having run first.
	 */
	static Logger mLogger;
	/**
	 * Shared by the activity and the fragment: cleared in onCreate, set by getNickname or getMoney
	 * on a JSONException, and consumed by onPause.
	 */
	static boolean retryToGetUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me);

        // 添加Activity到堆栈
        ILBActivityManager.getInstance().addActivity(this);
		mLogger = Logger.getLogger(MeActivity.class);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

		// commit() is asynchronous, so the fragment's readers run after this reset and can still
		// set the flag for the coming onPause.
		retryToGetUserInfo = false;
    }
    
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		// The action string comes from resources, so any sender must use the same ActionLogout
		// value for this screen to close.
		filter.addAction(getResources().getString(R.string.ActionLogout));
		
		mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	MeActivity.this.finish();  // 退出登录
            }
		};
		
		registerReceiver(mReceiver, filter);
	}
	   
   protected void onResume() {
	   super.onResume();
	   StatService.onResume(this);
	   
	   // Both conditions must hold: the status file exists, which marks a completed login, and
	   // ILBParamStatus reports that a privacy-code check is pending.
	   if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(this)) &&
				ILBParamStatus.getInstance().getFlagPrivacyCode() == true) {
			// 测试文件是否存在, 如果存在, 则代表登录成功, 继续测试是否需要输入隐私码
			try {
				JSONObject jsonObject = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));

				// 配置文件中, 如果包含CheckPrivacyCode字段({@code true}), 则代表需要输入隐私码
				if ((!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) &&
						(!jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))) &&
						jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode)) == true) {
					Intent intent = new Intent(MeActivity.this,
							PrivacyCodeActivity.class);
					// NO_HISTORY keeps PrivacyCodeActivity off the back stack once the user leaves
					// it, and the extra names this class as the screen to return to.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.putExtra(getResources().getString(R.string.ExtraBackActivityName),
                            "com.zenrilix.ileberryapk.activities.MeActivity");
					startActivity(intent);
				}
			} catch (JSONException e) {
				mLogger.error("onResume occur JSONException", e);
			}
		}
   }
   
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		
		// The flag is cleared before the request, so each failed read leads to at most one request
		// on the following pause.
		if (retryToGetUserInfo == true) {
			retryToGetUserInfo = false;
			try {
				JSONObject objFromStatusFile = new JSONObject(
						ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(this)));
				String uidStr = objFromStatusFile.getString(getResources().getString(R.string.FormEntryUID));
				// The start time, IP and timestamp are recorded under the TimeFlagGetUserInfo key
				// before the request is sent.
				ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
				long timestamp = System.currentTimeMillis();
				
				timekeeper.addStartTime(getResources().getString(R.string.TimeFlagGetUserInfo));
				timekeeper.setIP(getResources().getString(R.string.TimeFlagGetUserInfo), ILBUtils.getIP());
				timekeeper.setTimestamp(getResources().getString(R.string.TimeFlagGetUserInfo), timestamp);
				ILBPostMethodUtils.getUserInfo(uidStr, this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onStop() {
		super.onStop();
		// Pairs with registerReceiver in onStart.
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Only the positive button logs out; the negative button just lets the dialog close.
	 */
	public void logout(View view) {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(R.string.dialogMsgLogout);

		confirmDialogBuilder.setPositiveButton(R.string.btnTxtLogout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				UserStatsManager.getInstance().reset();
				try {
					// The status file is rewritten with login status false, the privacy check off
					// and the CSRF token removed, then deleted together with the user's directory.
					// A JSONException or IOException at any step skips everything after it,
					// including opening the login screen and resetting the managers.
					JSONObject jsonObj = new JSONObject(
							ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(MeActivity.this)));

					// 记录当前登录状态
					jsonObj.put(getResources().getString(R.string.JSONEntryLoginStatus), false);
					jsonObj.put(getResources().getString(R.string.JSONEntryCheckPrivacyCode), false);
					jsonObj.remove(getResources().getString(R.string.JSONEntryCsrfToken));
					
					// 清除状态参数
					ILBParamStatus.getInstance().clearAllStatus();

					// 写入配置信息
					ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(MeActivity.this), jsonObj.toString());

					// 退出登录时, 从配置文件中读取uid删除该用户目录
					String uid = jsonObj.getString(getResources().getString(R.string.FormEntryUID));
					// The uid was read from the in-memory object, so deleting the status file here
					// does not lose it.
					File fileDelete = new File(ILBFileUtils.getStatusFilePath(MeActivity.this));
					fileDelete.delete();
					ILBFileUtils.deleteDir(ILBFileUtils.getUserDir(uid));

					Intent intent = new Intent(MeActivity.this, LoginActivity.class);
					// CLEAR_TOP finishes any activities above an existing LoginActivity in the
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					ILBClickInfoManager.getInstance().reset();
					ModeManager.getInstance().reset();

					ILBPersistentCookieStore.getInstance().clear();
					// Called last, after the login screen has been started and the other
					// singletons have been reset.
					ILBActivityManager.getInstance().exit();
				} catch (JSONException e) {
					mLogger.error("logout btn occur JSONException ", e);
				} catch (IOException e) {
					mLogger.error("logout btn occur IOException ", e);
				}
			}
		});
		confirmDialogBuilder.setNegativeButton(R.string.btnTxtCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog confirmDialog = confirmDialogBuilder.create();
		confirmDialog.show();
	}
	
	/**
	 * Static nested fragment, so the framework can recreate it without an outer instance. It reads
	 * all its data from files through its own helpers.
	 */
	@SuppressLint("ValidFragment")
	public static class PlaceholderFragment extends Fragment
	{

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

			// attachToRoot is false because the fragment manager inserts the view into the
			// container itself.
			final View rootView = inflater.inflate(R.layout.fragment_me, container,
					false);

			final CircleImageView userPhotoImageView = (CircleImageView) rootView
					.findViewById(R.id.iv_status);

			// 用户照片布局结束之后, 填充用户照片
			ViewTreeObserver vto = userPhotoImageView.getViewTreeObserver();
			// The view's width and height are zero until layout, so the photo is scaled inside a
			// global-layout callback.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The observer is fetched again because the one obtained before layout may no
					// longer be alive. The listener removes itself at the end, so this body runs
					// once.
					ViewTreeObserver obs = userPhotoImageView
							.getViewTreeObserver();
					// getGender only returns "0", "1" or "-1", so parseInt does not throw here.
					int defaultGenderIndex = Integer.parseInt(getGender());
					String phDir = ILBFileUtils.getUserDir(ILBUtils
							.getUID())
							+ File.separator
							+ ILBConfig.instance().getPicFileDir();
					// Path is <user dir>/<pic file dir>/photo.png.
					String userPhoto = phDir + File.separator
							+ "photo.png";
					if (ILBFileUtils.fileExists(userPhoto)) {
						// If the file cannot be decoded, resizeImage returns null and the view
						// gets no bitmap.
						userPhotoImageView.setImageBitmap(resizeImage(
								userPhoto,
								userPhotoImageView.getWidth(),
								userPhotoImageView.getHeight()));
					} else {
						mLogger.warn("userPhoto " + userPhoto
								+ " not found. use default photo");

						switch (defaultGenderIndex) {
						case 0:
							mLogger.info("use default male photo");
							userPhotoImageView.setImageBitmap(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.ic_me_no_status));
							break;
						case 1:
							mLogger.info("use default female photo");
							userPhotoImageView.setImageBitmap(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.ic_me_no_status));
							break;
						default:
							mLogger.info("use unknown gender photo");
							userPhotoImageView.setImageBitmap(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.ic_me_no_status));
						}
						
						// 重新更新 当获取用户信息失败的时候
						mLogger.info("get user info in background again");
						// A missing photo is treated as a failed user-info fetch, so a request is
						// sent at once. It uses the application context from ILBContextUtil rather
						// than the fragment's activity.
						ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
						long timestamp = System.currentTimeMillis();
						Context context = ILBContextUtil.getInstance();
						timekeeper.addStartTime(context.getResources().getString(R.string.TimeFlagGetUserInfo));
						timekeeper.setIP(context.getResources().getString(R.string.TimeFlagGetUserInfo), ILBUtils.getIP());
						timekeeper.setTimestamp(context.getResources().getString(R.string.TimeFlagGetUserInfo), timestamp);
						ILBPostMethodUtils.getUserInfo(ILBUtils.getUID(),
								context);
					}

					// Remove the redundant layout listener
					obs.removeOnGlobalLayoutListener(this);
				}
			});

			// ibSwitch gets no click listener here, only the touch feedback set below.
			ImageButton ibSwitch = (ImageButton) rootView
					.findViewById(R.id.ib_switch);

			ImageButton ibPersonalInfo = (ImageButton) rootView
					.findViewById(R.id.ib_personalInfo);
			ibPersonalInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							PlaceholderFragment.this.getActivity(),
							MeInfoActivity.class);
					startActivity(intent);
				}

			});

			ImageButton ibBack = (ImageButton) rootView
					.findViewById(R.id.ib_back);
			ibBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							PlaceholderFragment.this.getActivity(),
							ControlPanelActivity.class);
					// CLEAR_TOP returns to an existing ControlPanelActivity, finishing the
					// activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			TextView tvNickName = rootView.findViewById(R.id.tv_name);
			// getNickname and getMoney may set retryToGetUserInfo, which the activity reads on
			// pause.
			tvNickName.setText(getNickname());
			
			TextView tvMoney = rootView.findViewById(R.id.tv_gold);
			tvMoney.setText(getMoney());
			

			ImageButton ibOption = (ImageButton) rootView
					.findViewById(R.id.ib_option);
			ibOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							PlaceholderFragment.this.getActivity(),
							OptionActivity.class);
					startActivity(intent);
				}
			});

			// add button focus changed
			ShowButtonTouched.setButtonFocusChanged(ibBack);
			ShowButtonTouched.setButtonFocusChanged(ibOption);
			ShowButtonTouched.setButtonFocusChanged(ibPersonalInfo);
			ShowButtonTouched.setButtonFocusChanged(ibSwitch);
			return rootView;
		}

		/**
		 * Returns "" when the status file is missing or the entry cannot be read. The outer catch
		 * swallows any other Throwable with no log.
		 */
		private String getUsername() {
			String username = "";
			if (ILBFileUtils.fileExists(ILBFileUtils
					.getStatusFilePath(getActivity()))) {
				JSONObject jsonObject;
				try {
					try {
						jsonObject = new JSONObject(
								ILBFileUtils.readFromFile(ILBFileUtils
										.getStatusFilePath(getActivity())));
						username = jsonObject.getString(ILBContextUtil
								.getInstance().getResources()
								.getString(R.string.FormEntryUsername));
					} catch (JSONException e) {
						mLogger.error("getUsername occur JSONException", e);
					}
				} catch (Throwable e) {
				}
			}
			return username;
		}

		/**
		 * Reads the nickname from the user-info DB in the user's directory. It falls back to the
		 * fragment_me_tv_name_text resource when the directory is missing, parsing fails or the
		 * value is empty. Only a parse failure sets the retry flag; a missing directory does not.
		 */
		private String getNickname() {
			String nickname = null;

			if (ILBFileUtils.fileExists(ILBFileUtils.getUserDir(ILBUtils
					.getUID()))) {
				try {
					JSONObject jsonObj = new JSONObject(ILBFileUtils
							.readFromFile(ILBFileUtils
									.getUserDir(ILBUtils.getUID())
									+ File.separator
									+ ILBConfig.instance().getUserInfoDB()));
					nickname = jsonObj.getString(getResources().getString(
							R.string.FormEntryNickname));
				} catch (JSONException e) {
					mLogger.error("getNickname occur JSONException", e);
					retryToGetUserInfo = true;
					nickname = null;
				}
			}
			if (nickname == null || nickname.equals("")) {
				nickname = getResources().getString(
						R.string.fragment_me_tv_name_text);
			}
			return nickname;
		}

		/**
		 * Same lookup as getNickname, but for the money entry. An absent, unreadable or empty
		 * value yields "0", for example a stored "" becomes "0".
		 */
		private String getMoney() {
			String money = null;
			if (ILBFileUtils.fileExists(ILBFileUtils.getUserDir(ILBUtils
					.getUID()))) {
				try {
					JSONObject jsonObj = new JSONObject(ILBFileUtils
							.readFromFile(ILBFileUtils
									.getUserDir(ILBUtils.getUID())
									+ File.separator
									+ ILBConfig.instance().getUserInfoDB()));
					money = jsonObj.getString(getResources().getString(
							R.string.FormEntryMoney));
				} catch (JSONException e) {
					mLogger.error("getMoney occur JSONException", e);
					retryToGetUserInfo = true;
					money = null;
				}
			}
			if (money == null || money.equals("")) {
				money = "0";
			}

			return money;
		}

		/**
		 * Maps "M" to "0" and "F" to "1", and a missing or empty gender to "1". Any other stored
		 * value gives "-1", the unknown gender.
		 */
		private String getGender() {
			String ret = null;
			if (ILBFileUtils.fileExists(ILBFileUtils.getUserDir(ILBUtils
					.getUID()))) {

				// 获取用户信息
				try {
					File f = new File(ILBFileUtils.getUserDir(ILBUtils.getUID())
							+ File.separator
							+ ILBConfig.instance().getUserInfoDB());
					JSONObject jsonObj = new JSONObject(ILBFileUtils
							.readFromFile(ILBFileUtils.getUserDir(ILBUtils
									.getUID())
									+ File.separator
									+ ILBConfig.instance().getUserInfoDB()));
					ret = jsonObj.getString(getResources().getString(
							R.string.FormEntryGender));
				} catch (JSONException e) {
					mLogger.error("getGender occur JSONException", e);
					ret = null;
				}
			}
			// A JSONException leaves ret null, so an unreadable file also yields "1".
			if (ret != null && !ret.equals("")) {
				// 如果已经有性别数据
				if (ret.equals("M")) {
					ret = "0";
				} else if (ret.equals("F")) {
					ret = "1";
				} else {
					ret = "-1";
				}
			} else {
				// 没有性别数据
				ret = "1"; // 默认females
			}

			return ret;
		}

		/**
		 * Each axis is scaled on its own to fill the target, so the aspect ratio is not kept. For
		 * example, a 400x200 image fit to 100x100 gives scalew 0.25 and scaleh 0.5.
		 */
		private static Bitmap resizeImage(String path, int width, int height) {
			Bitmap originBm = BitmapFactory.decodeFile(path); // 原始图片
			if (originBm == null) {
				return null;
			}
			// 获取图片的原生宽和高
			int w = originBm.getWidth();
			int h = originBm.getHeight();

			// 计算比例
			float scalew = ((float) width) / w;
			float scaleh = ((float) height) / h;

			// 设置变换矩阵
			Matrix matrix = new Matrix();

			// 缩放
			matrix.postScale(scalew, scaleh);

			// The filter flag smooths the pixels while scaling.
			return Bitmap.createBitmap(originBm, 0, 0, w, h, matrix, true);
		}
	}

}
