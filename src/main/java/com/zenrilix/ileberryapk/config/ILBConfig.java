/*
 * Loads the app settings once from the asset config.json and serves them through getters.
 * instance() builds the single object lazily from the context that ILBContextUtil.getInstance()
 * returns. The constructor opens the asset, sizes a read buffer from available() and creates an
 * output stream. It then calls parseStr2JSON, which reads the whole stream through getConfigString
 * and copies twelve string keys into fields. The streams are closed after that one read, so
 * parsing happens only during construction. IOException and JSONException are printed and
 * swallowed, and any field not yet assigned stays null.
 */
package com.zenrilix.ileberryapk.config;

import android.content.Context;

import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ILBConfig
{
	String      mHost      ;
	String      mPort      ;
	String      mVersion   ;
	/**
	 * Fixed in code rather than read from config.json, unlike the other settings.
	 */
	final String mSecretKey = "YOUR_SECRET_KEY";
	String      mStatusFile;
	String      mUserInfoDB;
	String      mModeDB    ;
	String      mLogFileName;
	String      mLogFileDir;
	String      mPicFileDir;
	String      mAppDir    ;
	String      mPhoneInfo ;
	String      mClickInfo ;

	/**
	 * Created on the first instance() call and reused afterwards.
	 */
	static ILBConfig mInstance = null;

	/**
	 * These three streams hold state between the constructor and getConfigString, so they must be
	 * set up before parseStr2JSON runs.
	 */
	InputStream        mIstream  = null;
	byte[]             mBuffer   = null;
	ByteArrayOutputStream mOstream  = null;

	private ILBConfig(Context context)
	{
		try
		{
			mIstream = context.getResources().getAssets().open("config.json");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if(mIstream != null )
		{
			int bytesNum = 0;

			try
			{
				// available() gives the byte count the asset stream reports without blocking, and
				// that count sizes the buffer.
				bytesNum = mIstream.available();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// A count of zero leaves mBuffer null.
			if(bytesNum > 0)
			{
				mBuffer = new byte[bytesNum];
			}

			mOstream = new ByteArrayOutputStream();
		}

		try
		{
			parseStr2JSON();
		}
		catch (JSONException je)
		{
			je.printStackTrace();
		}
	}

	/**
	 * Every getter reads from the object built here. A failed load still caches the object, so
	 * later calls return the same null fields.
	 */
	public static ILBConfig instance()
	{
		if(mInstance == null )
		{
			mInstance = new ILBConfig(ILBContextUtil.getInstance());
		}

		return mInstance;
	}

	/**
	 * Copies the stream through mBuffer into mOstream until read returns -1. The bytes are decoded
	 * with the platform default charset, and both streams are closed afterwards. Returns null if
	 * an IOException occurs before the string is built.
	 */
	private String getConfigString()
	{
		String result = null;

		try
		{
			int len = -1;
			while ((len = mIstream.read(mBuffer)) != -1) {
				mOstream.write(mBuffer, 0, len);
			}

			result = new String(mOstream.toByteArray());

			mIstream.close();

			mOstream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Each getString throws if its key is missing. Keys after the failing one are then left
	 * unassigned, while the earlier ones keep their values.
	 */
	private void parseStr2JSON() throws JSONException
	{
		JSONObject jsonObj = new JSONObject(getConfigString());

		mHost       = jsonObj.getString("host"      );
		mPort       = jsonObj.getString("port"      );
		mVersion    = jsonObj.getString("version"   );
		mStatusFile = jsonObj.getString("statusFile");
		mModeDB     = jsonObj.getString("modeDB"    );
		mAppDir     = jsonObj.getString("appDir"    );
		mLogFileName = jsonObj.getString("logFileName");
		mLogFileDir = jsonObj.getString("logFileDir");
		mPicFileDir = jsonObj.getString("picFileDir");
		mUserInfoDB = jsonObj.getString("userInfo");
		mPhoneInfo  = jsonObj.getString("phoneInfo" );
		mClickInfo  = jsonObj.getString("clickInfo" );
	}

	public String getHost()
	{
		return mHost;
	}

	public String getPort()
	{
		return mPort;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public String getSecretKey()
	{
		return mSecretKey;
	}

	public String getStatusFile()
	{
		return mStatusFile;
	}

	public String getUserInfoDB()
	{
		return mUserInfoDB;
	}

	public String getModeDB()
	{
		return mModeDB;
	}

	public String getLogFileName()
	{
		return mLogFileName;
	}

	public String getLogFileDir()
	{
		return mLogFileDir;
	}

	public String getPicFileDir()
	{
		return mPicFileDir;
	}

	public String getAppDir()
	{
		return mAppDir;
	}

	public String getPhoneInfo(){return mPhoneInfo;}

	public String getClickInfo(){return mClickInfo;}
}
