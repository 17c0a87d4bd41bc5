/*
 * Robolectric tests for the leaderboard screen and ApiClient. They open the board from
 * LevelSelectActivity, wait for the my-score line to leave its loading text, and compare it with
 * saved progress. The sources are the mock boards, the stub GameServer, or HttpServers built in
 * the test that stall or answer badly. The time tab, level tab, level arrows, nickname dialog and
 * the failure values of ApiClient are all covered.
 */
package com.dormetia.beefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LevelManager levels = new LevelManager(context);
    private HttpServer server;

    @After
    public void stopServer() {
        Play.stop(server);
    }

    /**
     * Opens the board the way a player does, through the level-select button, and returns the
     * activity that click started.
     */
    private static Activity openLeaderboard() {
        Activity select = Play.start(LevelSelectActivity.class, null);
        select.findViewById(R.id.btn_leaderboard).performClick();
        return Play.next(select);
    }

    /**
     * Waits until the line no longer reads 加载中... (loading), so callers always compare the
     * finished text.
     */
    private static String myScore(Activity board) throws InterruptedException {
        TextView line = board.findViewById(R.id.tv_my_score);
        Play.await(() -> !line.getText().toString().equals("加载中..."));
        return line.getText().toString();
    }

    private static int rows(Activity board) {
        return ((ListView) board.findViewById(R.id.lv_rank)).getAdapter().getCount();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // J10
    @Test
    public void timeTabFallsBackAndLevelButtonsStayInRange() throws Exception {
        // Two advances put the player on level 3, with a result saved only for level 2 (40 s, two
        // stars).
        levels.advanceLevel();
        levels.advanceLevel();
        levels.saveLevelResult(2, 2, 0, 40);
        levels.saveStars(2, 2);
        Activity board = openLeaderboard();
        TextView level = board.findViewById(R.id.tv_current_level);
        assertEquals("第 3 关", level.getText().toString());
        assertEquals("暂无成绩 — 通关第 3 关后自动上榜", myScore(board));
        // With no server, the time tab shows the mock board: 30 rows for a level without the
        // player's result and 31 once the player's row joins.
        assertEquals(30, rows(board));

        // Next stays at the current level 3, and previous stops at level 1, so the arrows keep
        // within 1 to the current level.
        click(board, R.id.btn_next_level);
        assertEquals("第 3 关", level.getText().toString());
        click(board, R.id.btn_prev_level);
        assertEquals("第 2 关", level.getText().toString());
        int rank = 0;
        // The expected rank is the isMe row of the level-2 mock board.
        for (LeaderboardManager.LeaderboardEntry e : LeaderboardManager.queryLeaderboardMock(context, 2)) {
            if (e.isMe) rank = e.rank;
        }
        assertEquals("我的成绩    第 " + rank + " 名    用时: 00:40    ★★☆", myScore(board));
        assertEquals(31, rows(board));
        click(board, R.id.btn_prev_level);
        click(board, R.id.btn_prev_level);
        assertEquals("第 1 关", level.getText().toString());

        // The level tab has no mock rows, so without a server it lists nothing.
        click(board, R.id.tab_level);
        myScore(board);
        assertEquals(0, rows(board));
        click(board, R.id.btn_back);
        assertTrue(board.isFinishing());
    }

    // J13
    @Test
    public void serverBoardsRankSubmittedScoresAndFallBackWithoutIt() throws Exception {
        server = Play.serve(GameServer.start(0));
        ApiClient.registerPlayer("rival", "对手");
        // The rival is the first to submit and ranks 1. This player's later 30 s, 2-star
        // submission also stores 2 stars locally.
        assertEquals(1, ApiClient.submitScore("rival", 1, 90, 3));
        LeaderboardManager.registerPlayerOnline(context);
        LeaderboardManager.submitScoreOnline(context, 1, 30, 2);
        assertEquals(2, levels.getStars(1));
        levels.advanceLevel();

        // The expected order puts the rival (3 stars, 90 s) first and the player (2 stars, 30 s)
        // second.
        List<LeaderboardManager.LeaderboardEntry> time = LeaderboardManager.queryLeaderboardOnline(context, 1);
        assertEquals(2, time.size());
        assertEquals("对手", time.get(0).playerName);
        assertTrue(time.get(1).isMe);
        assertEquals(30, time.get(1).timeSeconds);

        Activity board = openLeaderboard();
        click(board, R.id.btn_prev_level);
        assertEquals("我的成绩    第 2 名    用时: 00:30    ★★☆", myScore(board));
        assertEquals(2, rows(board));
        ListView list = board.findViewById(R.id.lv_rank);
        // The player's own row shows the nickname followed by (我).
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name);
        assertEquals(PlayerManager.getPlayerName(context) + " (我)", name.getText().toString());
        click(board, R.id.tab_level);
        // The level tab shows the player at rank 2 with a highest level of 1 and 2 stars.
        assertEquals("我的成绩    第 2 名    最高: 第 1 关    ⭐2", myScore(board));
        LeaderboardManager.LevelRankEntry mine =
                (LeaderboardManager.LevelRankEntry) ((ListView) board.findViewById(R.id.lv_rank)).getAdapter().getItem(1);
        assertEquals(1, mine.maxLevel);
        assertTrue(mine.isMe);

        // Once the server is stopped, the same screens fall back: 31 mock rows on the time tab and
        // none on the level tab.
        server.stop(0);
        board = openLeaderboard();
        click(board, R.id.btn_prev_level);
        myScore(board);
        assertEquals(31, rows(board));
        click(board, R.id.tab_level);
        myScore(board);
        assertEquals(0, rows(board));
    }

    // J10
    @Test
    public void aLateTimeBoardLeavesTheLevelTabAlone() throws Exception {
        // Holds every leaderboard request on a latch and answers every request with 500, so the
        // time tab's reply arrives late and fails.
        CountDownLatch late = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().contains("leaderboard")) late.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // A cached pool lets the held request wait without stalling the ranking request behind it.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        server = Play.serve(slow);
        Activity board = openLeaderboard();
        // The tab switches while the time query is still held; the level tab shows its empty text.
        click(board, R.id.tab_level);
        assertEquals("暂无成绩 — 通关关卡后自动上榜", myScore(board));

        late.countDown();
        // Waits up to 250 × 20 ms, 5 s in all, for the late reply to queue work on the main
        // looper, then runs it; the level tab must be unchanged.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        Play.idle(0);
        assertEquals("暂无成绩 — 通关关卡后自动上榜", myScore(board));
        assertEquals(0, rows(board));
    }

    /**
     * Types into the first child of the rename dialog's view, presses the positive button, then
     * idles 100 ms so any follow-up dialog appears.
     */
    private static void rename(Activity board, String typed) {
        click(board, R.id.btn_edit_name);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0)).setText(typed);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Play.idle(100);
    }

    // J11, J13
    @Test
    public void nicknameIsCheckedSavedAndSentToTheServer() throws Exception {
        server = Play.serve(GameServer.start(0));
        String me = PlayerManager.getPlayerId(context);
        String old = PlayerManager.getPlayerName(context);
        Activity board = openLeaderboard();

        // After trimming, one character remains, which the 2–8 rule rejects in a message dialog;
        // the saved name stays as before.
        rename(board, " 蜂 ");
        assertEquals("昵称需要 2-8 个字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(old, PlayerManager.getPlayerName(context));

        // Surrounding spaces are trimmed before the name is saved.
        rename(board, "  小蜜蜂  ");
        assertEquals("小蜜蜂", PlayerManager.getPlayerName(context));
        // Each poll resubmits a score, so the new name appears on level 1's board once it has
        // reached the server.
        Play.await(() -> {
            ApiClient.submitScore(me, 1, 10, 1);
            return ApiClient.queryLeaderboard(1, me, 5).get(0).playerName.equals("小蜜蜂");
        });
    }

    @Test
    public void apiClientTurnsEveryFailureIntoFalseZeroOrNull() throws Exception {
        // Before this test serves anything, each call must return its failure value.
        assertFalse(ApiClient.registerPlayer("p", "玩家"));
        assertEquals(0, ApiClient.submitScore("p", 1, 10, 3));
        assertNull(ApiClient.queryLeaderboard(1, "p", 50));
        assertNull(ApiClient.queryLevelRanking("p", 50));

        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            // Score requests get 500, which request turns into an IOException; all others get 200
            // with HTML, which fails JSON parsing.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("score") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        server = Play.serve(broken);
        assertFalse(ApiClient.registerPlayer("p", "玩家"));
        assertEquals(0, ApiClient.submitScore("p", 1, 10, 3));
        assertNull(ApiClient.queryLeaderboard(1, "p", 50));
        assertNull(ApiClient.queryLevelRanking("p", 50));
    }
}
