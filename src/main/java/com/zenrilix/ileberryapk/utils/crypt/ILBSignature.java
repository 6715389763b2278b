package com.zenrilix.ileberryapk.utils.crypt;

import android.text.TextUtils;

import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the string-to-sign pieces and its HMAC-SHA1 signature.
 */
public  class ILBSignature {
    /**
     * 生成CanonicalizedHeaders
     *
     * @param md5          content-MD5
     * @param contentType  Content-Type
     * @param date         Date
     * @return  CanonicalizedHeaders
     */
    public static String genCanonicalizedHeaders(String  md5, String contentType, String date) {

        // The order is fixed as MD5, Content-Type, Date. Empty values still keep their line.
        return  md5 + "\n" + contentType + "\n" + date;
    }




    /**
     * 生成CanonicalizedResource
     *
     * @param resource  资源
     * @return  CanonicalizedResource
     */
    public static String genCanonicalizedResource(String resource) {
        // Only the text between the first and second "?" is treated as the query, and anything
        // after a second "?" is dropped. A trailing "?" with no parameters leaves just the path.
        String[] arrPath = resource.split("\\?");
        String canonicalizedResource = arrPath[0];
        if (arrPath.length > 1) {
            if (!TextUtils.isEmpty(arrPath[1])) {
                int i = 0;
                String[] arrPara = arrPath[1].split("&");
                List<String> parameters = Arrays.asList(arrPara);
                // Whole "key=value" pairs are sorted in descending order. For example,
                // "/x?a=1&b=2" becomes "/x?b=2&a=1".
                Collections.sort(parameters, Collections.<String>reverseOrder());
                Iterator<String> iter = parameters.iterator();
                while (iter.hasNext()) {
                    String parameter = iter.next();
                    if (i == 0) {
                        canonicalizedResource += "?" + parameter;
                    }
                    else {
                        canonicalizedResource += "&" + parameter;
                    }
                    i++;
                }
            }
        }
        return canonicalizedResource;
    }



    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static String calculateRFC2104HMAC(String data, String key) throws SignatureException
    {
        try  {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            return FastBase64.encodeToString(mac.doFinal(data.getBytes()),false);

        } catch (Exception e) {
            // Any failure is wrapped, so callers see only SignatureException.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }


    /**
     * 计算签名
     * @param secretKey  密钥
     * @param httpVerb  http请求 PUT GET POST
     * @param header CanonicalizedHeaders
     * @param resource CanonicalizedResource
     * @return 签名，失败时为null
     */
    public static String  calculateSign(String secretKey,String httpVerb,String header ,String resource) {
        // The verb, headers and resource are joined by newlines in this order.
        String strSignData=httpVerb+ "\n" +  header + "\n"  + resource ;
        String signStr = null;
        try {
            signStr = calculateRFC2104HMAC(strSignData, secretKey);
        } catch (SignatureException e) {
            // On failure the method returns null instead of throwing.
            e.printStackTrace();
        }
        return signStr;
    }
}
