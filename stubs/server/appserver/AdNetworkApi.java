// Stands in for the banner ad network (the host behind com.velretia.ad.util.ApiClient's baseUrl),
// which is not part of this project. Mounted by AppServer at /adnet/.
// Calls are POST /adnet/ads/<name> with a JSON body; the answer is JSON
// {"result_code": 0 (success) or a failure code, "result_msg": text, "result_data": {...}}.
// Each app token gets its ad settings on first contact; the banner list is kept in memory and every
// click report is recorded. It also serves the banner images (banner/<id>.png) and the pages a
// banner click opens (landing/<id>).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdNetworkApi implements HttpHandler
{
    private static final int INTERVAL_SEC = 60;

    /** Ad settings by app token. */
    private final Map<String, Map<String, Object>> configs = new LinkedHashMap<>();
    /** Banner creatives by id: title and the number of clicks reported. */
    private final Map<Integer, Map<String, Object>> banners = new LinkedHashMap<>();
    private final List<Map<String, Object>> clicks = new ArrayList<>();

    public AdNetworkApi()
    {
        addBanner(1, "Sample Quest - play free today");
        addBanner(2, "Sample Shop - 10% off for new members");
        addBanner(3, "Sample News - the day in five minutes");
    }

    private void addBanner(int id, String title)
    {
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("id", id);
        banner.put("title", title);
        banner.put("clicks", 0);
        banners.put(id, banner);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        String base = OfferwallApi.baseUrl(ex);
        if (path.startsWith("banner/") && path.endsWith(".png")) {
            String id = path.substring(7, path.length() - 4);
            AppServer.send(ex, 200, "image/png", OfferwallApi.icon(id.hashCode(), 320, 50));
            return;
        }
        if (path.startsWith("landing/")) {
            Map<String, Object> banner;
            synchronized (this) {
                banner = banners.get(parseInt(path.substring(8)));
            }
            String html = "<html><body><h1>" + (banner == null ? "This ad has ended." : banner.get("title"))
                    + "</h1></body></html>";
            AppServer.send(ex, banner == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = OfferwallApi.jsonBody(ex);
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        int code = 0;
        String msg = "";
        synchronized (this) {
            String token = p.getOrDefault("app_token", "").trim();
            if (token.isEmpty()) {
                code = 1;
                msg = "app_token is missing.";
            } else if (path.equals("ads/getConfig")) {
                data.putAll(config(token, p));
            } else if (path.equals("ads/loadBannerAdList")) {
                List<Object> list = new ArrayList<>();
                if ((Integer) config(token, p).get("banner") == 1) {
                    for (Map<String, Object> banner : banners.values()) {
                        Map<String, Object> b = new LinkedHashMap<>();
                        b.put("id", banner.get("id"));
                        b.put("click_url", base + "landing/" + banner.get("id"));
                        b.put("image_url", base + "banner/" + banner.get("id") + ".png");
                        list.add(b);
                    }
                }
                data.put("banners", list);
            } else if (path.equals("ads/clickUrl")) {
                Map<String, Object> banner = banners.get(parseInt(p.getOrDefault("link_id", "")));
                if (banner == null) {
                    code = 3;
                    msg = "Unknown link_id.";
                } else {
                    banner.put("clicks", (Integer) banner.get("clicks") + 1);
                    Map<String, Object> click = new LinkedHashMap<>();
                    click.put("app_token", token);
                    click.put("link_id", banner.get("id"));
                    click.put("time", Store.now());
                    clicks.add(click);
                    data.put("link_id", banner.get("id"));
                    data.put("clicks", banner.get("clicks"));
                }
            } else {
                code = 404;
                msg = "Unknown request " + path + ".";
            }
        }
        answer.put("result_code", code);
        answer.put("result_msg", msg);
        answer.put("result_data", data);
        AppServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The token's settings (ApiClient's AdConfig fields), made on first contact. The app package
     * and library version last seen are noted with them.
     */
    private Map<String, Object> config(String token, Map<String, String> p)
    {
        Map<String, Object> config = configs.get(token);
        if (config == null) {
            config = new LinkedHashMap<>();
            config.put("app_token", token);
            config.put("interstitial", 1);
            config.put("banner", 1);
            config.put("interval_sec", INTERVAL_SEC);
            configs.put(token, config);
        }
        if (p.containsKey("app_package")) {
            config.put("app_package", p.get("app_package"));
        }
        if (p.containsKey("lib_version")) {
            config.put("lib_version", p.get("lib_version"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String key : new String[] {"app_token", "interstitial", "banner", "interval_sec"}) {
            answer.put(key, config.get(key));
        }
        return answer;
    }

    private static Integer parseInt(String s)
    {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
