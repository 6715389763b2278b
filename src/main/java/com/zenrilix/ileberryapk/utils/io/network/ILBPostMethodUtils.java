package com.zenrilix.ileberryapk.utils.io.network;

import android.content.Context;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.callback.GetUserInfoCallback;
import com.zenrilix.ileberryapk.callback.UpdatePersonalInfoCallback;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method builds one form, keyed by its form name, and sends it on its own async task.
 */
public class ILBPostMethodUtils {
    /**
     * Sends an async request for the user info of the given uid.
     */
    public static void getUserInfo(String uid, android.content.Context context) {
        // Build URLGetUserInfo form now! The form is -- [Name: GetUserInfo]: uid=**, timestamp=**
        Map<String, Map<String, String>> getUserInfoForm = 
                new HashMap<String, Map<String, String>>();
        // The timestamp is the one recorded under the login flag, turned into a string by
        // concatenation.
        Map<String, String> data = new HashMap<String, String>();
        //Add uid in GetUserInfo form
        data.put(context.getResources().getString(
                R.string.FormEntryUID), uid);
        // Add timestamp in GetUserInfo form
        data.put(context.getResources().getString(
                R.string.FormEntryTimestamp), ""+(ILBTimekeeper.getInstance().
                getTimestamp(context.getResources().getString(
                        R.string.TimeFlagLogin))));
        getUserInfoForm.put(
                context.getResources().getString(R.string.FormNameGetUserInfo), data);
        // Async HTTP call to GetUserInfo
        ILBHttpParam httpParam = new ILBHttpParam(context, 
                context.getResources().getString(R.string.URLGetUserInfo), true, 
                getUserInfoForm);
        // An AsyncTask can run only once, so each request needs a new task.
        ILBAsyncTask task = new ILBAsyncTask(context);
        task.setCallbackListener(new GetUserInfoCallback());
        task.execute(httpParam);
    }
    
    /**
     * res is a string resource id; its text becomes the field name for newValue. Throws
     * JSONException if the status file is not JSON or has no uid.
     */
    public static void updatePersonalInfo(String newValue, int res, 
            android.content.Context context) throws org.json.JSONException {
        // Build URLUpdatePersonalInfoForm form now! The form is -- [Name: UpdatePersonalInfoForm]: uid=**, xxx=**
        //Read uid from stored file
        JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(
                ILBFileUtils.getStatusFilePath(context)));
        String uid = jsonObject.getString(context.getResources().getString(
                R.string.FormEntryUID));
        
        Map<String, Map<String, String>> updatePersonalInfoForm = 
                new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        //Add uid in UpdatePersonalInfo form
        data.put(context.getResources().getString(
                R.string.FormEntryUID), uid);
        // If res resolves to the same name as the uid entry, this put replaces the uid.
        data.put(context.getResources().getString(res), newValue);
        updatePersonalInfoForm.put(
                context.getResources().getString(R.string.FormNameUpdatePersonalInfoForm), data);
        // Async HTTP call to UpdatePersonalInfo
        ILBHttpParam httpParam = new ILBHttpParam(context, 
                context.getResources().getString(R.string.URLUpdatePersonalInfoForm), true, 
                updatePersonalInfoForm);
        ILBAsyncTask task = new ILBAsyncTask(context);
        task.setCallbackListener(new UpdatePersonalInfoCallback());
        task.execute(httpParam);
    }
}
