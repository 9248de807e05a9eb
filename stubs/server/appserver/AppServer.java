// Stands in for the app's server (the host behind com.ixlefen.meeting.net.Net), which is not part of
// this project. It does the real work on stored data: accounts and sign-in tokens, profiles, points
// with a history row for every change, check-in, shares and likes, purchases, uploads that it serves
// back, reports, video-call and random rooms, user lists, emoticons, e-mail codes and Q&A.
// Every call is POST or GET /api/<name> with form, multipart or JSON parameters; the answer is JSON
// {"code": 0 or a negative failure code, "message": text, ...result fields}.
// System properties: appserver.data (JSON file to keep the data in; none = memory only),
// appserver.files (folder for uploads; default beside the data file or a temporary folder),
// xmpp.address / xmpp.port / xmpp.domain (see ChatAccounts).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class AppServer
{
    // ---- rules of the service ------------------------------------------------------------------
    public static final int CHECKIN_POINT = 50;
    public static final int FACEBOOK_SHARE_POINT = 100;
    public static final int FACEBOOK_LIKE_POINT = 200;
    /** Points a gender-0 (male) user pays for a video call or a random match. */
    public static final int VIDEO_CALL_COST = 100;
    /** Seconds a call rings before the app gives up. */
    public static final int VIDEO_TIME_LIMIT = 30;
    /** Seconds a random search waits for a partner. */
    public static final int RANDOM_TIMEOUT = 30;
    /** Moments with this level or higher are locked in the app. */
    public static final int LEVEL_LIMIT = 10;
    /** Purchased points that make a user VIP. */
    public static final int VIP_PURCHASE = 30000;
    /** A user counts as online this long after the last request. */
    public static final long ONLINE_MS = 10 * 60 * 1000L;
    public static final long EMAIL_CODE_MS = 30 * 60 * 1000L;
    /** Google Play products (point_01 ... point_07) and the points each one credits. */
    public static final Map<String, Integer> POINT_PACKS = new LinkedHashMap<>();

    static {
        String[] ids = {"point_01", "point_02", "point_03", "point_04", "point_05", "point_06", "point_07"};
        int[] points = {500, 1000, 3000, 5000, 10000, 30000, 50000};
        for (int i = 0; i < ids.length; i++) {
            POINT_PACKS.put(ids[i], points[i]);
        }
    }

    // ---- plumbing ------------------------------------------------------------------------------

    /** One route: reads the request, works on the store, returns the result fields. */
    public interface Route
    {
        Map<String, Object> handle(Request request) throws ApiException;
    }

    /** A failure answer: code (negative) and a message the app shows. */
    public static final class ApiException extends Exception
    {
        public final int code;

        public ApiException(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** An uploaded file of a multipart request. */
    public static final class Upload
    {
        public final String field;
        public final String filename;
        public final byte[] data;

        Upload(String field, String filename, byte[] data)
        {
            this.field = field;
            this.filename = filename;
            this.data = data;
        }
    }

    /** The parameters (query, form, multipart or JSON body) and files of one request. */
    public static final class Request
    {
        public final Map<String, String> params;
        public final List<Upload> files;
        /** http://host:port/ as the client reached this server. */
        public final String baseUrl;

        Request(Map<String, String> params, List<Upload> files, String baseUrl)
        {
            this.params = params;
            this.files = files;
            this.baseUrl = baseUrl;
        }

        public String str(String name)
        {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public int integer(String name) throws ApiException
        {
            return (int) lng(name);
        }

        public long lng(String name) throws ApiException
        {
            String v = str(name).trim();
            if (v.isEmpty()) {
                return 0;
            }
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new ApiException(-100, "Bad parameter " + name + ".");
            }
        }

        public double dbl(String name) throws ApiException
        {
            String v = str(name).trim();
            if (v.isEmpty()) {
                return 0;
            }
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new ApiException(-100, "Bad parameter " + name + ".");
            }
        }

        public boolean bool(String name)
        {
            String v = str(name).trim();
            return v.equalsIgnoreCase("true") || v.equals("1");
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final OfferwallApi offerwall = new OfferwallApi(this);
    private final File filesDir;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AppServer(int port) throws IOException
    {
        String dataPath = System.getProperty("appserver.data", "");
        File dataFile = dataPath.isEmpty() ? null : new File(dataPath);
        store = new Store(dataFile);
        String filesPath = System.getProperty("appserver.files", "");
        if (!filesPath.isEmpty()) {
            filesDir = new File(filesPath);
        } else if (dataFile != null) {
            filesDir = new File(dataFile.getPath() + ".files");
        } else {
            filesDir = Files.createTempDirectory("appserver-files").toFile();
        }
        filesDir.mkdirs();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api/", ex -> dispatch(ex, "/api/"));
        server.createContext("/admin/", ex -> dispatch(ex, "/"));
        server.createContext("/files/", this::serveFile);
        server.createContext("/emoticons/", this::serveEmoticon);
        server.createContext("/home", this::serveHome);
        server.createContext("/offerwall/", offerwall);
        server.createContext("/adnet/", new AdNetworkApi());
        registerAccountRoutes();
        registerPointRoutes();
        registerProfileRoutes();
        registerContentRoutes();
        registerMomentRoutes();
        registerCallRoutes();
        registerSupportRoutes();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static AppServer start(int port) throws IOException
    {
        AppServer s = new AppServer(port);
        s.server.start();
        log("listening on " + s.getBaseUrl());
        return s;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
        synchronized (store) {
            store.save();
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The base URL for Net (system property app.server.url). */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Store store()
    {
        return store;
    }

    public OfferwallApi offerwall()
    {
        return offerwall;
    }

    /** Adds or replaces the route /api/<name> (or /admin/... when name starts with "admin/"). */
    public void route(String name, Route route)
    {
        synchronized (routes) {
            routes.put(name, route);
        }
    }

    /** The last e-mail code sent to the address (what the user would read in the mail), or null. */
    public String lastEmailCode(String email)
    {
        synchronized (store) {
            String code = null;
            for (Map<String, Object> mail : store.rows("mailbox")) {
                if (Store.s(mail, "to").equalsIgnoreCase(email.trim())) {
                    code = Store.s(mail, "code");
                }
            }
            return code;
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        start(port);
    }

    static void log(String text)
    {
        System.out.println("[appserver] " + text);
    }

    private void dispatch(HttpExchange ex, String prefix) throws IOException
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            String name = ex.getRequestURI().getPath().substring(prefix.length());
            Route route;
            synchronized (routes) {
                route = routes.get(name);
            }
            if (route == null) {
                answer.put("code", -404);
                answer.put("message", "Unknown request " + name + ".");
                send(ex, 404, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = parse(ex);
            synchronized (store) {
                touch(request);
                try {
                    Map<String, Object> result = route.handle(request);
                    answer.put("code", 0);
                    answer.put("message", "");
                    if (result != null) {
                        answer.putAll(result);
                    }
                } finally {
                    store.save();
                }
            }
        } catch (ApiException e) {
            answer.clear();
            answer.put("code", e.code);
            answer.put("message", e.getMessage());
        } catch (RuntimeException e) {
            log("error in " + ex.getRequestURI() + ": " + e);
            answer.clear();
            answer.put("code", -500);
            answer.put("message", "Server error.");
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Marks the calling user as active (online) now. */
    private void touch(Request request)
    {
        Map<String, Object> user = null;
        String token = request.str("token");
        if (!token.isEmpty()) {
            Object id = store.table("tokens").get(token);
            user = id instanceof Number ? store.user(((Number) id).intValue()) : null;
        } else if (!request.str("userId").isEmpty()) {
            try {
                user = store.user(request.integer("userId"));
            } catch (ApiException e) {
                user = null;
            }
        }
        if (user != null) {
            user.put("lastActive", System.currentTimeMillis());
        }
    }

    private static Map<String, Object> result(Object... keyValues)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    // ---- user views ----------------------------------------------------------------------------

    public static boolean isOnline(Map<String, Object> user)
    {
        return System.currentTimeMillis() - Store.l(user, "lastActive") < ONLINE_MS;
    }

    /** What other users see of a user (UserInfo's fields). */
    public Map<String, Object> userJson(Map<String, Object> user)
    {
        boolean online = isOnline(user);
        return result(
                "userId", Store.i(user, "userId"),
                "nickname", Store.s(user, "nickname"),
                "gender", Store.i(user, "gender"),
                "age", Store.i(user, "age"),
                "region", Store.s(user, "region"),
                "intro", Store.s(user, "intro"),
                "photo", Store.s(user, "photo"),
                "countryCode", Store.s(user, "countryCode"),
                "online", online,
                "meetingStatus", Store.i(user, "meetingStatus"),
                "isAvailable", online && Store.i(user, "meetingStatus") == 0,
                "point", Store.i(user, "point"),
                "latitude", Store.d(user, "latitude"),
                "longitude", Store.d(user, "longitude"));
    }

    /** What the signed-in user gets about himself (MyInfo's fields). */
    public Map<String, Object> myInfoJson(Map<String, Object> user, String token)
    {
        Map<String, Object> m = userJson(user);
        m.put("token", token);
        m.put("chatPassword", Store.s(user, "chatPassword"));
        m.put("email", Store.s(user, "email"));
        m.put("emailVerified", Store.b(user, "emailVerified"));
        m.put("extraPoint", Store.i(user, "extraPoint"));
        m.put("rank", rankOf(user));
        m.put("facebookSharePoint", FACEBOOK_SHARE_POINT);
        m.put("eventState", Store.i(user, "eventState"));
        m.put("levelLimit", LEVEL_LIMIT);
        m.put("randomTimeout", RANDOM_TIMEOUT);
        m.put("videoTimeLimit", VIDEO_TIME_LIMIT);
        m.put("videoCallCost", VIDEO_CALL_COST);
        m.put("stopPush", Store.b(user, "stopPush"));
        return m;
    }

    /** 1 for the user with the most points. */
    private int rankOf(Map<String, Object> user)
    {
        int rank = 1;
        int point = Store.i(user, "point");
        for (Map<String, Object> other : store.records("users")) {
            if (Store.i(other, "point") > point) {
                rank++;
            }
        }
        return rank;
    }

    private Map<String, Object> userByEmail(String email)
    {
        for (Map<String, Object> u : store.records("users")) {
            if (Store.s(u, "email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private String randomHex(int bytes)
    {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password)
    {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmail(String email)
    {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Map<String, Object> signIn(Map<String, Object> user)
    {
        if (!Store.b(user, "chatAccount")) {
            user.put("chatAccount", ChatAccounts.create(Store.s(user, "userId"), Store.s(user, "chatPassword")));
        }
        String token = randomHex(16);
        store.table("tokens").put(token, Store.i(user, "userId"));
        user.put("lastActive", System.currentTimeMillis());
        return result("myInfo", myInfoJson(user, token));
    }

    // ---- routes: accounts ------------------------------------------------------------------------

    private void registerAccountRoutes()
    {
        route("signUp", r -> {
            String email = r.str("email").trim().toLowerCase(Locale.US);
            String password = r.str("password");
            String nickname = r.str("nickname").trim();
            int gender = r.integer("gender");
            if (!isEmail(email)) {
                throw new ApiException(-1, "Please enter a valid e-mail address.");
            }
            if (password.length() < 4) {
                throw new ApiException(-1, "The password needs at least 4 characters.");
            }
            if (nickname.isEmpty()) {
                throw new ApiException(-1, "Please enter a nickname.");
            }
            if (gender != 0 && gender != 1) {
                throw new ApiException(-1, "Please choose a gender.");
            }
            if (userByEmail(email) != null) {
                throw new ApiException(-2, "This e-mail address is already registered.");
            }
            int id = store.nextId("users", 1);
            String salt = randomHex(8);
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", id);
            user.put("email", email);
            user.put("salt", salt);
            user.put("passwordHash", hash(salt, password));
            user.put("nickname", nickname);
            user.put("gender", gender);
            user.put("age", 0);
            user.put("region", "");
            user.put("intro", "");
            user.put("photo", "");
            user.put("countryCode", r.str("countryCode").toLowerCase(Locale.US));
            user.put("point", 0);
            user.put("extraPoint", 0);
            user.put("meetingStatus", 0);
            user.put("eventState", 0);
            user.put("chatPassword", randomHex(12));
            user.put("createdAt", System.currentTimeMillis());
            store.table("users").put(String.valueOf(id), user);
            return signIn(user);
        });

        route("signIn", r -> {
            Map<String, Object> user = userByEmail(r.str("email").trim());
            if (user == null || !hash(Store.s(user, "salt"), r.str("password")).equals(Store.s(user, "passwordHash"))) {
                throw new ApiException(-1, "The e-mail address or the password is not correct.");
            }
            return signIn(user);
        });

        route("getMyInfo", r -> result("myInfo", myInfoJson(store.userByToken(r.str("token")), r.str("token"))));

        route("requestEmailCode", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String email = r.str("email").trim().toLowerCase(Locale.US);
            if (!isEmail(email)) {
                throw new ApiException(-1, "Please enter a valid e-mail address.");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            store.table("emailCodes").put(Store.i(user, "userId") + ":" + email,
                    result("code", code, "expires", System.currentTimeMillis() + EMAIL_CODE_MS));
            // The "mail": kept in the mailbox list, where the user (or a test) reads the code.
            store.list("mailbox").add(result("to", email, "date", Store.now(),
                    "subject", "Your verification code", "body", "Your verification code is " + code + ".",
                    "code", code));
            return null;
        });

        route("verifyEmail", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String email = r.str("email").trim().toLowerCase(Locale.US);
            String code = r.str("code").trim();
            if (code.isEmpty()) {
                throw new ApiException(-1, "Please enter the code from the e-mail.");
            }
            String key = Store.i(user, "userId") + ":" + email;
            Map<String, Object> sent = store.record("emailCodes", key);
            if (sent == null || !code.equals(Store.s(sent, "code"))) {
                throw new ApiException(-2, "The code is not correct.");
            }
            if (Store.l(sent, "expires") < System.currentTimeMillis()) {
                throw new ApiException(-2, "The code has expired. Please ask for a new one.");
            }
            Map<String, Object> owner = userByEmail(email);
            if (owner != null && owner != user) {
                throw new ApiException(-2, "This e-mail address is already registered.");
            }
            store.table("emailCodes").remove(key);
            user.put("email", email);
            user.put("emailVerified", true);
            return null;
        });
    }

    // ---- routes: points ----------------------------------------------------------------------------

    private void registerPointRoutes()
    {
        route("checkin", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String today = Store.today();
            if (today.equals(Store.s(user, "lastCheckin"))) {
                throw new ApiException(-1, "You have already checked in today.");
            }
            user.put("lastCheckin", today);
            int point = store.addPoints(user, CHECKIN_POINT, true, "Daily check-in", "Check-in " + today);
            return result("point", point, "extraPoint", Store.i(user, "extraPoint"));
        });

        route("facebookShare", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String today = Store.today();
            if (today.equals(Store.s(user, "lastShare"))) {
                throw new ApiException(-1, "You have already received today's share points.");
            }
            user.put("lastShare", today);
            int point = store.addPoints(user, FACEBOOK_SHARE_POINT, true, "Facebook share", "Share " + today);
            return result("point", point, "extraPoint", Store.i(user, "extraPoint"));
        });

        route("updateFacebookLike", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            boolean liked = r.bool("liked");
            int change = 0;
            if (liked != Store.b(user, "facebookLiked")) {
                user.put("facebookLiked", liked);
                change = liked ? FACEBOOK_LIKE_POINT : -Math.min(FACEBOOK_LIKE_POINT, Math.max(Store.i(user, "point"), 0));
                if (change != 0) {
                    store.addPoints(user, change, true, "Facebook page", liked ? "Liked the page" : "Unliked the page");
                }
            }
            return result("point", Store.i(user, "point"), "chargedPoint", change);
        });

        route("verifyPurchase", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String productId = r.str("productId");
            String orderId = r.str("orderId");
            Integer pack = POINT_PACKS.get(productId);
            if (pack == null) {
                throw new ApiException(-1, "Unknown product " + productId + ".");
            }
            if (orderId.isEmpty()) {
                throw new ApiException(-1, "The purchase has no order id.");
            }
            String purchaseData = r.str("purchaseData").trim();
            if (!purchaseData.isEmpty()) {
                Map<String, Object> data;
                try {
                    data = Json.parseObject(purchaseData);
                } catch (RuntimeException e) {
                    throw new ApiException(-1, "The purchase data cannot be read.");
                }
                if ((data.containsKey("productId") && !productId.equals(Store.s(data, "productId")))
                        || (data.containsKey("orderId") && !orderId.equals(Store.s(data, "orderId")))) {
                    throw new ApiException(-1, "The purchase does not match the product.");
                }
            }
            Map<String, Object> done = store.record("purchases", orderId);
            if (done != null) {
                if (Store.i(done, "userId") != Store.i(user, "userId")) {
                    throw new ApiException(-1, "This purchase belongs to another account.");
                }
                // Already credited: the app may consume it now, nothing is credited twice.
                return result("point", Store.i(user, "point"), "chargedPoint", 0);
            }
            store.table("purchases").put(orderId, result("orderId", orderId, "userId", Store.i(user, "userId"),
                    "productId", productId, "point", pack, "purchaseData", purchaseData,
                    "signature", r.str("signature"), "date", Store.now()));
            user.put("purchased", Store.i(user, "purchased") + pack);
            int point = store.addPoints(user, pack, false, "Point purchase", productId + " " + orderId);
            return result("point", point, "chargedPoint", pack);
        });

        route("getChargeInfo", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            return result("point", Store.i(user, "point"), "rank", rankOf(user),
                    "vip", Store.i(user, "purchased") >= VIP_PURCHASE);
        });

        route("getPointHistory", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : store.rows("history")) {
                if (Store.i(row, "userId") == userId) {
                    list.add(result("date", row.get("date"), "title", row.get("title"),
                            "content", row.get("content"), "amount", row.get("amount")));
                }
            }
            Collections.reverse(list);
            return result("list", list);
        });

        route("exchangePoints", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            int type = r.integer("type");
            int amount = r.integer("amount");
            String detail = r.str("detail").trim();
            if (type != 0 && type != 1) {
                throw new ApiException(-1, "Unknown exchange.");
            }
            if (amount <= 0) {
                throw new ApiException(-1, "Please enter the amount of points.");
            }
            if (detail.isEmpty()) {
                throw new ApiException(-1, type == 0 ? "Please choose a gift." : "Please enter the refund account.");
            }
            // Bonus points (extraPoint) can be exchanged for gifts but not refunded.
            int available = Store.i(user, "point") - (type == 1 ? Store.i(user, "extraPoint") : 0);
            if (amount > available) {
                throw new ApiException(-4, "Not enough points.");
            }
            int extra = Store.i(user, "extraPoint");
            int point = store.addPoints(user, -amount, false, type == 0 ? "Gift exchange" : "Refund request", detail);
            if (type == 1) {
                user.put("extraPoint", extra);    // a refund takes paid points only
            }
            store.list("exchanges").add(result("id", store.nextId("exchanges", 1), "userId", Store.i(user, "userId"),
                    "type", type, "amount", amount, "detail", detail, "date", Store.now(), "state", "requested"));
            return result("point", point, "chargedPoint", -amount);
        });
    }

    // ---- routes: profile and settings ---------------------------------------------------------------

    private void registerProfileRoutes()
    {
        route("updateProfile", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            String nickname = r.str("nickname").trim();
            if (nickname.isEmpty()) {
                throw new ApiException(-1, "Please enter a nickname.");
            }
            int age = r.integer("age");
            if (age < 0 || age > 150) {
                throw new ApiException(-1, "Please enter a valid age.");
            }
            user.put("nickname", nickname);
            user.put("intro", r.str("intro").trim());
            user.put("age", age);
            user.put("region", r.str("region").trim());
            return result("myInfo", myInfoJson(user, r.str("token")));
        });

        route("updateProfileImage", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String url = r.str("imageUrl").trim();
            if (url.isEmpty()) {
                throw new ApiException(-1, "No picture was given.");
            }
            user.put("photo", url);
            user.put("eventState", 1);
            return result("userInfo", userJson(user));
        });

        route("updateLocation", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            user.put("latitude", r.dbl("latitude"));
            user.put("longitude", r.dbl("longitude"));
            return null;
        });

        route("updatePushSetting", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            user.put("deviceId", r.str("deviceId"));
            user.put("stopPush", r.bool("stopPush"));
            return null;
        });

        route("reportUser", r -> {
            Map<String, Object> reporter = store.requireUser(r.integer("userId"));
            Map<String, Object> target = store.requireUser(r.integer("targetId"));
            if (reporter == target) {
                throw new ApiException(-1, "You cannot report yourself.");
            }
            target.put("reportCount", Store.i(target, "reportCount") + 1);
            store.list("reports").add(result("id", store.nextId("reports", 1), "isUser", r.bool("isUser"),
                    "reporterId", Store.i(reporter, "userId"), "targetId", Store.i(target, "userId"),
                    "reason", r.str("reason"), "detail", r.str("detail"), "date", Store.now()));
            return null;
        });

        route("getUserList", r -> {
            Map<String, Object> me = store.requireUser(r.integer("userId"));
            int online = r.integer("online");
            int sex = r.integer("sex");
            int area = r.integer("area");
            int sort = r.integer("sort");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> u : store.records("users")) {
                if (u == me
                        || (sex >= 0 && Store.i(u, "gender") != sex)
                        || (online >= 0 && isOnline(u) != (online == 1))
                        || (area >= 0 && (Store.s(me, "region").isEmpty()
                            || !Store.s(u, "region").equalsIgnoreCase(Store.s(me, "region"))))) {
                    continue;
                }
                list.add(u);
            }
            list.sort(userOrder(sort, me));
            return result("users", page(list, r.integer("from"), r.integer("count"), this::userJson));
        });

        route("requestWaitingUsers", r -> {
            Map<String, Object> me = store.requireUser(r.integer("userId"));
            int sex = r.integer("sex");
            String country = r.str("countryCode").trim();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> u : store.records("users")) {
                if (u == me || !isOnline(u) || Store.i(u, "meetingStatus") != 0
                        || (sex >= 0 && Store.i(u, "gender") != sex)
                        || (!country.isEmpty() && !Store.s(u, "countryCode").equalsIgnoreCase(country))) {
                    continue;
                }
                list.add(u);
            }
            list.sort(userOrder(0, me));
            return result("users", page(list, r.integer("start"), r.integer("count"), this::userJson));
        });
    }

    /** Sort 0: last active first; 1: newest members first; 2: nearest first (unknown places last). */
    private Comparator<Map<String, Object>> userOrder(int sort, Map<String, Object> me)
    {
        Comparator<Map<String, Object>> recent = Comparator.comparingLong(u -> -Store.l(u, "lastActive"));
        if (sort == 1) {
            return Comparator.<Map<String, Object>>comparingLong(u -> -Store.l(u, "createdAt")).thenComparing(recent);
        }
        if (sort == 2) {
            return Comparator.<Map<String, Object>>comparingDouble(u -> distanceKm(me, u)).thenComparing(recent);
        }
        return recent;
    }

    private static double distanceKm(Map<String, Object> a, Map<String, Object> b)
    {
        if (!a.containsKey("latitude") || !b.containsKey("latitude")) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(Store.d(a, "latitude"));
        double lat2 = Math.toRadians(Store.d(b, "latitude"));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Store.d(b, "longitude") - Store.d(a, "longitude"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** count of the records from from on, each as its answer JSON. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> records, int from, int count,
                                                  Function<Map<String, Object>, Map<String, Object>> json)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = Math.max(from, 0); i < records.size() && out.size() < count; i++) {
            out.add(json.apply(records.get(i)));
        }
        return out;
    }

    // ---- routes: uploads, moments, talks, emoticons -------------------------------------------------

    private void registerContentRoutes()
    {
        route("upload", r -> {
            if (r.files.isEmpty()) {
                throw new ApiException(-1, "No file was sent.");
            }
            int type = r.integer("type");
            File dir = new File(filesDir, String.valueOf(type));
            dir.mkdirs();
            List<String> urls = new ArrayList<>();
            for (Upload f : r.files) {
                String name = f.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                name = store.nextId("uploads", 1) + "_" + (name.isEmpty() ? "file" : name);
                try {
                    Files.write(new File(dir, name).toPath(), f.data);
                } catch (IOException e) {
                    throw new ApiException(-500, "The file could not be stored.");
                }
                String url = r.baseUrl + "files/" + type + "/" + name;
                store.list("uploads").add(result("url", url, "type", type, "size", f.data.length, "date", Store.now()));
                urls.add(url);
            }
            return result("urls", urls);
        });

        route("createMoment", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            int id = store.nextId("moments", 1);
            Map<String, Object> moment = result("id", id, "userId", Store.i(user, "userId"),
                    "createdAt", Store.now(), "likeCount", 0, "replyCount", 0, "reportCount", 0, "level", 0);
            fillMoment(moment, r);
            store.table("moments").put(String.valueOf(id), moment);
            return result("momentId", id);
        });

        route("updateMoment", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            Map<String, Object> moment = requireMoment(r);
            if (Store.i(moment, "userId") != Store.i(user, "userId")) {
                throw new ApiException(-3, "You can only edit your own moment.");
            }
            fillMoment(moment, r);
            moment.put("updatedAt", Store.now());
            return result("momentId", Store.i(moment, "id"));
        });

        route("createTalk", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            String content = r.str("content").trim();
            if (content.isEmpty()) {
                throw new ApiException(-1, "Please write something.");
            }
            // Talk numbers up to 10 are announcements. A talk without a title is listed by its text.
            return putTalk(store.nextId("talks", 11), user, content, r);
        });

        route("requestEmoticonList", r -> {
            store.requireUser(r.integer("userId"));
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < Images.COUNT; i++) {
                urls.add(r.baseUrl + "emoticons/" + i + ".png");
            }
            return result("urls", urls);
        });
    }

    private static void fillMoment(Map<String, Object> moment, Request r) throws ApiException
    {
        String title = r.str("title").trim();
        String content = r.str("content").trim();
        List<String> images = splitImages(r.str("images"));
        // The app's moment_category array has 6 entries.
        if (r.integer("category") < 0 || r.integer("category") > 5) {
            throw new ApiException(-1, "Please choose a category.");
        }
        if (title.isEmpty() || content.isEmpty()) {
            throw new ApiException(-1, "Please enter the title and the text.");
        }
        moment.put("category", r.integer("category"));
        moment.put("title", title);
        moment.put("content", content);
        moment.put("images", images);
        boolean gif = !images.isEmpty() && images.get(0).toLowerCase(Locale.US).endsWith(".gif");
        moment.put("mediaType", gif ? 0 : 1);
    }

    private static List<String> splitImages(String joined)
    {
        List<String> images = new ArrayList<>();
        for (String s : joined.split("#")) {
            if (!s.trim().isEmpty()) {
                images.add(s.trim());
            }
        }
        return images;
    }

    // ---- routes: talk list, moment lists and detail, comments, likes, gifts, reports -----------------

    /** The amounts a moment gift can have. */
    public static final List<Integer> GIFT_POINTS = Arrays.asList(100, 300, 500, 1000);
    /** Follows the amount in a gift comment: the app's string moment_sent_gift_point. */
    public static final String GIFT_COMMENT = " points gifted";

    /** Stores the talk of the request under talkNo; the answer names it. */
    private Map<String, Object> putTalk(int talkNo, Map<String, Object> user, String content, Request r)
    {
        store.table("talks").put(String.valueOf(talkNo), result("talkNo", talkNo, "userId", Store.i(user, "userId"),
                "title", r.str("title").trim().isEmpty() ? content : r.str("title").trim(), "content", content,
                "images", splitImages(r.str("images")), "time", Store.now()));
        return result("talkNo", talkNo);
    }

    private Map<String, Object> talkJson(Map<String, Object> talk)
    {
        return result("talkNo", Store.i(talk, "talkNo"), "title", Store.s(talk, "title"),
                "content", Store.s(talk, "content"), "images", talk.get("images"),
                "user", userJson(store.user(Store.i(talk, "userId"))), "time", Store.s(talk, "time"));
    }

    /** A moment as MomentInfo reads it; isLiked is the asker's like. */
    private Map<String, Object> momentJson(Map<String, Object> moment, int askerId)
    {
        int id = Store.i(moment, "id");
        return result("id", id, "category", Store.i(moment, "category"), "title", Store.s(moment, "title"),
                "content", Store.s(moment, "content"), "images", moment.get("images"),
                "user", userJson(store.user(Store.i(moment, "userId"))), "createdAt", Store.s(moment, "createdAt"),
                "isLiked", store.table("momentLikes").containsKey(id + ":" + askerId),
                "likeCount", Store.i(moment, "likeCount"), "replyCount", Store.i(moment, "replyCount"),
                "reportCount", Store.i(moment, "reportCount"), "level", Store.i(moment, "level"),
                "mediaType", Store.i(moment, "mediaType"));
    }

    private Map<String, Object> requireMoment(Request r) throws ApiException
    {
        Map<String, Object> moment = store.record("moments", r.integer("momentId"));
        if (moment == null) {
            throw new ApiException(-2, "The moment does not exist.");
        }
        return moment;
    }

    /** The moment and its comments, oldest comment first. */
    private Map<String, Object> momentDetail(Map<String, Object> moment, int askerId)
    {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Map<String, Object> c : store.records("comments")) {
            if (Store.i(c, "momentId") == Store.i(moment, "id")) {
                comments.add(result("id", Store.i(c, "id"), "user", userJson(store.user(Store.i(c, "userId"))),
                        "content", Store.s(c, "content"), "regDate", Store.s(c, "regDate")));
            }
        }
        return result("moment", momentJson(moment, askerId), "comments", comments);
    }

    private void addComment(Map<String, Object> moment, Map<String, Object> user, String content)
    {
        int id = store.nextId("comments", 1);
        store.table("comments").put(String.valueOf(id), result("id", id, "momentId", Store.i(moment, "id"),
                "userId", Store.i(user, "userId"), "content", content, "regDate", Store.now()));
        moment.put("replyCount", Store.i(moment, "replyCount") + 1);
    }

    /** Moments of the given authors (all when null), newest first, count of them from from. */
    private List<Map<String, Object>> momentPage(List<Integer> authors, int askerId, int from, int count)
    {
        List<Map<String, Object>> moments = new ArrayList<>();
        for (Map<String, Object> m : store.records("moments")) {
            if (authors == null || authors.contains(Store.i(m, "userId"))) {
                moments.add(m);
            }
        }
        moments.sort(Comparator.comparingInt(m -> -Store.i(m, "id")));
        return page(moments, from, count, m -> momentJson(m, askerId));
    }

    private void registerMomentRoutes()
    {
        // Announcements (talkNo up to 10) stay on top, then the talks newest first.
        route("getTalkList", r -> {
            store.requireUser(r.integer("userId"));
            List<Map<String, Object>> talks = store.records("talks");
            talks.sort(Comparator.<Map<String, Object>>comparingInt(t -> Store.i(t, "talkNo") <= 10 ? 0 : 1)
                    .thenComparingInt(t -> -Store.i(t, "talkNo")));
            return result("talks", page(talks, r.integer("from"), r.integer("count"), this::talkJson));
        });

        route("getMomentList", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            return result("moments", momentPage(null, userId, r.integer("from"), r.integer("count")));
        });

        // friendIds: the user ids of my friends, joined with ",".
        route("getFriendMoments", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            List<Integer> friends = new ArrayList<>();
            for (String s : r.str("friendIds").split(",")) {
                if (s.trim().matches("\\d+")) {
                    friends.add(Integer.parseInt(s.trim()));
                }
            }
            return result("moments", momentPage(friends, userId, r.integer("from"), r.integer("count")));
        });

        route("getMomentDetail", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            return momentDetail(requireMoment(r), userId);
        });

        route("addComment", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            Map<String, Object> moment = requireMoment(r);
            String content = r.str("content").trim();
            if (content.isEmpty()) {
                throw new ApiException(-1, "Please write a comment.");
            }
            addComment(moment, user, content);
            return momentDetail(moment, Store.i(user, "userId"));
        });

        route("likeMoment", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            Map<String, Object> moment = requireMoment(r);
            String key = Store.i(moment, "id") + ":" + userId;
            if (store.table("momentLikes").containsKey(key)) {
                throw new ApiException(-1, "You already like this moment.");
            }
            store.table("momentLikes").put(key, result("momentId", Store.i(moment, "id"), "userId", userId,
                    "date", Store.now()));
            moment.put("likeCount", Store.i(moment, "likeCount") + 1);
            return result("moment", momentJson(moment, userId));
        });

        route("unlikeMoment", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            Map<String, Object> moment = requireMoment(r);
            if (store.table("momentLikes").remove(Store.i(moment, "id") + ":" + userId) == null) {
                throw new ApiException(-1, "You do not like this moment.");
            }
            moment.put("likeCount", Math.max(0, Store.i(moment, "likeCount") - 1));
            return result("moment", momentJson(moment, userId));
        });

        // Moves the points from the giver to the author and adds the gift comment.
        route("giftMoment", r -> {
            Map<String, Object> giver = store.requireUser(r.integer("userId"));
            Map<String, Object> moment = requireMoment(r);
            Map<String, Object> author = store.requireUser(Store.i(moment, "userId"));
            int point = r.integer("point");
            if (!GIFT_POINTS.contains(point)) {
                throw new ApiException(-1, "A gift is 100, 300, 500 or 1000 points.");
            }
            if (giver == author) {
                throw new ApiException(-1, "You cannot send a gift to yourself.");
            }
            if (Store.i(giver, "point") < point) {
                throw new ApiException(-4, "Not enough points.");
            }
            int balance = store.addPoints(giver, -point, false, "Moment gift",
                    "Gift to " + Store.s(author, "nickname") + ": " + Store.s(moment, "title"));
            store.addPoints(author, point, false, "Moment gift",
                    "Gift from " + Store.s(giver, "nickname") + ": " + Store.s(moment, "title"));
            addComment(moment, giver, point + GIFT_COMMENT);
            return result("point", balance, "chargedPoint", -point);
        });

        route("deleteMoment", r -> {
            Map<String, Object> user = store.userByToken(r.str("token"));
            Map<String, Object> moment = requireMoment(r);
            int id = Store.i(moment, "id");
            if (Store.i(moment, "userId") != Store.i(user, "userId")) {
                throw new ApiException(-3, "You can only delete your own moment.");
            }
            store.table("moments").remove(String.valueOf(id));
            store.table("comments").values().removeIf(c -> Store.i(asRecord(c), "momentId") == id);
            store.table("momentLikes").values().removeIf(l -> Store.i(asRecord(l), "momentId") == id);
            return null;
        });

        route("reportMoment", r -> {
            Map<String, Object> reporter = store.requireUser(r.integer("userId"));
            Map<String, Object> moment = requireMoment(r);
            moment.put("reportCount", Store.i(moment, "reportCount") + 1);
            store.list("reports").add(result("id", store.nextId("reports", 1), "isUser", false,
                    "reporterId", Store.i(reporter, "userId"), "targetId", Store.i(moment, "userId"),
                    "momentId", Store.i(moment, "id"), "reason", r.str("reason"), "detail", "", "date", Store.now()));
            return result("moment", momentJson(moment, Store.i(reporter, "userId")));
        });

        // Staff post an announcement (talkNo 1..10): /admin/announceTalk?userId=..&title=..&content=..&images=..
        route("admin/announceTalk", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            int talkNo = 1;
            while (talkNo <= 10 && store.record("talks", talkNo) != null) {
                talkNo++;
            }
            if (talkNo > 10) {
                throw new ApiException(-1, "There are already 10 announcements.");
            }
            return putTalk(talkNo, user, r.str("content").trim(), r);
        });

        // Staff set a moment's level; levels at or above LEVEL_LIMIT are locked: /admin/setMomentLevel?momentId=..&level=..
        route("admin/setMomentLevel", r -> {
            Map<String, Object> moment = requireMoment(r);
            moment.put("level", r.integer("level"));
            return result("momentId", Store.i(moment, "id"));
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asRecord(Object o)
    {
        return (Map<String, Object>) o;
    }

    // ---- routes: video calls and random matches -------------------------------------------------------

    private Map<String, Object> roomJson(Map<String, Object> room)
    {
        Map<String, Object> m = result("id", Store.i(room, "id"), "status", Store.i(room, "status"),
                "accepted", Store.b(room, "accepted"));
        Map<String, Object> caller = store.user(Store.i(room, "callerId"));
        Map<String, Object> callee = store.user(Store.i(room, "calleeId"));
        if (caller != null) {
            m.put("caller", userJson(caller));
        }
        if (callee != null) {
            m.put("callee", userJson(callee));
        }
        return m;
    }

    /** The side that pays for a call: a gender-0 caller, else a gender-0 callee, else nobody. */
    private Map<String, Object> payerOf(Map<String, Object> caller, Map<String, Object> callee)
    {
        if (Store.i(caller, "gender") == 0) {
            return caller;
        }
        return Store.i(callee, "gender") == 0 ? callee : null;
    }

    private static boolean canPay(Map<String, Object> user)
    {
        return Store.i(user, "gender") != 0 || Store.i(user, "point") >= VIDEO_CALL_COST;
    }

    private Map<String, Object> room(int roomId, int userId) throws ApiException
    {
        Map<String, Object> room = store.record("rooms", roomId);
        if (room == null) {
            throw new ApiException(-2, "The call has ended.");
        }
        if (Store.i(room, "callerId") != userId && Store.i(room, "calleeId") != userId) {
            throw new ApiException(-3, "This call is not yours.");
        }
        return room;
    }

    private void startCall(Map<String, Object> room) throws ApiException
    {
        Map<String, Object> caller = store.user(Store.i(room, "callerId"));
        Map<String, Object> callee = store.user(Store.i(room, "calleeId"));
        Map<String, Object> payer = store.user(Store.i(room, "payerId"));
        if (payer != null && Store.i(payer, "point") < VIDEO_CALL_COST) {
            throw new ApiException(-4, "Not enough points.");
        }
        if (payer != null) {
            Map<String, Object> peer = payer == caller ? callee : caller;
            store.addPoints(payer, -VIDEO_CALL_COST, false, "Video call", "Video call with " + Store.s(peer, "nickname"));
        }
        room.put("accepted", true);
        room.put("status", 1);
        room.put("state", "accepted");
        room.put("startedAt", System.currentTimeMillis());
        caller.put("meetingStatus", 1);
        callee.put("meetingStatus", 1);
    }

    private void registerCallRoutes()
    {
        route("setVideoCallStatus", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            user.put("meetingStatus", r.integer("status"));
            return null;
        });

        route("requestVideoCall", r -> {
            Map<String, Object> caller = store.requireUser(r.integer("callerId"));
            Map<String, Object> callee = store.requireUser(r.integer("calleeId"));
            if (caller == callee) {
                throw new ApiException(-1, "You cannot call yourself.");
            }
            long now = System.currentTimeMillis();
            // The other side is calling me right now and its payer can pay (status 1): this call is the answer.
            for (Map<String, Object> room : store.records("rooms")) {
                if ("pending".equals(Store.s(room, "state")) && Store.i(room, "status") == 1
                        && Store.i(room, "callerId") == Store.i(callee, "userId")
                        && Store.i(room, "calleeId") == Store.i(caller, "userId")
                        && now - Store.l(room, "createdAt") < (VIDEO_TIME_LIMIT + 10) * 1000L) {
                    startCall(room);
                    return result("roomInfo", roomJson(room));
                }
            }
            if (Store.i(callee, "meetingStatus") != 0) {
                throw new ApiException(-3, "The user is in another call.");
            }
            Map<String, Object> payer = payerOf(caller, callee);
            int id = store.nextId("rooms", 1);
            Map<String, Object> room = result("id", id, "kind", "call",
                    "callerId", Store.i(caller, "userId"), "calleeId", Store.i(callee, "userId"),
                    "payerId", payer == null ? 0 : Store.i(payer, "userId"),
                    "status", payer == null || Store.i(payer, "point") >= VIDEO_CALL_COST ? 1 : 0,
                    "accepted", false, "state", "pending", "createdAt", now);
            store.table("rooms").put(String.valueOf(id), room);
            return result("roomInfo", roomJson(room));
        });

        route("acceptVideoCall", r -> {
            int userId = r.integer("userId");
            Map<String, Object> room = room(r.integer("roomId"), userId);
            if (!"pending".equals(Store.s(room, "state"))
                    || System.currentTimeMillis() - Store.l(room, "createdAt") > (VIDEO_TIME_LIMIT + 10) * 1000L) {
                throw new ApiException(-2, "The call has ended.");
            }
            if (Store.i(room, "calleeId") != userId) {
                throw new ApiException(-3, "This call is not for you.");
            }
            startCall(room);
            return result("roomInfo", roomJson(room));
        });

        route("cancelVideoCall", r -> {
            Map<String, Object> room = room(r.integer("roomId"), r.integer("userId"));
            if (!"closed".equals(Store.s(room, "state"))) {
                if (Store.b(room, "accepted")) {
                    for (String side : new String[] {"callerId", "calleeId"}) {
                        Map<String, Object> u = store.user(Store.i(room, side));
                        if (u != null) {
                            u.put("meetingStatus", 0);
                        }
                    }
                }
                room.put("state", "closed");
                room.put("endedAt", System.currentTimeMillis());
            }
            return null;
        });

        route("requestRandomRoom", r -> {
            Map<String, Object> me = store.requireUser(r.integer("userId"));
            int myId = Store.i(me, "userId");
            if (!canPay(me)) {
                throw new ApiException(-4, "Not enough points.");
            }
            long now = System.currentTimeMillis();
            int lastPeer = 0;
            Map<String, Object> last = store.record("rooms", r.lng("lastRoomId"));
            if (last != null) {
                lastPeer = Store.i(last, "callerId") == myId ? Store.i(last, "calleeId") : Store.i(last, "callerId");
            }
            Map<String, Object> match = null;
            for (Map<String, Object> room : store.records("rooms")) {
                if (!"random".equals(Store.s(room, "kind")) || !"waiting".equals(Store.s(room, "state"))) {
                    continue;
                }
                Map<String, Object> caller = store.user(Store.i(room, "callerId"));
                if (caller == me || caller == null || !canPay(caller)
                        || now - Store.l(room, "createdAt") > (RANDOM_TIMEOUT + 10) * 1000L) {
                    // My own old search, or one nobody can join any more.
                    room.put("state", "closed");
                    continue;
                }
                if (match == null && Store.i(caller, "userId") != lastPeer) {
                    match = room;
                }
            }
            if (match != null) {
                Map<String, Object> caller = store.user(Store.i(match, "callerId"));
                match.put("calleeId", myId);
                match.put("state", "matched");
                match.put("accepted", true);
                match.put("startedAt", now);
                for (Map<String, Object> u : Arrays.asList(caller, me)) {
                    if (Store.i(u, "gender") == 0) {
                        Map<String, Object> peer = u == me ? caller : me;
                        store.addPoints(u, -VIDEO_CALL_COST, false, "Random video", "Random video with " + Store.s(peer, "nickname"));
                    }
                }
                return result("roomInfo", roomJson(match));
            }
            int id = store.nextId("rooms", 1);
            Map<String, Object> room = result("id", id, "kind", "random", "callerId", myId, "calleeId", 0,
                    "status", 1, "accepted", false, "state", "waiting", "createdAt", now);
            store.table("rooms").put(String.valueOf(id), room);
            return result("roomInfo", roomJson(room));
        });

        route("leaveRandomRoom", r -> {
            Map<String, Object> room = room(r.integer("roomId"), r.integer("userId"));
            room.put("state", "closed");
            room.put("duration", r.integer("duration"));
            room.put("startTime", r.lng("startTime"));
            room.put("endTime", r.lng("endTime"));
            room.put("endedAt", System.currentTimeMillis());
            return null;
        });
    }

    // ---- routes: Q&A ----------------------------------------------------------------------------------

    private void registerSupportRoutes()
    {
        route("sendQuestion", r -> {
            Map<String, Object> user = store.requireUser(r.integer("userId"));
            String title = r.str("title").trim();
            String content = r.str("content").trim();
            if (title.isEmpty() || content.isEmpty()) {
                throw new ApiException(-1, "Please enter the title and your question.");
            }
            int id = store.nextId("questions", 1);
            Map<String, Object> q = result("id", id, "userId", Store.i(user, "userId"), "title", title,
                    "content", content, "regDate", Store.now(), "answer", "", "answerDate", "");
            store.table("questions").put(String.valueOf(id), q);
            return result("question", q);
        });

        route("getQuestions", r -> {
            int userId = Store.i(store.requireUser(r.integer("userId")), "userId");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> q : store.records("questions")) {
                if (Store.i(q, "userId") == userId) {
                    list.add(q);
                }
            }
            Collections.reverse(list);
            return result("list", list);
        });

        // Support staff answer a question: /admin/answer?id=..&answer=..
        route("admin/answer", r -> {
            Map<String, Object> q = store.record("questions", r.integer("id"));
            if (q == null) {
                throw new ApiException(-2, "No such question.");
            }
            q.put("answer", r.str("answer"));
            q.put("answerDate", Store.now());
            return result("question", q);
        });

        // The mails sent to an address: /admin/mailbox?email=..
        route("admin/mailbox", r -> {
            List<Map<String, Object>> mails = new ArrayList<>();
            for (Map<String, Object> mail : store.rows("mailbox")) {
                if (Store.s(mail, "to").equalsIgnoreCase(r.str("email").trim())) {
                    mails.add(mail);
                }
            }
            return result("list", mails);
        });
    }

    // ---- static content ---------------------------------------------------------------------------------

    private void serveFile(HttpExchange ex) throws IOException
    {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File f = new File(filesDir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private void serveEmoticon(HttpExchange ex) throws IOException
    {
        String name = ex.getRequestURI().getPath().substring("/emoticons/".length());
        int index;
        try {
            index = Integer.parseInt(name.replace(".png", ""));
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= Images.COUNT) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", Images.emoticon(index));
    }

    private void serveHome(HttpExchange ex) throws IOException
    {
        int users;
        synchronized (store) {
            users = store.table("users").size();
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Home</title></head><body>"
                + "<h1>Video chat and meeting</h1><p>Meet people by live video, talks and moments.</p>"
                + "<p>Members: " + users + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name)
    {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".webp")) {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- request parsing ------------------------------------------------------------------------------

    private Request parse(HttpExchange ex) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<>();
        List<Upload> files = new ArrayList<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b >= 0) {
                String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
                parseMultipart(body, boundary, params, files);
            }
        } else if (type.contains("json") && body.length > 0) {
            Object json = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (json instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                    Object v = e.getValue();
                    params.put(String.valueOf(e.getKey()), v instanceof String ? (String) v : Json.write(v));
                }
            }
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + getPort();
        }
        return new Request(params, files, "http://" + host + "/");
    }

    static void parseForm(String form, Map<String, String> params) throws IOException
    {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Upload> files)
    {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int h = indexOf(body, headerEnd, start);
            if (h < 0) {
                break;
            }
            String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
            int dataStart = h + headerEnd.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, end);
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (filename != null) {
                files.add(new Upload(name, filename, data));
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerValue(String headers, String key)
    {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.US).startsWith("content-disposition")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    return part.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
