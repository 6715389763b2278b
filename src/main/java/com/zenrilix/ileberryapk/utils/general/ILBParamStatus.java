/*
 * Holds process-wide session state in one lazily created singleton: access token and sign string,
 * social-login identifiers and Tencent profile data, the WeChat API handle, a cached external IP,
 * UI and privacy flags, and a Properties object for play information. Every caller reaches the
 * same instance through getInstance, so a value set in one screen is visible everywhere.
 * clearTencentUserInfo and clearAllStatus reset different subsets of fields. ILBUtils.getIP writes
 * the ip field from a background thread, and ILBUtils.getPhoneInfo reads it.
 */
package com.zenrilix.ileberryapk.utils.general;

import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.Properties;

public class ILBParamStatus {
    private String access_token;
    private String sign = "";
    private String cosPhotoName = "";  // 准备上传的相册图片名字
    private String ip = "";
    private String position = "";  // (当前登录用户所在) 地点
    private String APP_ID_WX = "YOUR_WX_APP_ID";    //微信应用的appId
    private String APP_SECRET_WX = "YOUR_WX_APP_SECRET"; //微信应用的app_secret
    private IWXAPI api;	//微信的API

    private byte[] tencentPicByte;    //腾讯的图片转的字节数组
    private String tencentUserInfo = "";    //腾讯提供的用户基本信息

    /**
     * Starts as null, unlike the other string fields, until it is set or clearAllStatus sets it to
     * an empty string.
     */
    private String openid_qq; //腾讯的openId
    private String unionid_wx = "";  //微信的unionId
    private boolean flagSaveTencent = false;  //是否保存腾讯用户的基本信息(昵称，头像，等)
    private boolean flagPrivacyCode = false;  //隐私设置中密码的标志位
    private boolean flagShowProgressDialog;



    private Properties propPlayInfo;  //播放脚本详细信息对象
    /**
     * Kept in a static field for the life of the process, so all callers share one set of fields.
     */
    private static ILBParamStatus mInstance = null;
    private int proMid;

    // singleton getinstance
    private ILBParamStatus() {
        // ip must start as a non-null empty string, because ILBUtils.getIP calls length() on it
        // and treats empty as "not fetched yet".
        ip = "";
        flagShowProgressDialog = false;
    }
    public static ILBParamStatus getInstance() {
        // Creates the instance on the first call and returns that same instance on every later
        // call.
        if (mInstance == null) {
            mInstance = new ILBParamStatus();
        }

        return mInstance;
    }

    public String getPosition() {
        return position;
    }
    public void setPosition(String position) {
        this.position = position;
    }

    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }

    public byte[] getTencentPicByte() {
        return tencentPicByte;
    }
    public void setTencentPicByte(byte[] tencentPicByte) {
        this.tencentPicByte = tencentPicByte;
    }

    public String getCosPhotoName() {
        return cosPhotoName;
    }
    public void setCosPhotoName(String cosPhotoName) {
        this.cosPhotoName = cosPhotoName;
    }

    public String getOpenid_qq() {
        return openid_qq;
    }
    public void setOpenid_qq(String openid_qq) {
        this.openid_qq = openid_qq;
    }

    public String getSign() {
        return sign;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Resets only the save flag and the profile text; openid_qq and unionid_wx stay set.
     */
    public void clearTencentUserInfo() {
        flagSaveTencent = false;
        tencentUserInfo = "";
    }

    public String getAPP_ID_WX() {
        return APP_ID_WX;
    }
    public String getAPP_SECRET_WX() {
        return APP_SECRET_WX;
    }
    public void setIWXAPI(IWXAPI api) {
        this.api = api;
    }
    public IWXAPI getIWXAPI() {
        return this.api;
    }

    /**
     * Resets the social-login identity and the dialog flag. access_token, sign, ip, position,
     * cosPhotoName, tencentPicByte, the privacy flag, proMid and the play info keep their values.
     */
    public void clearAllStatus() {
        flagSaveTencent = false;
        tencentUserInfo = "";
        unionid_wx = "";
        openid_qq = "";
        flagShowProgressDialog = false;
    }
    public boolean getFlagShowProgressDialog() {
        return flagShowProgressDialog;
    }
    public void setFlagShowProgressDialog(boolean status) {
        this.flagShowProgressDialog = status;
    }

    /**
     * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException; the same holds for setFlagPrivacyCode.
     */
    public void setFlagSaveTencent(Boolean status) {
        this.flagSaveTencent = status;
    }
    public boolean getFlagSaveTencent() {
        return this.flagSaveTencent;
    }

    public String getTencentUserInfo() {
        return tencentUserInfo;
    }
    public void setTencentUserInfo(String userInfo) {
        this.tencentUserInfo = userInfo;
    }

    public String getUnionid_wx() {
        return unionid_wx;
    }
    public void setUnionid_wx(String unionid_wx) {
        this.unionid_wx = unionid_wx;
    }

    public boolean getFlagPrivacyCode() {
        return this.flagPrivacyCode;
    }
    public void setFlagPrivacyCode(Boolean flag) {
        this.flagPrivacyCode = flag;
    }

    public Properties getProPlayInfo() {
        // Created on first access; the same Properties object is returned afterwards, so a change
        // made by one caller is seen by all.
        if (propPlayInfo == null) {
            propPlayInfo = new Properties();
        }
        return propPlayInfo;
    }

    public int getProMid() {
        return proMid;
    }

    public void setProMid(int proMid) {
        this.proMid = proMid;
    }
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
