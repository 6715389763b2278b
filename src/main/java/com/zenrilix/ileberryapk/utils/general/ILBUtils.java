/*
 * Static helpers for the app: input checks, device and screen queries, date strings, network type
 * and IP lookup, and building upload forms from the JSON status file. Most methods take their
 * Context from ILBContextUtil.getInstance(), so they throw NullPointerException if run before the
 * Application's onCreate. recordLoginStatus creates or updates the status file that getUID,
 * getCsrfToken and the build*Form methods read back through ILBFileUtils. The external IP is
 * cached in the ILBParamStatus singleton: getIP starts a background GetNetIp call when the cache
 * is empty, and getPhoneInfo reads whatever is cached at that moment.
 */
package com.zenrilix.ileberryapk.utils.general;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBClickInfo;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILBUtils {

    /**
     * The local part is one or more letters, digits, underscores, hyphens or plus signs,
     * optionally followed by dot-separated segments where plus is not allowed. After @ comes a
     * domain label, optional dot labels of letters and digits only, and a final dot label of at
     * least two letters. So a hyphen in a later domain label, or a digit-only last label, fails to
     * match.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Eleven characters: a leading 1, one character from the bracket class in second position,
     * then exactly nine digits. No plus sign, country code, spaces or dashes are accepted.
     */
    private static final String PHONE_PATTERN = "^1[3|4|5|7|8][0-9]{9}$";

    public static boolean isEMail(String username) {
        // The pattern is compiled again on every call, and matches() requires the whole string to
        // fit. A null username throws NullPointerException; isPhone behaves the same way.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    public static boolean isPhone(String username) {
        Pattern pattern = Pattern.compile(PHONE_PATTERN);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    /**
     * 获取手机设备的一些相关信息
     * @return HashMap containing the information
     */
    public static Map<String, String> getPhoneInfo()
    {
        // Builds a flat map of device properties, all as strings, which buildPhoneInfoForm
        // serialises into JSON.
        Map<String, String> info = new HashMap<String, String>();

        DisplayMetrics dm = new DisplayMetrics();
        // The Application instance from ILBContextUtil serves as the Context. It is null before
        // Application.onCreate, so this line would throw then.
        WindowManager wm = (WindowManager) ILBContextUtil.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        info.put("BRAND", Build.BRAND);
        info.put("BOOTLOADER", Build.BOOTLOADER);
        info.put("CPU_ABI", Build.CPU_ABI);
        info.put("CPU_ABI2", Build.CPU_ABI2);
        info.put("DEVICE", Build.DEVICE);
        // Stored as width, " * ", height; for example, a 1080-by-1920 display gives "1080 * 1920".
        info.put("SCREENSIZE", dm.widthPixels + " * " + dm.heightPixels);
        info.put("MANUFACTURER", Build.MANUFACTURER);
        info.put("MODEL", Build.MODEL);
        info.put("PRODUCT", Build.PRODUCT);
        info.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        info.put("VERSION.CODENAME", Build.VERSION.CODENAME);
        info.put("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
        info.put("VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        info.put("TYPE", Build.TYPE);
        // Only reads the cached value, which is an empty string until a getIP background lookup
        // has completed.
        info.put("IP", ILBParamStatus.getInstance().getIp());
        info.put("retry", Integer.toString(ILBClickInfoManager.getInstance().getPhoneInfoRetryNum()));
        return info;
    }

    /**
     * 获取标准的日期格式的时间字符串
     * 末尾固定附加 " GMT"
     * @return String of standard time
     */
    public static String getRFC822Date()
    {
        /*
         * E        Day of week
         * d        Day number
         * M        Month
         * y        Year
         * H        24 Hour
         * m        Minute
         * s        Seconds
         * Z        Time zone code
         */
        SimpleDateFormat fm = new SimpleDateFormat("EEE,d MMM yyyy HH:mm:ss Z", Locale.UK);
        // Locale.UK fixes English day and month names, and the GMT zone makes the Z field print
        // +0000. The pattern has no space after the comma and no leading zero on the day.
        fm.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The appended literal follows the numeric offset, so the text ends in "+0000 GMT" and
        // carries the zone twice.
        return fm.format(new Date()) + " GMT";
    }

    /**
     * 获取图片或者资源的实际大小
     * @return {width, height}
     */
    public static Pair<Integer, Integer> getImageResouceSize(Context context, int recId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource allocates no pixels and returns null. Only
        // outWidth and outHeight are filled in, and both are -1 if the resource cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), recId, options);
        return Pair.create(options.outWidth, options.outHeight);
    }

    /**
     * 获取屏幕的尺寸大小
     * @param context
     * @return {width, height}
     */
    public static Pair<Integer, Integer> getScreenMetrics(Context context)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        return Pair.create(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * 获取状态栏的高度
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity)
    {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible display frame starts just below the status bar, so its top coordinate is
        // taken as the bar's height in pixels.
        return frame.top;
    }


    /**
     * Convert dp to the pixel units
     * @param dp
     * @return the pixel value of the dp value
     */
    public static int Dp2Px(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Convert pixel unit to dp
     * @param px
     * @return
     */
    public static int Px2Dp(Context context, float px)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Unlike Dp2Px, this truncates: 27 px at density 2.75 is 9.8 and is returned as 9.
        return (int) (px / scale);
    }

    /**
     * 构建手机信息的表单
     * @return
     */
    public static Map<String, Map<String, String>> buildPhoneInfoForm() throws JSONException {

        // The getIP call that follows discards its return value. It only starts a background
        // lookup when the cache is empty, so the IP entry copied below may still be empty on this
        // call.
        JSONObject phoneInfoJSON = new JSONObject();
        // get ip
        ILBUtils.getIP();
        // Copies every device property into one JSON object, whose text becomes the form message.
        for (Map.Entry<String,String> entry : getPhoneInfo().entrySet()) {
            phoneInfoJSON.put(entry.getKey(), entry.getValue());
        }

        Map<String, Map<String, String>> writeInfoForm = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();

        // The status file content is parsed as JSON, and unparsable content throws JSONException
        // to the caller.
        JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
        // Without a UID in the status file, the method returns an empty outer map. Otherwise the
        // result is one form under the write-info form name, holding the UID and the phone-info
        // JSON text as the message.
        if (!jsonObj.isNull(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID))) {
            data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), jsonObj.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID)));
            data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), phoneInfoJSON.toString());
            writeInfoForm.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);
        }
        return writeInfoForm;
    }

    /**
     * 构建上传点击信息的表单
     * @return
     */
    public static Map<String, Map<String, String>> buildClickInfoForm() throws JSONException {
        Map<String, Map<String, String>> clickInfoForm = new HashMap<String, Map<String, String>>();
        JSONObject statusJSONObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
        // getString throws JSONException when the UID key is absent, whereas buildPhoneInfoForm
        // returns an empty map in that case.
        String uid = statusJSONObj.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

        // 构建发送点击信息的JSON串
        JSONArray clickInfoJsonArray = new JSONArray();
        // Each click entry becomes its own single-key object, so a map {btnA: info} yields the
        // array [{"btnA": {...}}]. Array order follows the map's iteration order.
        for (Map.Entry<String, ILBClickInfo> entry : ILBClickInfoManager.getInstance().getClickInfoMap().entrySet()) {
            JSONObject clickJsonObj = new JSONObject();
            clickJsonObj.put(entry.getKey(), entry.getValue().toJSONObject());
            clickInfoJsonArray.put(clickJsonObj);
        }

        JSONObject clickInfo = new JSONObject();
        clickInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryClickInfo), clickInfoJsonArray);
        // The message JSON carries the click array plus the manager's current retry count. It is
        // sent as a string under the message key, next to the UID.
        clickInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryRetryNum), ILBClickInfoManager.getInstance().getClickInfoRetryNum());

        Map<String, String> data = new HashMap<String, String>();
        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), clickInfo.toString());
        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), uid);
        clickInfoForm.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);

        return clickInfoForm;
    }
    /**
     * 构建上传点击信息的表单, 但不存最后一条点击信息
     * @return
     */
    public static Map<String, Map<String, String>> buildClickInfoFormWithoutLastClickInfo() throws JSONException {
        Map<String, Map<String, String>> clickInfoForm = new HashMap<String, Map<String, String>>();
        JSONObject statusJSONObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
        String uid = statusJSONObj.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

        // 构建发送点击信息的JSON串
        JSONArray clickInfoJsonArray = new JSONArray();
        for (Map.Entry<String, ILBClickInfo> entry : ILBClickInfoManager.getInstance().getClickInfoMap().entrySet()) {
            JSONObject clickJsonObj = new JSONObject();
            // Selection is by end time, not by position. Only entries whose getEndTime() is above
            // zero are sent, so every click without a positive end time is left out, however many
            // there are.
            if (entry.getValue().getEndTime() > 0) {
                clickJsonObj.put(entry.getKey(), entry.getValue().toJSONObject());
                clickInfoJsonArray.put(clickJsonObj);
            }
        }

        JSONObject clickInfo = new JSONObject();
        clickInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryClickInfo), clickInfoJsonArray);
        clickInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryRetryNum), ILBClickInfoManager.getInstance().getClickInfoRetryNum());

        Map<String, String> data = new HashMap<String, String>();
        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), clickInfo.toString());
        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), uid);
        clickInfoForm.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);

        return clickInfoForm;
    }

    /**
     * 获取当前月的最后一天
     * @return
     */
    public static int getCurrentMonthLastDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);//把日期设置为当月第一天
        calendar.roll(Calendar.DATE, -1);//日期在当月内回滚一天，即当月最后一天
        // Example: in a leap-year February, rolling back from day 1 wraps to 29, and 29 is
        // returned; in a 30-day month the result is 30.
        return calendar.get(Calendar.DATE);
    }




    /**
     * 得到当月的第一天
     * @return 格式 yyyyMMdd 的整数
     */
    public static int getCurrentMonthFirstDay() {
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyyMM");
        // Formatted with the default locale and time zone. Appending "01" gives an eight-digit
        // yyyyMM01 value, which fits in an int.
        String date = sFormat.format(System.currentTimeMillis());

        // 设置当前日期的第一天
        String strFirstday = date + "01";

        return Integer.parseInt(strFirstday);
    }


    /**
     * @param n
     *            之前的第几天
     * @return 格式:"yyyy-MM-dd"
     */
    public static String getNDaysDateBefore(int n) {
        Calendar calendar = Calendar.getInstance();
        // Subtracting n days lets Calendar carry across month and year boundaries. n = 0 gives
        // today, and a negative n gives a future date, which getNDaysDateAfter relies on.
        calendar.add(Calendar.DATE, -n);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * @param n
     *            之后的第几天
     * @return 格式:"yyyy-MM-dd"
     */
    public static String getNDaysDateAfter(int n){
        // getNDaysDateAfter(3) calls getNDaysDateBefore(-3), which adds 3 days.
        return getNDaysDateBefore(-n);
    }

    /**
     * @param dateStr
    格式: "yyyy-MM-dd"
     */
    public static Date string2Date(String dateStr) throws ParseException {
        // SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the next
        // month instead of failing, and text after the date part is ignored. ParseException is
        // thrown only when the start of the string does not match.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //注意：SimpleDateFormat构造函数的样式与strDate的样式必须相符
        return sdf.parse(dateStr);
    }
    /**
     * @param date Date 对象
     * @return "yyyy-MM-dd"
     */
    public static String date2String(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * 判断手机是否为快速手机网络
     * @param context
     * @return true : Fast Mobile Network
     */
    private static boolean isFastMobileNetwork(Context context)
    {
        boolean fast = false;

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Types with typical throughput of a few hundred kbps or more count as fast. The types
        // 1xRTT, CDMA, EDGE, GPRS and iDEN, and any type not listed here, return false.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                fast = false; //　~ 50-100 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                fast = false; // ~ 50-100 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                fast = false; // ~ 50-100 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                fast = true; //　~ 400-1000 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                fast = true; //　~ 600-1400 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                fast = false; // ~ 100 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                fast = true; // ~ 2-14 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                fast = true; // ~ 700-1700 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                fast = true; // ~ 1-23 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                fast = true; // ~ 400-7000 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                fast = true; // ~ 1-2 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                fast = true; // ~ 5 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                fast = true; // ~ 10-20 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                fast = false; // ~25 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                fast = true; // ~ 10+ Mbps
                break;
            // UNKNOWN has no break and falls into default; both leave fast at false.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                fast = false;
            default:
                break;
        }

        return fast;
    }

    /**
     * 获取网络连接类型
     * Network Type value:
     *		0 - None
     *		1 - Proxy
     *		2 - Mobile
     *		3 - Fast Mobile Network
     *		4 - WiFi
     */
    public static int getNetWorkType()
    {
        Context context = ILBContextUtil.getInstance();
        // Stays -1 when a connected network's type name is neither WIFI nor MOBILE, because no
        // branch below assigns it in that case.
        int netWorkType = -1;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // A null active network, or one that is not connected, maps to NETWORKTYPE_INVALID.
        if (networkInfo != null && networkInfo.isConnected()) {

            String type = networkInfo.getTypeName();

            if (type.equalsIgnoreCase("WIFI")) {

                netWorkType = ILBConst.NETWORKTYPE_WIFI;
            } else if (type.equalsIgnoreCase("MOBILE")) {
                // A non-empty default proxy host marks a WAP-style mobile connection. Only when
                // there is no proxy is the radio type checked to choose between 3G and 2G.
                String proxyHost = Proxy.getDefaultHost();

                if (TextUtils.isEmpty(proxyHost)) {

                    if (isFastMobileNetwork(context)) {

                        netWorkType = ILBConst.NETWORKTYPE_3G;
                    } else {

                        netWorkType = ILBConst.NETWORKTYPE_2G;
                    }
                } else {

                    netWorkType = ILBConst.NETWORKTYPE_WAP;
                }
            }
        } else  {

            netWorkType = ILBConst.NETWORKTYPE_INVALID;
        }

        return netWorkType;
    }

    /**
     * 获取wifi下IP地址
     * @return
     * <uses-permission android:name="android.permission.CHANGE_WIFI_STATE "></uses-permission>
     <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"></uses-permission>
     */
    private static String getWifiIP() {
        // If Wi-Fi is off, this switches it on as a side effect before reading the connection
        // info.
        WifiManager wifiManager = (WifiManager)ILBContextUtil.getInstance().getSystemService(Context.WIFI_SERVICE);
        // 判断wifi是否开启
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    /**
     * 获取第一个非回环网络接口的IP地址
     * @return
     */
    private static String getLocalIpAddress() {
        try {
            // Walks the interfaces and their addresses in enumeration order and returns the first
            // non-loopback address, which may be IPv6 or link-local. Null means none was found or
            // listing the interfaces failed.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取IP
     * @return
     */
    public static String GetNetIp() {
        String IP = "";

        try {
            // The service base URL can be overridden with the ileberry.ip.api system property. The
            // request runs on the calling thread, which is why getIP invokes this method from a
            // worker thread.
            String address = System.getProperty("ileberry.ip.api", "http://ip.taobao.com") + "/service/getIpInfo2.php?ip=myip";
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);  //关闭缓存

            // Only an HTTP 200 response is read; any other status leaves IP empty.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //获取传递过来的输入流
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                StringBuilder retJSON = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    retJSON.append(line + "\n");
                }
                reader.close();

                // The body must be a JSON object whose code field is the string "0" and whose data
                // object has an ip string. Any other code returns an empty string.
                JSONObject jsonObject = new JSONObject(retJSON.toString());
                // 对应JSON值的代码是0，则表示正确的对应IP信息
                if (jsonObject.getString("code").equals("0")) {
                    // 获取对应data里面的IP地址
                    IP = jsonObject.getJSONObject("data").getString("ip");
                } else {
                    return "";
                }
            } else {
                IP = "";
            }
        } catch (Exception ex) {
            // Every failure, including connection errors, malformed JSON and missing keys, becomes
            // an empty string, so this method never returns null.
            IP = "";
        }

        return IP;
    }

    /**
     * 获取缓存的外网ip, 为空时在后台线程中重新获取
     * @return
     */
    public static String getIP() {

        // An empty cached value means no lookup has succeeded yet; a null value here would throw
        // on length().
        String cachedIp = ILBParamStatus.getInstance().getIp();
        if (cachedIp.length() <= 0) {
            // The lookup runs on a new thread and this method does not wait for it. So the first
            // call returns an empty string, and later calls see the IP once the thread has stored
            // it. Each call made while the cache is still empty starts another thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ILBParamStatus.getInstance().setIp(GetNetIp());
                }
            });
            thread.start();
        }

        return ILBParamStatus.getInstance().getIp();
    }

    /**
     * ipAddress==== 32位空间内的整型
     * @return
     */
    private static String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
    }

    /**
     * 获取list中小于100的最大值, 没有则返回最大值
     * @param collection
     * @return
     */
    public static int max(List<Integer> collection) {
        // Sorts the caller's list in place, then scans from the top for the first value below 100.
        // Example: [120, 50, 99] becomes [50, 99, 120], and 99 is returned. If every value is 100
        // or more, the largest is returned; an empty list throws IndexOutOfBoundsException.
        Collections.sort(collection);

        for (int i = collection.size() - 1; i >= 0; i--) {
            if (collection.get(i) < 100) {
                return collection.get(i);
            }
        }

        return collection.get(collection.size() - 1);
    }

    /**
     * 获取list中大于0的最小值, 没有则返回最小值
     * @param collection
     * @return
     */
    public static int min(List<Integer> collection) {
        // Sorts the caller's list in place, then returns the first value above zero. Example: [0,
        // -3, 7, 2] sorts to [-3, 0, 2, 7] and gives 2. With no positive value the smallest is
        // returned, and an empty list throws IndexOutOfBoundsException.
        Collections.sort(collection);

        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i) > 0) {
                return collection.get(i);
            }
        }

        return collection.get(0);
    }

    /**
     * 获取csrf访问令牌
     * @return
     */
    public static String getCsrfToken() {

        String statusFilePath = "";
        String token = null;

        statusFilePath = ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance());

        // Returns null when the status file is missing, has no token entry, holds a JSON null for
        // it, or cannot be parsed.
        if (ILBFileUtils.fileExists(statusFilePath)) {
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(statusFilePath));
                if (!jsonObject.isNull(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryCsrfToken))) {
                    token = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryCsrfToken));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return token;
    }


    /**
     * 从状态记录文件中获取UID
     * @return
     */
    public static String getUID() {
        String uid = null;

        try {
            // A missing UID key makes getString throw, and any other failure while reading or
            // parsing is caught as well, so every failure leads to null.
            JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
            uid = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable ex) {
            // 其他错误时返回 null
        }

        return uid;
    }

    /**
     * 保存用户的登录记录
     * @param loginResponse
     * @param context
     * @throws JSONException
     * @throws IOException
     */
    public static void recordLoginStatus(String loginResponse, Context context) throws JSONException, IOException
    {
        // 第一次登录，则记录登录相关信息
        if (!ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(context))) {
            // On first login the entire login response is stored, with the login-status flag
            // added, so every field of the response lands in the status file. Later logins copy
            // only UID and username.
            JSONObject jsonObj = new JSONObject(loginResponse);
            jsonObj.put(context.getResources().getString(R.string.JSONEntryLoginStatus), true);

            // 写状态记录文件
            ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(context), jsonObj.toString());
        } else {
            JSONObject retJSON, statusFileJSON;
            // The response is parsed before the file is read, so a malformed response throws
            // JSONException without touching the file.
            retJSON = new JSONObject(loginResponse);
            statusFileJSON = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(context)));

            // The file is rewritten only when the flag is absent or false; otherwise loginResponse is parsed
            // but the file is left untouched.
            if (statusFileJSON.isNull(context.getResources().getString(R.string.JSONEntryLoginStatus)) ||
                    !statusFileJSON.getBoolean(context.getResources().getString(R.string.JSONEntryLoginStatus))) {

                // 写状态记录文件
                statusFileJSON.put(context.getResources().getString(R.string.JSONEntryLoginStatus),
                        true);
                // UID and username must be in loginResponse; getString throws before the write, leaving the
                // file as it was.
                statusFileJSON.put(context.getResources().getString(R.string.JSONEntryUID),
                        retJSON.getString(context.getResources().getString(R.string.JSONEntryUID)));
                statusFileJSON.put(context.getResources().getString(R.string.JSONEntryUsername),
                        retJSON.getString(context.getResources().getString(R.string.JSONEntryUsername)));
                ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(context), statusFileJSON.toString());
            }
        }

    }

    /**
     * 获取versionName
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 requests no extra package details such as activities or signatures; only
            // versionName is read. NameNotFoundException yields null.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
