/*
 * Stand-in for the game's server (studio.example / apps.example). It is NOT the real server: it
 * only answers, on this machine, what MahjongView asks, so that the update info, the notices and
 * the online ranking can run without reaching past this machine. Everything is kept in memory.
 *
 *   java stubs/RankingServer.java PORT
 *
 * The game reaches it as an HTTP proxy: start the JVM of the game (Robolectric) with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the URLs in the code stay as they are.
 *
 *   /app/Majan3/info.php        update info: "OK|days until the next check|text0|link0|...|text9|link9"
 *   /app/Majan3/rankingreg.php  score=CODE&id=N[&getonly=on]: registers the score (the best per id
 *                               is kept) or only queries, and answers
 *                               "OK|rank|registered(1/0)|players||||id|best score"
 *   /app/Majan3/netbest.php     the ranking as a small HTML page (what the ｱｸｾｽ link opens)
 * Replies are Shift_JIS, as the game decodes them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    /** id → best registered score */
    private static final Map<Integer, Integer> best = new HashMap<>();
    private static int nextId = 1001;

    private static final String[] NOTICES = {
        "3人打ち麻雀の新しい版を\n公開しました", "http://apps.example/app/Majan3/",
        "遊び方の最後のページから\n他の麻雀ゲームへ行けます", "http://apps.example/app/Majan.phtml",
        "ネットランキング開催中！\n「強」で遊ぶと登録されます", "http://apps.example/app/Majan3/netbest.php?app=Majan3",
        "背景色は * キーで\n変えられます", "",
        "CPUの強さと速度は\n# キーで変えられます", "",
        "サイトで新作を\n紹介しています", "http://apps.example/",
        "対局は保存して\n続きから遊べます", "",
        "画面位置は設定から\n変えられます", "",
        "いつも遊んでいただき\nありがとうございます", "https://studio.example/",
        "ご意見・ご感想を\nお待ちしています", "http://apps.example/app/Majan3/",
    };

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RankingServer::handle);
        server.start();
        System.out.println("RankingServer (stand-in) on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri);
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath() == null ? "" : uri.getPath();
        String body;
        String type = "text/plain; charset=Shift_JIS";
        if (path.endsWith("/info.php")) {
            body = "OK|90|" + String.join("|", NOTICES);
        } else if (path.endsWith("/rankingreg.php")) {
            body = ranking(q);
        } else if (path.endsWith("/netbest.php")) {
            body = page();
            type = "text/html; charset=Shift_JIS";
        } else {
            reply(ex, 404, "text/plain", "not served by the stand-in");
            return;
        }
        reply(ex, 200, type, body);
    }

    private static synchronized String ranking(Map<String, String> q) {
        int id = parseInt(q.get("id"));
        Integer score = decode(q.getOrDefault("score", ""));
        if (score == null) {
            return "NG|0|0|" + best.size() + "||||" + id + "|0";
        }
        if (!"on".equals(q.get("getonly"))) {
            if (id <= 0) {
                id = nextId++;
            }
            nextId = Math.max(nextId, id + 1);
            Integer old = best.get(id);
            if (old == null || score > old) {
                best.put(id, score);
            }
        }
        Integer mine = best.get(id);
        if (mine == null) {
            return "OK|0|0|" + best.size() + "||||" + id + "|0";
        }
        int rank = 1;
        for (int s : best.values()) {
            if (s > mine) rank++;
        }
        return "OK|" + rank + "|1|" + best.size() + "||||" + id + "|" + mine;
    }

    /** The score as MahjongView.generateCode encodes it, or null when the code does not check. */
    private static Integer decode(String code) {
        try {
            int dy = code.indexOf("DY");
            int xu = code.lastIndexOf("XU");
            String s = code.substring(dy + 2, xu);
            int sum = 0;
            for (int i = 0; i < s.length(); i++) sum += s.charAt(i) - '0';
            if (Integer.parseInt(code.substring(0, dy)) != sum % 10
                    || Integer.parseInt(code.substring(xu + 2)) != sum / 10) {
                return null;
            }
            int patch = s.charAt(1) - '0';
            int major = Integer.parseInt(s.substring(s.length() - 3, s.length() - 1));
            int value = Integer.parseInt(s.substring(2, s.length() - 3));
            return (value / patch - major) / 2;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static synchronized String page() {
        List<Integer> scores = new ArrayList<>(best.values());
        scores.sort((a, b) -> b - a);
        StringBuilder sb = new StringBuilder("<html><body><h1>ネットランキング (stand-in)</h1><ol>");
        for (int s : scores) sb.append("<li>").append(s).append("点</li>");
        return sb.append("</ol></body></html>").toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return m;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(Charset.forName("Shift_JIS"));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
