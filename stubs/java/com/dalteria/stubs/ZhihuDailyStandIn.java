package com.dalteria.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Stand-in for the Zhihu Daily JSON API at http://news-at.zhihu.com and http://news.at.zhihu.com
 * (both mapped to 127.0.0.2 for the test JVM), for the three paths the app requests:
 * <ul>
 * <li>/api/4/news/latest: the newest day's list;</li>
 * <li>/api/4/news/before/yyyyMMdd: the list of the newest day before that date, as the real API
 * answers with the day before;</li>
 * <li>/api/4/news/&lt;id&gt;: one story's detail.</li>
 * </ul>
 * It serves the files of a data folder: days/yyyyMMdd.json (list JSON, {"date":..,"stories":[..]})
 * and news/&lt;id&gt;.json (detail JSON with share_url). Anything else is 404.
 */
public class ZhihuDailyStandIn implements AutoCloseable {
    public final StandInServer server;

    public ZhihuDailyStandIn(File dataDir) throws IOException {
        server = new StandInServer("127.0.0.2", 80, false);
        server.handle("/api/4/news/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/api/4/news/".length());
            File file = null;
            if (path.equals("latest")) {
                file = newestDayBefore(dataDir, "99999999");
            } else if (path.matches("before/\\d{8}")) {
                file = newestDayBefore(dataDir, path.substring("before/".length()));
            } else if (path.matches("\\d+")) {
                file = new File(dataDir, "news/" + path + ".json");
            }
            if (file == null || !file.isFile()) {
                StandInServer.send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes("UTF-8"));
            } else {
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
            }
        });
    }

    /** The newest days/yyyyMMdd.json whose date is before the given one, or null. */
    private static File newestDayBefore(File dataDir, String date) {
        String[] names = new File(dataDir, "days").list((d, n) -> n.matches("\\d{8}\\.json"));
        TreeSet<String> days = new TreeSet<>(Arrays.asList(names == null ? new String[0] : names));
        String day = days.lower(date + ".json");
        return day == null ? null : new File(dataDir, "days/" + day);
    }

    public int requestCount() {
        return server.requests.size();
    }

    @Override
    public void close() {
        server.close();
    }
}
