/*
 * Part of the stand-in for the app's backend (stubs/server): settings texts and the minimum app
 * version, banners, news.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ContentApi {
    static void register(StubServer server) {
        server.route("GET", "/api/settings", true, ex -> {
            Map<String, Object> answer = new LinkedHashMap<>(server.<Map<String, Object>>get("app"));
            answer.put("status", "success");
            answer.put("settings", server.get("settings"));
            return answer;
        });
        server.route("GET", "/api/banners", true, ex -> server.list("banners"));
        server.route("GET", "/api/news", true, ex -> {
            List<Map<String, Object>> news = new ArrayList<>(server.list("news"));
            news.sort((a, b) -> String.valueOf(b.get("publishedDateTime")).compareTo(String.valueOf(a.get("publishedDateTime"))));
            return news;
        });
        server.route("GET", "/api/news/*", true, ex -> {
            Map<String, Object> news = server.find("news", "id", ex.pathArgs.get(0));
            if (news == null) throw new StubServer.ApiError(404, "Artikel tidak ditemukan");
            return news;
        });
    }
}
