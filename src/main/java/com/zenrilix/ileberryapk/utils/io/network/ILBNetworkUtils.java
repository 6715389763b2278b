package com.zenrilix.ileberryapk.utils.io.network;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ILBNetworkUtils {
    
    
    /**
     * Build string name=value for each data item, and connect all data items with "&"
     * @param data. A two-level hash map. E.g., [key1]->( "URL"->url );  [key2]->( "token"->token, "form"->form )
     * @return    Composed query
     * @throws UnsupportedEncodingException
     */
    public static String httpBuildQuery(Map<String,Map<String,String>> data) throws UnsupportedEncodingException {
        return httpBuildQuery(data, false);
    }
    
    /**
     * Build string name=value for each data item, and connect all data items with "&"
     * @param data. A two-level hash map. E.g., [key1]->( "URL"->url );  [key2]->( "token"->token, "form"->form )
     * @param isPost whether a csrf token is added at the beginning
     * @return    Composed query
     * @throws UnsupportedEncodingException
     */
    public static String httpBuildQuery(Map<String,Map<String,String>> data, boolean isPost) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();
        
        // The token pair always comes first and ends with "&" so the form pairs can follow it. If
        // data is null, that trailing "&" is not trimmed.
        if(isPost) { //===== for CSRF validation =====
            //Add csrf token at the beginning
            String csrfToken = ILBUtils.getCsrfToken();
            if(csrfToken != null) {
                queryString.append(URLEncoder.encode(
                        ILBContextUtil.getInstance().getResources().getString(
                                R.string.FormEntryCsrf), "UTF-8"));
                queryString.append("=");
                queryString.append(URLEncoder.encode(csrfToken, "UTF-8"));
                queryString.append("&");
            }
        }
        
        //Build query
        if(data != null) {
            // HashMap iteration order is undefined, so only the CSRF pair has a fixed position in
            // the result.
            Iterator<?> it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                // Each inner map must be a HashMap, or this cast throws ClassCastException. A null
                // inner map throws NullPointerException on the next line.
                HashMap<String, String> inner = (HashMap<String, String>)pair.getValue(); 
                String formName = (String)pair.getKey();
                Iterator<?> inIt = inner.entrySet().iterator();
                while(inIt.hasNext()) {
                    Map.Entry inPair = (Map.Entry)inIt.next();
                    //Build "formName[key]" query. e.g., "login[username]"
                    queryString.append(URLEncoder.encode(
                            formName + "[" + inPair.getKey() + "]", "UTF-8"));
                    queryString.append("=");
                    // A null field value makes URLEncoder throw NullPointerException.
                    queryString.append(URLEncoder.encode((String)inPair.getValue(), "UTF-8"));
                    queryString.append("&");
                }
            }
            //Clear the last one "&"
            if(queryString.length() > 0) 
                queryString.deleteCharAt(queryString.length() - 1);
        }      
        
        return queryString.toString();
    }
    
    /*
     * Base64 encodes the string and strips the trailing "=" padding
     */
    public static String base64URLencode(String text) {
        // getBytes() uses the platform default charset.
        String base64encodedStr = FastBase64.encodeToString(text.getBytes(), false);
        base64encodedStr = base64encodedStr.replace('+', '-');
        base64encodedStr = base64encodedStr.replace('/', '_');
        
        // Scans back from the end and cuts after the last character that is not "=", e.g. "YQ=="
        // becomes "YQ".
        int num = base64encodedStr.length();
        for(int i = num-1; i>-1; i--) {
            if(base64encodedStr.substring(i, i+1).equals("="))
            ; //Skip
            else {
                base64encodedStr = base64encodedStr.substring(0, i+1);
                break;
            }
        }
        return base64encodedStr;
    }
    
    /**
     * Reads an integer nested under the result object. Throws JSONException if either key is
     * missing or the value is not numeric.
     */
    public static int getResponseStatusCode(String responseValue) throws org.json.JSONException {
        JSONObject jsonObject = new JSONObject(responseValue);
        JSONObject jsonResult = jsonObject.getJSONObject(ILBContextUtil.getInstance().getResources().getString(
                R.string.JSONEntryHttpResult));
        return jsonResult.getInt(ILBContextUtil.getInstance().getResources().getString(
                R.string.JSONEntryHttpStatusCode));
    }
    
    public static String getResponseData(String responseValue) throws org.json.JSONException, UnsupportedEncodingException {
        JSONObject jsonObject = new JSONObject(responseValue);
        JSONObject jsonResult = jsonObject.getJSONObject(ILBContextUtil.getInstance().getResources().getString(
                R.string.JSONEntryHttpResult));
        String jsonValue = jsonResult.getString(ILBContextUtil.getInstance().getResources().getString(
                R.string.JSONEntryHttpResultValue));
        //Remove the leading and trailing char, unescape quotes and fix the escape char issue for "\\u" chars
        return jsonValue.substring(1, jsonValue.length() - 1).replaceAll("\\\\\"", "\"").replaceAll("\\\\\\\\u", "\\\\u");
    }
}
