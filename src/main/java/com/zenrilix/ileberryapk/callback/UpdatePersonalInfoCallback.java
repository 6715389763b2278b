/*
 * Handles the server reply to the personal-info update. On a status below 303 it decodes the
 * Base64 "sign" from the reply and stores it in ILBParamStatus. If the user's folders can be set
 * up, it then saves the Tencent head image bytes as the user's photo.png and starts an upload
 * through ILBTencentCosUtils. All outcomes are only logged; nothing is shown to the user.
 */
package com.zenrilix.ileberryapk.callback;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.cosapi.ILBTencentCosUtils;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePersonalInfoCallback extends Activity implements ILBAsyncCallbackListener {
    /**
     * Resources come from the context held by ILBContextUtil, not from this class's own Activity.
     */
    Context mContext = ILBContextUtil.getInstance();
    Logger mLogger = Logger.getLogger(GetUserInfoCallback.class);

    @Override
    public void callback(String httpResult) {
        int statusCode;
        try {
            if (httpResult != null) {
                statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                // Codes from 200 to 302 count as success, so for example 201 or 302 both take this
                // branch; 303 and above are logged as failure with the code.
                if (statusCode < 303) {
                    mLogger.info(mContext.getResources().getString(
                            R.string.toast_txt_update_userinfo_succ));
                    String jsonValue = ILBNetworkUtils.getResponseData(httpResult);

                    // 更新完信息之后重获取一边sign
                    JSONObject valueParser = new JSONObject(jsonValue);
                    // getString throws JSONException when "sign" is missing. An empty sign skips
                    // storing it, saving the photo and uploading.
                    if (valueParser.getString("sign").length() > 0) {
                        String signDecode = new String(Base64.decode(valueParser.getString("sign"), Base64.DEFAULT));
                        ILBParamStatus.getInstance().setSign(signDecode);
                        mLogger.info("sign get from server for qcloud");

                        // The photo is saved and uploaded only when the user's folders are ready;
                        // the upload starts after the file has been written.
                        if (ILBFileUtils.initUserFileDirs(mContext, ILBUtils.getUID())) {
                            String userPhotoName = ILBFileUtils.getUserDir(ILBUtils.getUID())
                                    + "/img/photo.png";
                            ILBFileUtils.savePNGFile(ILBParamStatus.getInstance()
                                    .getTencentPicByte(), userPhotoName);
                            new ILBTencentCosUtils().upload();


                        }
                    }
                } else {
                    mLogger.error(mContext.getResources().getString(
                            R.string.toast_txt_update_userinfo_fail)
                            + " " + statusCode);
                }
            } else {
                mLogger.error(mContext.getResources().getString(
                        R.string.toast_txt_update_userinfo_fail));
            }
        } catch (JSONException e1) {
            mLogger.error(" http result occur JSONException ", e1);
        } catch (UnsupportedEncodingException e1) {
            mLogger.error(" parse http result occur UnsupportedEncodingException ", e1);
        } catch (IOException e) {
            mLogger.error(" save user photo occur IOException ", e);
        } catch (StringIndexOutOfBoundsException e) {
            // Index errors raised while handling the reply are caught here and logged without the
            // exception.
            mLogger.error("app try to get sth from package with no value from server");
        }
    }

    @Override
    public void updateProgress(Integer progress) {

    }

}
