/*
 * Robolectric tests that drive the game screen through the Play helpers. They check lives, the
 * timer, honey pots, shuffle and hint costs, stars, saved progress and the top-three panel. Tests
 * that need a leaderboard start the stub GameServer, and the @After method hands the server field
 * to Play.stop whether or not one was started. Results are read back through a LevelManager on the
 * application context. Some tests write GameView or BeeHiveGame state directly to force a deadlock
 * or a spent timer.
 */
package com.dormetia.beefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** On a phone-sized screen, where the top-3 panel stays clear of the board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class GameTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used both to seed honey and to read the stars, best time, honey and current level that play
     * leaves behind.
     */
    private final LevelManager levels = new LevelManager(context);
    /**
     * Stays null in tests that need no server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        Play.stop(server);
    }

    /**
     * Returns the first living bee that canFly rejects. It throws AssertionError when none exists,
     * because tapping such a bee is how the tests lose a heart.
     */
    private static Bee blockedBee(BeeHiveGame game) {
        for (Bee bee : game.bees) {
            if (bee.alive && !game.canFly(bee)) return bee;
        }
        throw new AssertionError("no blocked bee");
    }

    // J3
    @Test
    public void clearingALevelSavesItAndLoadsTheNext() throws Exception {
        server = Play.serve(GameServer.start(0));
        MainActivity activity = Play.startGame();
        GameView view = Play.gameView(activity);
        // a resize, as split screen gives, keeps the level
        view.layout(0, 0, view.getWidth() * 3 / 4, view.getHeight());
        Play.idle(3000);
        assertTrue(view.isLevelMode());
        BeeHiveGame game = view.getGame();
        int bees = game.getAliveCount();
        int pots = game.getHoneyCells().size();
        // The remaining-bees label must track the alive count, here and again after one bee flies.
        assertTrue(Play.texts(view).containsKey("剩余 " + bees + " 只蜜蜂"));

        Bee free = game.findFlyableBee();
        Play.tap(view, free);
        // A free bee leaves the board without costing a heart, so lives stay at 3.
        assertFalse(free.alive);
        assertEquals(3, game.getLives());
        assertTrue(Play.texts(view).containsKey("剩余 " + (bees - 1) + " 只蜜蜂"));

        // clearBoard must leave no living bee; the victory screen is checked after a further idle.
        Play.clearBoard(view);
        assertEquals(0, game.getAliveCount());
        Play.idle(3000);
        assertTrue(view.isVictoryScreenActive());
        Play.tapText(view, "下一关");

        // no hint, shuffle or lost heart: three stars, and the first three stars bring one pot
        assertEquals(3, levels.getStars(1));
        assertTrue(levels.getBestTime(1) >= 0);
        // Expected honey is the pots on the board plus one, so a board with 4 pots expects 5.
        assertEquals(pots + 1, levels.getTotalHoney());
        assertEquals(2, levels.getCurrentLevel());
        assertEquals("第 2 关", ((TextView) activity.findViewById(R.id.tv_level_name)).getText().toString());
        // Moving to level 2 must build a new BeeHiveGame rather than reuse the old one.
        assertNotSame(game, view.getGame());
        assertFalse(view.isVictoryScreenActive());
        String me = PlayerManager.getPlayerId(context);
        // Polled, because the score may not be on the server at once. The board must end with
        // exactly one row: this player's, with 3 stars.
        Play.await(() -> {
            List<LeaderboardManager.LeaderboardEntry> board = ApiClient.queryLeaderboard(1, me, 50);
            return board != null && board.size() == 1 && board.get(0).isMe && board.get(0).stars == 3;
        });
    }

    // J4
    @Test
    public void heartsAndTimeRunOutAndRevive() throws Exception {
        MainActivity activity = Play.startGame();
        GameView view = Play.gameView(activity);
        Bee blocked = blockedBee(view.getGame());

        // A blocked bee stays alive, costs one heart and vibrates for 50 ms.
        Play.tap(view, blocked);
        assertTrue(blocked.alive);
        assertEquals(2, view.getGame().getLives());
        assertEquals(50, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Two more taps take lives from 2 to 0, which opens the game-over screen once the idle has
        // passed.
        Play.tap(view, blocked);
        Play.tap(view, blocked);
        Play.idle(1500);
        assertTrue(view.isGameOverScreenActive());
        assertTrue(Play.texts(view).containsKey("没有血量了!"));
        Play.tapText(view, "🎬 重新挑战");
        assertFalse(view.isGameOverScreenActive());
        // Reviving restores all 3 hearts.
        assertEquals(3, view.getGame().getLives());

        Play.idle(3000);
        BeeHiveGame game = view.getGame();
        // countdownSeconds is private, so reflection sets it to 0 to run out the clock without
        // waiting the full two minutes.
        java.lang.reflect.Field countdown = GameView.class.getDeclaredField("countdownSeconds");
        countdown.setAccessible(true);
        countdown.setInt(view, 0);
        Play.idle(1500);
        assertTrue(view.isGameOverDueToTime());
        assertTrue(Play.texts(view).containsKey("没有时间了!"));
        Play.tapText(view, "🎬 重新挑战");
        assertFalse(view.isGameOverScreenActive());
        // Reviving after a time-out keeps the same game object and resets the timer to 02:00.
        assertSame(game, view.getGame());
        assertTrue(Play.texts(view).containsKey("⏱ 02:00"));

        blocked = blockedBee(game);
        // Three more blocked taps end the game again, so the home button can be tested from the
        // game-over screen.
        for (int i = 0; i < 3; i++) Play.tap(view, blocked);
        Play.idle(1500);
        Play.tapText(view, "🏠");
        // The home button starts HomeActivity and finishes the game activity.
        assertEquals(HomeActivity.class, Play.next(activity).getClass());
        assertTrue(activity.isFinishing());
    }

    // J5
    @Test
    public void honeyPotIsCollectedOnlyWithNoBeeBesideIt() {
        MainActivity activity = Play.startGame();
        GameView view = Play.gameView(activity);
        BeeHiveGame game = view.getGame();
        // A pot is {row, col}; getCellCenterX takes only the column, while getCellCenterY needs
        // both.
        int[] pot = game.getHoneyCells().get(0);
        float x = game.getCellCenterX(pot[1]);
        float y = game.getCellCenterY(pot[0], pot[1]);
        // The first pot starts with a bee beside it, and every bee rests on its cell centre, so
        // grid centres can serve as tap points.
        assertTrue(game.isHoneyBlocked(pot));
        for (Bee bee : game.bees) assertEquals(game.getCellCenterY(bee.row, bee.col), bee.y, 0.01f);

        // Tapping a blocked pot keeps it, flashes exactly its adjacent bees and gives no honey.
        Play.tap(view, x, y);
        assertTrue(game.getHoneyCells().contains(pot));
        assertEquals(game.getAdjacentBees(pot), game.getHoneyFlashBees());
        assertFalse(game.getHoneyFlashBees().isEmpty());
        assertEquals(0, levels.getTotalHoney());

        while (game.isHoneyBlocked(pot)) Play.tap(view, game.findFlyableBee());
        assertTrue(game.getAliveCount() > 0);
        Play.tap(view, x, y);
        assertFalse(game.getHoneyCells().contains(pot));
        // An unblocked pot is removed and adds one honey.
        assertEquals(1, levels.getTotalHoney());
    }

    // J6
    @Test
    public void bottomBarRestartsShufflesAndHintsForHoney() {
        MainActivity activity = Play.startGame();
        GameView view = Play.gameView(activity);
        BeeHiveGame game = view.getGame();

        // With 0 honey, shuffle only shows a toast, and hint sets no hint bee.
        Play.tapText(view, "重新洗牌");
        assertEquals("蜂蜜不足，无法使用", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isShuffleUsed());
        Play.tapText(view, "提示");
        assertNull(game.hintBee);

        // Shuffle and hint each cost one honey: 2 becomes 1 after the shuffle and 0 after the
        // hint.
        levels.saveTotalHoney(2);
        Play.tapText(view, "重新洗牌");
        assertTrue(game.isShuffleUsed());
        assertTrue(game.validateAllFlyable(game.bees));
        assertEquals(1, levels.getTotalHoney());
        Play.tapText(view, "提示");
        assertNotNull(game.hintBee);
        assertTrue(game.isHintUsed());
        assertEquals(0, levels.getTotalHoney());

        // Restart must restore the starting bee count and clear the shuffle flag, even after a bee
        // has flown.
        int bees = game.getAliveCount();
        Play.idle(1000);
        Play.tap(view, game.findFlyableBee());
        Play.tapText(view, "重新开始");
        Play.idle(3000);
        game = view.getGame();
        assertEquals(bees, game.getAliveCount());
        assertFalse(game.isShuffleUsed());

        // a deadlock: two neighbours face each other and every other bee is gone
        Bee a = null, b = null;
        // Keeps the last pair whose centres are closer than 1.8 hex radii; if no pair qualifies, a
        // stays null and the lines below throw.
        for (Bee one : game.bees) {
            for (Bee other : game.bees) {
                if (one != other && game.distance(one.x, one.y, other.x, other.y) < game.hexRadius * 1.8f) {
                    a = one;
                    b = other;
                }
            }
        }
        // Leaves only the pair alive and turns each to face the other, so no bee can fly.
        for (Bee other : game.bees) other.alive = other == a || other == b;
        a.direction = towards(game, a, b);
        b.direction = towards(game, b, a);
        assertNull(game.findFlyableBee());
        // After the level's hint time plus one second, the game shuffles by itself: the shuffle
        // counts as used, yet honey stays at 0.
        Play.idle(levels.getLevelParams(1).hintTimeMs + 1000);
        assertTrue(game.isShuffleUsed());
        assertEquals(0, levels.getTotalHoney());
        assertTrue(game.validateAllFlyable(game.bees));
    }

    /**
     * Picks the DIR_ANGLES entry nearest the line from one bee to the other. |sin(diff/2)| grows
     * with the angle between them and ignores full turns; for a target at 0 rad, candidates 0 and
     * π/3 score 0 and 0.5, so 0 wins. A tie keeps the lower index.
     */
    private static int towards(BeeHiveGame game, Bee from, Bee to) {
        double angle = Math.atan2(to.y - from.y, to.x - from.x);
        int best = 0;
        for (int d = 1; d < 6; d++) {
            if (Math.abs(Math.sin((BeeHiveGame.DIR_ANGLES[d] - angle) / 2))
                    < Math.abs(Math.sin((BeeHiveGame.DIR_ANGLES[best] - angle) / 2))) best = d;
        }
        return best;
    }

    // J7
    @Test
    public void topThreePanelShowsTheBoardAndFolds() {
        MainActivity activity = Play.startGame();
        GameView view = Play.gameView(activity);
        Map<String, ?> drawn = Play.texts(view);
        // The level-1 mock board supplies the three names and times that must be drawn; with no
        // saved result, the panel also shows the no-score line.
        List<LeaderboardManager.LeaderboardEntry> board = LeaderboardManager.queryLeaderboardMock(context, 1);
        for (int i = 0; i < 3; i++) {
            assertTrue(drawn.containsKey(board.get(i).playerName));
            assertTrue(drawn.containsKey(LevelManager.formatTime(board.get(i).timeSeconds)));
        }
        assertTrue(drawn.containsKey("暂无成绩"));

        // The header toggles between the open and folded labels.
        Play.tapText(view, "🏆 TOP3  ▾");
        assertTrue(Play.texts(view).containsKey("🏆 --  ▸"));
        Play.tapText(view, "🏆 --  ▸");
        assertTrue(Play.texts(view).containsKey("🏆 TOP3  ▾"));

        // After a level-1 result is saved, a newly started game shows the player ranked first.
        levels.saveLevelResult(1, 3, 0, 5);
        assertTrue(Play.texts(Play.gameView(Play.startGame())).containsKey("#1 我"));
    }

    // J14
    @Test
    public void freePlayCongratulatesAndStartsANewBoard() {
        // A GameView inside a bare Activity, rather than MainActivity, runs in free-play mode.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GameView view = new GameView(host);
        host.setContentView(view);
        Play.idle(3000);
        BeeHiveGame game = view.getGame();
        assertFalse(view.isLevelMode());

        Play.clearBoard(view);
        Play.idle(2000);
        assertTrue(Play.texts(view).containsKey("恭喜通关！"));
        // Play again reuses the same game object, refilling it with bees and clearing gameOver.
        Play.tapText(view, "再来一局");
        assertTrue(game.getAliveCount() > 0);
        assertFalse(game.gameOver);
    }

    @Test
    public void starsCountHintShuffleAndLostHearts() {
        assertEquals(3, levels.calculateStars(false, false, 3));
        assertEquals(2, levels.calculateStars(true, false, 3));
        assertEquals(2, levels.calculateStars(false, true, 3));
        assertEquals(2, levels.calculateStars(false, false, 2));
        assertEquals(1, levels.calculateStars(true, true, 1));
    }
}
