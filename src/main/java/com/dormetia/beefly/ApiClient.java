/*
 * Maps four game-server calls onto JSON over HTTP: register a player, submit a score, read a
 * level's time board and read the level ranking. Each public method builds a body or a query
 * string, passes it to request, and reads named fields from the JSON object it returns.
 * Leaderboard rows become LeaderboardManager entries. request opens a fresh connection per call
 * and writes a body only when given one. It treats any status but 200 as an IOException and parses
 * the full reply. The public methods catch both exception types and log them under the ApiClient
 * tag.
 */
package com.dormetia.beefly;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏服务器的 HTTP 客户端（JSON）。
 * Every call blocks on the network, so it must run on a background thread. A failure (no server,
 * bad answer) is never thrown: it gives false, 0 or null. The server's address is the system
 * property "beefly.server".
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * Used when beefly.server is unset. The value is prefixed as is to every path, so it must hold
     * scheme, host and port with no trailing slash.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8080";
    /**
     * Applied separately to connecting and to each read, so a stalled server makes the call fail
     * instead of blocking indefinitely.
     */
    private static final int TIMEOUT_MS = 3000;

    /** 注册玩家；已注册的玩家以新昵称更新 */
    public static boolean registerPlayer(String playerId, String playerName) {
        try {
            JSONObject body = new JSONObject()
                    .put("playerId", playerId)
                    .put("playerName", playerName);
            // A reply with no ok field throws JSONException, which ends in false like a network
            // error.
            return request("POST", "/api/register", body).getBoolean("ok");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "registerPlayer failed: " + e);
            return false;
        }
    }

    /** 提交成绩，返回提交后玩家在该关时间榜上的名次；失败返回 0 */
    public static int submitScore(String playerId, int level, int timeSeconds, int stars) {
        try {
            JSONObject body = new JSONObject()
                    .put("playerId", playerId)
                    .put("level", level)
                    .put("timeSeconds", timeSeconds)
                    .put("stars", stars);
            // Passes the server's rank through unchanged; the catch below reserves 0 for failure.
            return request("POST", "/api/score", body).getInt("rank");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "submitScore failed: " + e);
            return 0;
        }
    }

    /** 某关的时间排行榜，最多 limit 条；失败返回 null */
    public static List<LeaderboardManager.LeaderboardEntry> queryLeaderboard(int level, String playerId, int limit) {
        try {
            // playerId is URL-encoded as UTF-8 because it goes into the query string; level and
            // limit are ints and need no encoding.
            JSONArray rows = request("GET", "/api/leaderboard?level=" + level
                    + "&playerId=" + URLEncoder.encode(playerId, "UTF-8") + "&limit=" + limit, null)
                    .getJSONArray("entries");
            List<LeaderboardManager.LeaderboardEntry> entries = new ArrayList<>();
            // A row missing any of its five fields aborts the whole call with null rather than a
            // partial list.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                entries.add(new LeaderboardManager.LeaderboardEntry(r.getInt("rank"),
                        r.getString("playerName"), r.getInt("timeSeconds"), r.getInt("stars"),
                        r.getBoolean("isMe")));
            }
            return entries;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "queryLeaderboard failed: " + e);
            return null;
        }
    }

    /** 关卡排行榜：按最高关卡、再按总星数排序；失败返回 null */
    public static List<LeaderboardManager.LevelRankEntry> queryLevelRanking(String playerId, int limit) {
        try {
            // Same parsing as queryLeaderboard, but the rows carry maxLevel and totalStars instead
            // of time and stars.
            JSONArray rows = request("GET", "/api/ranking?playerId="
                    + URLEncoder.encode(playerId, "UTF-8") + "&limit=" + limit, null)
                    .getJSONArray("entries");
            List<LeaderboardManager.LevelRankEntry> entries = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                entries.add(new LeaderboardManager.LevelRankEntry(r.getInt("rank"),
                        r.getString("playerName"), r.getInt("maxLevel"), r.getInt("totalStars"),
                        r.getBoolean("isMe")));
            }
            return entries;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "queryLevelRanking failed: " + e);
            return null;
        }
    }

    /**
     * path may include a query string; a null body means nothing is written, which is how both GET
     * calls use it.
     */
    private static JSONObject request(String method, String path, JSONObject body)
            throws IOException, JSONException {
        // The property is read on every call, so changing it takes effect on the next request.
        String server = System.getProperty("beefly.server", DEFAULT_SERVER);
        HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            // setDoOutput is set only when there is something to write, so GET requests stay
            // bodiless.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, including other 2xx codes, becomes an IOException before the body
            // is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            // The whole reply must be a single JSON object; an HTML page or a bare array throws
            // JSONException.
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            // Runs in finally, so the connection is released after success, a non-200 status or a
            // parse error alike.
            conn.disconnect();
        }
    }
}
