package com.dalteria.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GitHub issues API at https://api.github.com (the test JVM maps the host to
 * 127.0.0.3; HTTPS with the test certificate), only the two endpoints egit's IssueService calls
 * here: POST /repos/{owner}/{repo}/issues keeps the posted issue (title, body, label names) and
 * answers 201 with it; GET /repos/{owner}/{repo}/issues?state=&labels=&page=&per_page= lists
 * the kept issues of that repository that carry every given label, one page at a time. The
 * token is not checked.
 */
public class GithubIssuesStandIn implements AutoCloseable {
    public static final String IP = "127.0.0.3";

    /** One kept issue: its repository ("owner/repo") and its JSON. */
    public static final class Kept {
        public final String repo;
        public final JsonObject issue;
        Kept(String repo, JsonObject issue) { this.repo = repo; this.issue = issue; }
    }

    public final List<Kept> issues = new CopyOnWriteArrayList<>();
    private final StandInServer server;
    private final Gson gson = new Gson();

    public GithubIssuesStandIn() throws IOException {
        server = new StandInServer(IP, 443, true);
        server.handle("/repos/", this::issues);
    }

    private void issues(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");   // "", repos, owner, repo, issues
        if (parts.length != 5 || !"issues".equals(parts[4])) {
            StandInServer.send(ex, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String repo = parts[2] + "/" + parts[3];
        if ("POST".equals(ex.getRequestMethod())) {
            JsonObject posted = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            JsonObject issue = new JsonObject();
            issue.addProperty("number", issues.size() + 1);
            issue.addProperty("state", "open");
            issue.add("title", posted.get("title"));
            issue.add("body", posted.get("body"));
            JsonArray labels = new JsonArray();
            if (posted.has("labels")) {
                for (JsonElement name : posted.getAsJsonArray("labels")) {
                    JsonObject label = new JsonObject();
                    label.add("name", name);
                    labels.add(label);
                }
            }
            issue.add("labels", labels);
            issues.add(new Kept(repo, issue));
            StandInServer.send(ex, 201, "application/json; charset=utf-8", issue.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        List<String> wanted = query.containsKey("labels") ? Arrays.asList(query.get("labels").split(",")) : List.of();
        String state = query.getOrDefault("state", "open");
        List<JsonObject> found = new ArrayList<>();
        for (Kept k : issues) {
            if (!k.repo.equals(repo) || !state.equals(k.issue.get("state").getAsString())) continue;
            List<String> names = new ArrayList<>();
            for (JsonElement l : k.issue.getAsJsonArray("labels")) names.add(l.getAsJsonObject().get("name").getAsString());
            if (names.containsAll(wanted)) found.add(k.issue);
        }
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "30"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) out.add(found.get(i));
        if (page * perPage < found.size()) {
            ex.getResponseHeaders().set("Link", "<https://api.github.com" + ex.getRequestURI().getPath()
                    + "?state=" + state + "&labels=" + String.join(",", wanted) + "&page=" + (page + 1)
                    + "&per_page=" + perPage + ">; rel=\"next\"");
        }
        StandInServer.send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Paths and queries asked for, in order. */
    public List<String> requests() {
        return server.requests;
    }

    @Override
    public void close() {
        server.close();
    }
}
