// Stands in for the app's own server (and WeChat's two OAuth calls and the IP lookup): an in-memory HTTP server on loopback.
package com.zenrilix.ileberryapk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers the app's requests from the names in its strings.xml. Start alone from /work/main with
 * {@code java -cp <classes> com.zenrilix.ileberryapk.server.ILBStubServer [strings.xml] [port]}.
 */
public class ILBStubServer {
    public static final String DEFAULT_STRINGS = "src/main/res/values/strings.xml";
    public static final String DEFAULT_CONFIG = "src/main/assets/config.json";
    public static final String DATA_DIR = "stubs/server";

    private static final Pattern PHONE = Pattern.compile("^1[3|4|5|7|8][0-9]{9}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    private static final String SESSION_COOKIE = "PHPSESSID";
    /** id, name, description, price, published, pattern, strength A, B, C, speed, period */
    private static final Object[][] MODES = {
            {1, "Gentle Wave", "Soft rising and falling pulses", 0, "2015-06-01", 1, 0x20, 0x18, 0x10, 4, 10},
            {2, "Steady Beat", "An even rhythm at one strength", 0, "2015-06-01", 2, 0x28, 0x28, 0x28, 6, 8},
            {3, "Ripple", "Quick light taps spreading outwards", 0, "2015-06-15", 3, 0x18, 0x20, 0x28, 9, 6},
            {4, "Deep Tide", "Slow strong waves", 6, "2015-07-01", 4, 0x40, 0x38, 0x30, 2, 16},
            {5, "Whirl", "Circling strength from A to C", 6, "2015-07-20", 5, 0x30, 0x20, 0x38, 7, 12},
            {6, "Crescendo", "Builds up step by step", 12, "2015-08-10", 6, 0x10, 0x30, 0x50, 5, 20},
            {7, "Starlight", "Short sparkling bursts", 12, "2015-09-01", 7, 0x24, 0x24, 0x3C, 10, 5},
            {8, "Calm Night", "Low and slow, for winding down", 18, "2015-10-01", 8, 0x14, 0x10, 0x0C, 1, 24}};

    private final Map<String, String> mNames;
    private final HttpServer mServer;
    private final ServerSocket mFront;
    private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final String mHost;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mCosSecret = new byte[16];
    private final List<Map<String, Object>> mModes = new ArrayList<>();
    private final byte[] mHeadImg;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, Map<String, long[]>> mClicks = new HashMap<>();
    private final Map<String, String> mPhoneInfo = new HashMap<>();
    private final Map<String, String> mWxTokens = new HashMap<>();
    private int mNextUid = 1;

    private static class User {
        String uid, username = "", password = "", email = "", mobile = "", gender = "", money = "0",
                nickname = "", photo = "", birth = "", openid = "", unionid = "";
    }

    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final String type;
        final byte[] body;
        String cookie;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** strings.xml and config.json at their default places under the working directory. */
    public ILBStubServer() throws IOException {
        this(new File(DEFAULT_STRINGS), -1);
    }

    /** A negative port takes the one in config.json (8080 without it); 0 picks a free port. */
    public ILBStubServer(File stringsXml, int port) throws IOException {
        mNames = readStrings(stringsXml);
        String host = "127.0.0.1";
        int configPort = 8080;
        File config = new File(DEFAULT_CONFIG);
        if (config.exists()) {
            Map<?, ?> c = (Map<?, ?>) parseJson(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            if (c.get("host") != null && !c.get("host").toString().isEmpty()) host = c.get("host").toString();
            if (c.get("port") != null && !c.get("port").toString().isEmpty()) {
                configPort = (int) Double.parseDouble(c.get("port").toString());
            }
        }
        mHost = host;
        for (Object[] m : MODES) {
            byte[] png = Files.readAllBytes(new File(DATA_DIR + "/modes/mode" + m[0] + ".png").toPath());
            mModes.add(map(name("JSONEntryModeID"), m[0], name("JSONEntryModeName"), m[1],
                    name("JSONEntryModeDesc"), m[2], name("JSONEntryModePrice"), m[3],
                    name("JSONEntryModePublicTimestamp"), m[4],
                    name("JSONEntryModeCmd"), String.format("FE0C5343%02X%02X%02X%02X%02X%02X%02X01",
                            m[0], m[5], m[6], m[7], m[8], m[9], m[10]),
                    name("JSONEntryModePic"), Base64.getEncoder().encodeToString(png)));
        }
        mHeadImg = Files.readAllBytes(new File(DATA_DIR + "/headimg.png").toPath());
        mRandom.nextBytes(mCosSecret);
        mFront = new ServerSocket(port < 0 ? configPort : port, 50, InetAddress.getByName(mHost));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(mHost), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    public void start() {
        mServer.start();
        mExecutor.execute(() -> {
            while (!mFront.isClosed()) {
                try {
                    Socket client = mFront.accept();
                    synchronized (mClients) {
                        // stop() may have run since accept(): then no relay starts, and the caller sees its connection end.
                        if (mFront.isClosed()) {
                            client.close();
                            continue;
                        }
                        mClients.add(client);
                        mExecutor.execute(() -> relay(client));
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        System.out.println("ILBStubServer listening on " + mHost + ":" + getPort());
    }

    public void stop() {
        synchronized (mClients) {
            try {
                mFront.close();
                for (Socket client : mClients) {
                    client.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mFront.getLocalPort();
    }

    /**
     * Hands one connection to the HTTP server; stop() closes it, so no caller waits on a stopped server. Its reply
     * header "Content-length" goes out as "Content-Length", as a real server sends it: the app looks the header up by
     * that exact name.
     */
    private void relay(Socket client) {
        try (Socket c = client; Socket s = new Socket(mHost, mServer.getAddress().getPort())) {
            mExecutor.execute(() -> {
                try {
                    c.getInputStream().transferTo(s.getOutputStream());
                    s.shutdownOutput();
                } catch (IOException e) {
                    // connection closed
                }
            });
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1) {
                head.write(b);
            }
            OutputStream out = c.getOutputStream();
            out.write(head.toString(StandardCharsets.ISO_8859_1).replace("\r\nContent-length:", "\r\nContent-Length:")
                    .getBytes(StandardCharsets.ISO_8859_1));
            in.transferTo(out);
        } catch (IOException e) {
            // connection closed
        } finally {
            mClients.remove(client);
        }
    }

    /** The last verification code sent to username and not used yet, or null. */
    public synchronized String lastCode(String username) {
        return mCodes.get(username);
    }

    public static void main(String[] args) throws Exception {
        ILBStubServer server = new ILBStubServer(new File(args.length > 0 ? args[0] : DEFAULT_STRINGS),
                args.length > 1 ? Integer.parseInt(args[1]) : -1);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        Thread.currentThread().join();
    }

    private String name(String key) {
        if (!mNames.containsKey(key)) throw new IllegalStateException("no string " + key + " in strings.xml");
        return mNames.get(key);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String target = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        byte[] request = ex.getRequestBody().readAllBytes();
        int status = 200;
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex, method, target, new String(request, StandardCharsets.UTF_8));
            }
        } catch (Fail f) {
            status = f.status;
            reply = new Reply("text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            status = 500;
            reply = new Reply("text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(method + " " + target + " -> " + status
                + (status == 200 ? "" : " " + new String(reply.body, StandardCharsets.UTF_8)));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.sendResponseHeaders(status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex, String method, String target, String body) throws Fail {
        if (method.equals("GET")) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/sns/oauth2/access_token")) return wxAccessToken(query);
            if (path.equals("/sns/userinfo")) return wxUserInfo(query);
            if (path.equals("/wx/headimg")) return new Reply("image/png", mHeadImg);
            if (path.equals("/service/getIpInfo2.php")) {
                return plain(map("code", "0", "data", map("ip", ex.getRemoteAddress().getAddress().getHostAddress())));
            }
            String best = null;
            for (String key : new String[] {"URLLogin", "URLAuthRegist", "URLAuthForget"}) {
                if (target.startsWith(name(key)) && (best == null || name(key).length() > name(best).length())) {
                    best = key;
                }
            }
            if (best == null) throw new Fail(404, "no such path");
            if (best.equals("URLLogin")) return preLogin();
            String rest = target.substring(name(best).length());
            return sendCode(best.equals("URLAuthRegist"), decodeUsername(rest.startsWith("/") ? rest.substring(1) : rest));
        }
        String[] posts = {"URLLogin", "URLRegister", "URLForget", "URLGetUserInfo", "URLUpdatePersonalInfoForm",
                "URLModeSelect", "URLWriteInfo", "URLGetUserStats", "URLWXLogin"};
        String which = null;
        for (String key : posts) {
            if (target.equals(name(key))) which = key;
        }
        if (which == null) throw new Fail(404, "no such path");
        if (!method.equals("POST")) throw new Fail(405, "POST only");
        Map<String, String> form = parseQuery(body);
        String session = sessionOf(ex);
        String csrf = form.get(name("FormEntryCsrf"));
        if (session != null && mSessions.containsKey(session) && csrf != null && !csrf.equals(mSessions.get(session))) {
            throw new Fail(403, "csrf token mismatch");
        }
        switch (which) {
            case "URLLogin": return login(form);
            case "URLRegister": return register(form);
            case "URLForget": return forget(form);
            case "URLGetUserInfo": return userInfo(form);
            case "URLUpdatePersonalInfoForm": return updateInfo(form);
            case "URLModeSelect": return modeSelect(form);
            case "URLWriteInfo": return writeInfo(form);
            case "URLGetUserStats": return userStats(form);
            default: return wxLogin(form);
        }
    }

    // ---- the app's requests ----

    private Reply preLogin() {
        String session = randomHex(16);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(30));
        mSessions.put(session, token);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
                + "<meta name=\"csrf-token\" content=\"" + token + "\">\n"
                + "<title>Sign in</title></head><body></body></html>\n";
        Reply reply = new Reply("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        reply.cookie = SESSION_COOKIE + "=" + session + "; Path=/";
        return reply;
    }

    private Reply login(Map<String, String> form) throws Fail {
        String username = field(form, "FormNameLogin", "FormEntryUsername");
        String password = field(form, "FormNameLogin", "FormEntryPassword");
        User u = byUsername(username);
        if (u == null || u.password.isEmpty() || !u.password.equals(password)) {
            throw new Fail(403, "wrong username or password");
        }
        return app(map(name("JSONEntryUID"), u.uid, name("JSONEntryUsername"), u.username));
    }

    private Reply register(Map<String, String> form) throws Fail {
        String username = field(form, "FormNameRegister", "FormEntryUsername");
        String password = field(form, "FormNameRegister", "FormEntryPassword");
        String code = optional(form, "FormNameRegister", "FormEntryVerifyCode");
        boolean phone = PHONE.matcher(username).matches();
        if (!phone && !EMAIL.matcher(username).matches()) throw new Fail(400, "username is neither phone nor e-mail");
        if (password.isEmpty()) throw new Fail(400, "empty password");
        if (byUsername(username) != null) throw new Fail(409, "username taken");
        if (phone || code != null) {
            if (code == null || !code.equals(mCodes.get(username))) throw new Fail(403, "wrong verify code");
            mCodes.remove(username);
        }
        User u = newUser();
        u.username = username;
        u.password = password;
        if (phone) u.mobile = username; else u.email = username;
        System.out.println("registered " + username + " as uid " + u.uid);
        return app(map("uid", u.uid, name("JSONEntryUID"), u.uid));
    }

    private Reply sendCode(boolean regist, String username) throws Fail {
        if (username.isEmpty()) throw new Fail(400, "no username in path");
        User u = byUsername(username);
        if (regist && u != null) throw new Fail(409, "username taken");
        if (!regist && u == null) throw new Fail(404, "unknown user");
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(username, code);
        System.out.println("verify code for " + username + ": " + code);
        return app(map());
    }

    private Reply forget(Map<String, String> form) throws Fail {
        String username = field(form, "FormNameForget", "FormEntryUsername");
        String password1 = field(form, "FormNameForget", "FormEntryPassword1");
        String password2 = field(form, "FormNameForget", "FormEntryPassword2");
        String code = field(form, "FormNameForget", "FormEntryVerifyCode");
        User u = byUsername(username);
        if (u == null) throw new Fail(404, "unknown user");
        if (!code.equals(mCodes.get(username))) throw new Fail(403, "wrong verify code");
        if (password1.isEmpty() || !password1.equals(password2)) throw new Fail(400, "passwords differ");
        mCodes.remove(username);
        u.password = password1;
        System.out.println("password reset for " + username);
        return app(map());
    }

    private Reply userInfo(Map<String, String> form) throws Fail {
        User u = byUid(field(form, "FormNameGetUserInfo", "FormEntryUID"));
        return app(map(name("FormEntryUID"), u.uid, name("FormEntryEmail"), u.email,
                name("FormEntryMobile"), u.mobile, name("FormEntryGender"), u.gender, name("FormEntryMoney"), u.money,
                name("FormEntryNickname"), u.nickname, name("FormEntryPhoto"), u.photo, name("FormEntryBirth"), u.birth));
    }

    private Reply updateInfo(Map<String, String> form) throws Fail {
        String f = "FormNameUpdatePersonalInfoForm";
        User u = byUid(field(form, f, "FormEntryUID"));
        String old = optional(form, f, "FormEntryPassword");
        if (old != null) {
            String password1 = field(form, f, "MeInfoPassword1");
            if (password1.isEmpty() || !password1.equals(field(form, f, "MeInfoPassword2"))) {
                throw new Fail(400, "passwords differ");
            }
            if (u.password.isEmpty() || !u.password.equals(old)) throw new Fail(403, "wrong password");
            u.password = password1;
        }
        String v;
        if ((v = optional(form, f, "FormEntryEmail")) != null) u.email = v;
        if ((v = optional(form, f, "FormEntryMobile")) != null) u.mobile = v;
        if ((v = optional(form, f, "FormEntryGender")) != null) u.gender = v;
        if ((v = optional(form, f, "FormEntryNickname")) != null) u.nickname = v;
        if ((v = optional(form, f, "FormEntryBirth")) != null) u.birth = v;
        if ((v = optional(form, f, "JSONEntryOpenid")) != null) u.openid = v;
        if ((v = optional(form, f, "JSONEntryUnionid")) != null) u.unionid = v;
        String photo = optional(form, f, "FormEntryPhoto");
        if (photo != null) u.photo = photo;
        return app(map("sign", photo == null || photo.isEmpty() ? "" : cosSign(photo)));
    }

    private Reply modeSelect(Map<String, String> form) throws Fail {
        field(form, "FormNameModeSelect", "FormEntryUID");
        int num;
        try {
            num = Integer.parseInt(field(form, "FormNameModeSelect", "FormEntryNum").trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "num is not a number");
        }
        Set<String> exclude = new HashSet<>();
        String excluded = optional(form, "FormNameModeSelect", "FormEntryExclude");
        for (String id : (excluded == null ? "" : excluded).split("[^0-9-]+")) {
            if (!id.isEmpty()) exclude.add(id.replaceFirst("^0+(?=.)", ""));
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> mode : mModes) {
            if (list.size() < num && !exclude.contains(mode.get(name("JSONEntryModeID")).toString())) {
                list.add(mode);
            }
        }
        return app(map(name("JSONEntryModeList"), list));
    }

    private Reply writeInfo(Map<String, String> form) throws Fail {
        User u = byUid(field(form, "FormNameWriteInfoForm", "FormEntryUID"));
        String msg = field(form, "FormNameWriteInfoForm", "FormEntryMsg");
        Object parsed;
        try {
            parsed = parseJson(msg);
        } catch (RuntimeException e) {
            throw new Fail(400, "msg is not JSON");
        }
        if (!(parsed instanceof Map)) throw new Fail(400, "msg is not a JSON object");
        Object clicks = ((Map<?, ?>) parsed).get(name("JSONEntryClickInfo"));
        if (clicks == null) {
            mPhoneInfo.put(u.uid, msg);
            System.out.println("phone info for uid " + u.uid + ": " + msg);
            return app(map());
        }
        Map<String, long[]> sessions = new LinkedHashMap<>();
        try {
            for (Object entry : (List<?>) clicks) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) entry).entrySet()) {
                    Map<?, ?> click = (Map<?, ?>) e.getValue();
                    long start = ((Number) click.get(name("JSONEntryClickStartTime"))).longValue();
                    long stop = ((Number) click.get(name("JSONEntryClickStopTime"))).longValue();
                    if (stop > start) sessions.put(e.getKey().toString(), new long[] {start, stop});
                }
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new Fail(400, "click info needs [{key: {start, stop}}]");
        }
        Map<String, long[]> mine = mClicks.computeIfAbsent(u.uid, k -> new LinkedHashMap<>());
        mine.putAll(sessions);
        System.out.println("click info for uid " + u.uid + ": " + mine.size() + " sessions kept");
        return app(map());
    }

    private Reply userStats(Map<String, String> form) throws Fail {
        String f = "FormNameUsageStatsForm";
        User u = byUid(field(form, f, "FormEntryUID"));
        field(form, f, "FormEntryType");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setLenient(false);
        Calendar cal = Calendar.getInstance();
        Date end;
        try {
            cal.setTime(day.parse(field(form, f, "FormEntryStartDate")));
            end = day.parse(field(form, f, "FormEntryEndDate"));
        } catch (ParseException e) {
            throw new Fail(400, "dates must be yyyy-MM-dd");
        }
        if (end.before(cal.getTime()) || end.getTime() - cal.getTimeInMillis() > 400L * 24 * 3600 * 1000) {
            throw new Fail(400, "bad date range");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        while (!cal.getTime().after(end)) {
            long from = cal.getTimeInMillis();
            String date = day.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
            long to = cal.getTimeInMillis();
            long mine = 0, all = 0;
            int users = 0;
            for (Map.Entry<String, Map<String, long[]>> e : mClicks.entrySet()) {
                long used = 0;
                for (long[] c : e.getValue().values()) {
                    used += Math.max(0, Math.min(c[1], to) - Math.max(c[0], from));
                }
                if (used > 0) {
                    users++;
                    all += used;
                }
                if (e.getKey().equals(u.uid)) mine = used;
            }
            r.put(date, Math.round(mine / 60000.0) + ":" + (users == 0 ? 0 : Math.round(all / 60000.0 / users)));
        }
        return app(r);
    }

    private Reply wxLogin(Map<String, String> form) throws Fail {
        String unionid = optional(form, "FormNameWXLogin", "JSONEntryUnionid");
        String openid = optional(form, "FormNameWXLogin", "JSONEntryOpenid");
        boolean wx = unionid != null && !unionid.isEmpty();
        if (!wx && (openid == null || openid.isEmpty())) throw new Fail(400, "no openid or unionid");
        User u = null;
        for (User each : mUsers.values()) {
            if (wx ? each.unionid.equals(unionid) : each.openid.equals(openid)) u = each;
        }
        boolean known = u != null;
        if (!known) {
            u = newUser();
            if (wx) u.unionid = unionid; else u.openid = openid;
            System.out.println("new " + (wx ? "WeChat" : "QQ") + " account uid " + u.uid);
        }
        return app(map("uid", u.uid, name("JSONEntryUID"), u.uid, "update", known && !u.nickname.isEmpty(),
                name(wx ? "JSONEntryUnionid" : "JSONEntryOpenid"), wx ? unionid : openid));
    }

    // ---- WeChat's OAuth calls ----

    private Reply wxAccessToken(Map<String, String> q) throws Fail {
        require(q, "appid", "secret", "code", "grant_type");
        if (!q.get("grant_type").equals("authorization_code")) {
            return plain(map("errcode", 40002, "errmsg", "invalid grant_type"));
        }
        // Any non-empty secret and code are taken, and the same code works again and again,
        // whereas WeChat rejects a wrong secret and a code that is unknown, expired or already
        // used.
        String token = randomHex(32);
        // The token is kept for the life of the server and the refresh_token is never stored, so
        // tokens never lapse here, though WeChat's expire after the 7200 seconds given as
        // expires_in.
        mWxTokens.put(token, q.get("appid"));
        // The openid depends only on appid and the unionid is a constant, so every login is the
        // same WeChat user, unlike WeChat, which gives each user an openid of their own per app
        // and a unionid of their own.
        return plain(map("access_token", token, "expires_in", 7200, "refresh_token", randomHex(32),
                "openid", wxOpenid(q.get("appid")), "scope", "snsapi_userinfo", "unionid", wxUnionid()));
    }

    private Reply wxUserInfo(Map<String, String> q) throws Fail {
        require(q, "access_token", "openid");
        String appid = mWxTokens.get(q.get("access_token"));
        if (appid == null) return plain(map("errcode", 40001, "errmsg", "invalid credential, access_token is invalid"));
        String openid = wxOpenid(appid);
        if (!q.get("openid").equals(openid) && !q.get("openid").equals(wxUnionid())) {
            return plain(map("errcode", 40003, "errmsg", "invalid openid"));
        }
        // The profile is fixed and headimgurl points back at this server's /wx/headimg, which
        // serves stubs/server/headimg.png; WeChat returns the signed-in user's own profile and an
        // image address on its own host.
        return plain(map("openid", openid, "nickname", "WeChat Tester", "sex", 1, "province", "Guangdong",
                "city", "Shenzhen", "country", "CN", "headimgurl", "http://" + mHost + ":" + getPort() + "/wx/headimg",
                "privilege", new ArrayList<>(), "unionid", wxUnionid()));
    }

    private static void require(Map<String, String> q, String... keys) throws Fail {
        for (String k : keys) {
            if (q.get(k) == null || q.get(k).isEmpty()) {
                // A missing or empty parameter ends in HTTP status 400, with the errcode JSON as
                // the body, whereas WeChat sends its errcode JSON with status 200.
                throw new Fail(400, toJson(map("errcode", 41001, "errmsg", "missing " + k)));
            }
        }
    }

    private static String wxOpenid(String appid) {
        return "o" + sha1Hex("openid:" + appid).substring(0, 27);
    }

    private static String wxUnionid() {
        return "u" + sha1Hex("unionid:the local WeChat user").substring(0, 27);
    }

    // ---- helpers ----

    private User newUser() {
        User u = new User();
        u.uid = Integer.toString(mNextUid++);
        mUsers.put(u.uid, u);
        return u;
    }

    private User byUsername(String username) {
        for (User u : mUsers.values()) {
            if (!u.username.isEmpty() && u.username.equals(username)) return u;
        }
        return null;
    }

    private User byUid(String uid) throws Fail {
        User u = mUsers.get(uid);
        if (u == null) throw new Fail(404, "unknown uid");
        return u;
    }

    private String optional(Map<String, String> form, String formName, String entry) {
        return form.get(name(formName) + "[" + name(entry) + "]");
    }

    private String field(Map<String, String> form, String formName, String entry) throws Fail {
        String v = optional(form, formName, entry);
        if (v == null) throw new Fail(400, "missing " + name(formName) + "[" + name(entry) + "]");
        return v;
    }

    /** A COS-style sign: base64 of HMAC-SHA1 over the plain text, followed by that text. */
    private String cosSign(String photo) {
        // The a, b and k fields of the plain text are fixed and the HMAC key is mCosSecret, random
        // for each run, so COS, which checks the HMAC against the account's secret key, would
        // refuse this sign; the UploadManager stub checks only that the sign is not empty.
        long now = System.currentTimeMillis() / 1000;
        String plain = "a=10000000&b=userphoto&k=stub&e=" + (now + 3600) + "&t=" + now + "&r="
                + mRandom.nextInt(1000000000) + "&f=" + photo;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mCosSecret, "HmacSHA1"));
            byte[] hmac = mac.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(hmac);
            out.write(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app drops the first and last character and unescapes \" : a JSON string literal of the object. */
    private static Reply app(Object value) {
        String inner = toJson(value);
        String outer = "\"" + inner.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return new Reply("application/json; charset=utf-8", outer.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply plain(Object value) {
        return new Reply("application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String sessionOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        if (s == null) return r;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            r.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return r;
    }

    /** Base64 of the username, standard or URL-safe, padded or not. */
    private static String decodeUsername(String encoded) throws Fail {
        String s = encoded.replace("%2B", "+").replace("%2b", "+").replace("%2F", "/").replace("%2f", "/")
                .replace("%3D", "").replace("%3d", "").replace("=", "").replace('-', '+').replace('_', '/');
        try {
            return new String(Base64.getDecoder().decode(s + "===".substring(0, (4 - s.length() % 4) % 4)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "username is not base64");
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }

    private String randomHex(int bytes) {
        return hex(randomBytes(bytes));
    }

    private static String sha1Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Android's resource text rules, as far as plain strings need: quotes, escapes, spaces. */
    private static Map<String, String> readStrings(File xml) throws IOException {
        Map<String, String> names = new HashMap<>();
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                names.put(e.getAttribute("name"), resourceText(e.getTextContent()));
            }
        } catch (Exception e) {
            throw new IOException("can't read " + xml + ": " + e, e);
        }
        return names;
    }

    private static String resourceText(String raw) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else sb.append(n);
            } else if (!quoted && Character.isWhitespace(c)) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return quoted ? sb.toString() : sb.toString().trim();
    }

    // ---- a small JSON reader and writer ----

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static Object parseJson(String s) {
        int[] at = {0};
        Object v = readValue(s, at);
        skipSpace(s, at);
        if (at[0] != s.length()) throw new IllegalArgumentException("trailing text at " + at[0]);
        return v;
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static void expect(String s, int[] at, char c) {
        skipSpace(s, at);
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        at[0]++;
    }

    private static boolean next(String s, int[] at, char c) {
        skipSpace(s, at);
        if (at[0] < s.length() && s.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private static Object readValue(String s, int[] at) {
        skipSpace(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(at[0]);
        if (c == '{') {
            at[0]++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (next(s, at, '}')) return m;
            do {
                skipSpace(s, at);
                String key = readString(s, at);
                expect(s, at, ':');
                m.put(key, readValue(s, at));
            } while (next(s, at, ','));
            expect(s, at, '}');
            return m;
        }
        if (c == '[') {
            at[0]++;
            List<Object> l = new ArrayList<>();
            if (next(s, at, ']')) return l;
            do {
                l.add(readValue(s, at));
            } while (next(s, at, ','));
            expect(s, at, ']');
            return l;
        }
        if (c == '"') return readString(s, at);
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        Matcher m = NUMBER.matcher(s).region(at[0], s.length());
        if (!m.lookingAt()) throw new IllegalArgumentException("bad value at " + at[0]);
        at[0] = m.end();
        return m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(m.group()) : Double.valueOf(m.group());
    }

    private static String readString(String s, int[] at) {
        if (s.charAt(at[0]) != '"') throw new IllegalArgumentException("expected string at " + at[0]);
        StringBuilder sb = new StringBuilder();
        int i = at[0] + 1;
        while (s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c != '\\') {
                sb.append(c);
            } else if (s.charAt(i) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 5;
            } else {
                char e = s.charAt(i++);
                int k = "nrtbf".indexOf(e);
                sb.append(k < 0 ? e : "\n\r\t\b\f".charAt(k));
            }
        }
        at[0] = i + 1;
        return sb.toString();
    }
}
