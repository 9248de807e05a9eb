// Stands in for the offerwall ad service (the host behind CConfig.BASE_URL that com.allavan.offerwall.DPAD
// and DPAdInit_API call), which is not part of this project. Mounted by AppServer at /offerwall/.
// Every call is GET or POST /offerwall/v1/sdk/<name>?pubid=..&appid=..&mem=<user key> with a JSON body;
// the answer is JSON {"code": 0 (success), -1 (the ad cannot be taken) or another failure code,
// "msg": text, "data": {...}}. The ad list, the participations, the inquiries and the init reports
// are kept in memory. A completed ad credits its reward to the app-server user whose id is the
// user key (when there is one). It also serves the ads' icons (icon/<adid>.png) and landing pages
// (landing/<adid>).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OfferwallApi implements HttpHandler
{
    /** The app server whose users get the rewards. */
    private final AppServer app;
    /** The ads on offer, by adid; the beacon row has the empty adid. */
    private final Map<String, Map<String, Object>> ads = new LinkedHashMap<>();
    /** Participations by user ("appid/mem"), then by adid. */
    private final Map<String, Map<String, Map<String, Object>>> parts = new LinkedHashMap<>();
    private final List<Map<String, Object>> inquiries = new ArrayList<>();
    private final List<Map<String, Object>> inits = new ArrayList<>();
    private int nextPart = 1;

    public OfferwallApi(AppServer app)
    {
        this.app = app;
        addAd("1001", "Install Sample Quest", "Install the game and open it once.", "cpi", "Install",
                "com.example.samplequest", "market://details?id=com.example.samplequest", "500P", 500);
        addAd("1002", "Join Sample Shop", "Sign up as a new member of the shop.", "cpa", "Sign up",
                "", null, "1,000P", 1000);
        addAd("1003", "Visit Sample News", "Read today's top story.", "cpc", "Visit",
                "", null, "Coupon", 30);
        addAd("", "Beacon", "Rewards for walking past partner shops.", "beacon", "Beacon",
                "", null, "", 0);
    }

    private void addAd(String adid, String title, String description, String type, String typeStr,
                       String packageName, String landingUrl, String rwd, int reward)
    {
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("adid", adid);
        ad.put("title", title);
        ad.put("description", description);
        ad.put("revenue_type", type);
        ad.put("revenue_type_str", typeStr);
        ad.put("package_name", packageName);
        ad.put("landing_url", landingUrl);
        ad.put("rwd", rwd);
        ad.put("reward", reward);
        ads.put(adid, ad);
    }

    /** The init reports received so far: pubid, user ("appid/user key"), first_today, time. */
    public synchronized List<Map<String, Object>> inits()
    {
        return new ArrayList<>(inits);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        String base = baseUrl(ex);
        if (path.startsWith("icon/") && path.endsWith(".png")) {
            String adid = path.substring(5, path.length() - 4);
            AppServer.send(ex, 200, "image/png", icon(adid.hashCode(), 64, 64));
            return;
        }
        if (path.startsWith("landing/")) {
            Map<String, Object> ad;
            synchronized (this) {
                ad = ads.get(path.substring(8));
            }
            String html = ad == null ? "<html><body><p>This offer has ended.</p></body></html>"
                    : "<html><body><h1>" + ad.get("title") + "</h1><p>" + ad.get("description") + "</p></body></html>";
            AppServer.send(ex, ad == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        AppServer.parseForm(ex.getRequestURI().getRawQuery(), params);
        params.putAll(jsonBody(ex));
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        int code;
        String msg;
        synchronized (this) {
            String user = params.getOrDefault("appid", "") + "/" + params.getOrDefault("mem", "");
            try {
                msg = route(path, params, user, base, data);
                code = 0;
            } catch (Failure f) {
                code = f.code;
                msg = f.getMessage();
                data.clear();
            }
        }
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        AppServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private String route(String path, Map<String, String> p, String user, String base, Map<String, Object> data)
            throws Failure
    {
        if (path.equals("v1/sdk/init")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pubid", p.getOrDefault("pubid", ""));
            row.put("user", user);
            row.put("first_today", "Y".equals(p.get("tf")));
            row.put("time", Store.now());
            inits.add(row);
            data.put("first_today", row.get("first_today"));
            return "";
        }
        if (p.getOrDefault("mem", "").isEmpty()) {
            throw new Failure(2, "No user key: call DPAD.init first.");
        }
        Map<String, Map<String, Object>> mine = parts.computeIfAbsent(user, k -> new LinkedHashMap<>());
        switch (path) {
            case "v1/sdk/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> ad : ads.values()) {
                    Map<String, Object> part = mine.get(ad.get("adid"));
                    if (part != null && part.get("completed") != null) {
                        continue;
                    }
                    list.add(adJson(ad, part, base));
                }
                data.put("list", list);
                return "";
            }
            case "v1/sdk/join": {
                Map<String, Object> ad = requireAd(p.getOrDefault("adid", ""));
                Map<String, Object> part = mine.get(ad.get("adid"));
                if (part != null && part.get("completed") != null) {
                    throw new Failure(-1, "You have already completed this offer.");
                }
                if (part == null) {
                    part = new LinkedHashMap<>();
                    part.put("part_id", "P" + nextPart++);
                    part.put("adid", ad.get("adid"));
                    part.put("joined", Store.now());
                    part.put("completed", null);
                    mine.put((String) ad.get("adid"), part);
                }
                data.putAll(adJson(ad, part, base));
                return "";
            }
            case "v1/sdk/complete": {
                Map<String, Object> ad = requireAd(p.getOrDefault("adid", ""));
                Map<String, Object> part = mine.get(ad.get("adid"));
                String partId = p.getOrDefault("part_id", "");
                if (part == null || (!partId.isEmpty() && !partId.equals(part.get("part_id")))) {
                    throw new Failure(-1, "You have not joined this offer.");
                }
                if (part.get("completed") != null) {
                    throw new Failure(-1, "This offer was already completed.");
                }
                part.put("completed", Store.now());
                int reward = (Integer) ad.get("reward");
                Integer balance = credit(p.get("mem"), reward, (String) ad.get("title"));
                data.put("rwd", ad.get("rwd"));
                data.put("reward", reward);
                if (balance != null) {
                    data.put("point", balance);
                }
                return reward + " points for \"" + ad.get("title") + "\" have been credited.";
            }
            case "v1/sdk/qa": {
                if (p.getOrDefault("title", "").trim().isEmpty() || p.getOrDefault("body", "").trim().isEmpty()) {
                    throw new Failure(3, "Please enter a title and your message.");
                }
                Map<String, Object> qa = new LinkedHashMap<>();
                qa.put("id", inquiries.size() + 1);
                qa.put("user", user);
                for (String key : new String[] {"name", "email", "phone", "title", "body", "adid", "partid"}) {
                    qa.put(key, p.getOrDefault(key, ""));
                }
                qa.put("time", Store.now());
                inquiries.add(qa);
                data.put("id", qa.get("id"));
                return "Your inquiry #" + qa.get("id") + " was received. We will answer by e-mail.";
            }
            case "v1/sdk/history": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> part : mine.values()) {
                    Map<String, Object> ad = ads.get(part.get("adid"));
                    boolean done = part.get("completed") != null;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("adid", part.get("adid"));
                    row.put("part_id", part.get("part_id"));
                    row.put("title", ad == null ? "" : ad.get("title"));
                    row.put("time", done ? part.get("completed") : part.get("joined"));
                    row.put("rwd", done ? (ad == null ? "" : ad.get("rwd")) : "In progress");
                    list.add(0, row);
                }
                data.put("list", list);
                return "";
            }
            default:
                throw new Failure(404, "Unknown request " + path + ".");
        }
    }

    private Map<String, Object> requireAd(String adid) throws Failure
    {
        Map<String, Object> ad = adid.isEmpty() ? null : ads.get(adid);
        if (ad == null) {
            throw new Failure(-1, "This offer has ended.");
        }
        return ad;
    }

    /** An ad as the SDK reads it (DPAdInfo's fields), with this user's participation. */
    private static Map<String, Object> adJson(Map<String, Object> ad, Map<String, Object> part, String base)
    {
        Map<String, Object> o = new LinkedHashMap<>(ad);
        String adid = (String) ad.get("adid");
        o.remove("reward");
        o.put("icon", base + "icon/" + (adid.isEmpty() ? "beacon" : adid) + ".png");
        if (o.get("landing_url") == null) {
            o.put("landing_url", adid.isEmpty() ? "" : base + "landing/" + adid);
        }
        o.put("parted", part != null);
        o.put("part_id", part == null ? "" : part.get("part_id"));
        return o;
    }

    /**
     * Credits the reward to the app-server user whose id is the user key; returns the new balance,
     * or null when the key is no such user.
     */
    private Integer credit(String mem, int reward, String title)
    {
        if (reward <= 0) {
            return null;
        }
        int userId;
        try {
            userId = Integer.parseInt(mem.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        Store store = app.store();
        synchronized (store) {
            Map<String, Object> user = store.user(userId);
            if (user == null) {
                return null;
            }
            int balance = store.addPoints(user, reward, true, "Offerwall", title);
            store.save();
            return balance;
        }
    }

    private static final class Failure extends Exception
    {
        final int code;

        Failure(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    // ---- helpers shared with AdNetworkApi ------------------------------------------------------

    /** http://host:port/<mount>/ as the client reached this handler. */
    static String baseUrl(HttpExchange ex)
    {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host + ex.getHttpContext().getPath();
    }

    /** The top-level fields of a JSON object body as text (empty for no or another body). */
    static Map<String, String> jsonBody(HttpExchange ex) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<>();
        String text = new String(AppServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                for (Map.Entry<String, Object> e : Json.parseObject(text).entrySet()) {
                    Object v = e.getValue();
                    params.put(e.getKey(), v == null ? "" : v instanceof String ? (String) v : Json.write(v));
                }
            } catch (RuntimeException e) {
                params.clear();
            }
        }
        return params;
    }

    /** A width x height PNG: a rounded tile in a colour picked by seed, with a lighter stripe. */
    static byte[] icon(int seed, int width, int height)
    {
        int[] colors = {0x059CE6, 0xE65100, 0x2E7D32, 0x6A1B9A, 0xC62828, 0x00838F};
        int color = colors[Math.floorMod(seed, colors.length)];
        int light = 0xFFFFFF & (((color & 0xFEFEFE) >> 1) + 0x7F7F7F);
        int radius = Math.min(width, height) / 6;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx = Math.max(Math.max(radius - x, x - (width - 1 - radius)), 0);
                int dy = Math.max(Math.max(radius - y, y - (height - 1 - radius)), 0);
                boolean inside = dx * dx + dy * dy <= radius * radius;
                boolean stripe = y >= height * 2 / 5 && y < height * 3 / 5;
                argb[y * width + x] = inside ? 0xFF000000 | (stripe ? light : color) : 0;
            }
        }
        return Images.png(width, height, argb);
    }
}
