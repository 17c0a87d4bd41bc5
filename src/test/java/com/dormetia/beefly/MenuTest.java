package com.dormetia.beefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LevelManager levels = new LevelManager(context);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View content(Dialog dialog) {
        Play.idle(100);
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MediaPlayer music(HomeActivity home) throws ReflectiveOperationException {
        java.lang.reflect.Field sound = HomeActivity.class.getDeclaredField("soundManager");
        java.lang.reflect.Field player = SoundManager.class.getDeclaredField("bgmPlayer");
        sound.setAccessible(true);
        player.setAccessible(true);
        return (MediaPlayer) player.get(sound.get(home));
    }

    // J1, J2
    @Test
    public void homeShowsProgressRegistersAndStartsTheSavedLevel() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        levels.saveTotalHoney(7);
        levels.advanceLevel();
        levels.advanceLevel();
        HttpServer server = Play.serve(GameServer.start(0));
        try {
            org.robolectric.android.controller.ActivityController<HomeActivity> controller =
                    org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            TextView title = home.findViewById(R.id.tv_title);
            assertEquals("蜜蜂飞呀飞", title.getText().toString());
            ForegroundColorSpan[] colours = ((Spanned) title.getText()).getSpans(0, 5, ForegroundColorSpan.class);
            assertEquals(5, colours.length);
            assertEquals(0xFFFF6B35, colours[0].getForegroundColor());
            assertEquals(0xFF2196F3, colours[3].getForegroundColor());
            assertEquals("7", text(home, R.id.tv_honey));
            assertEquals("第 3 关", text(home, R.id.tv_level));
            assertTrue(music(home).isPlaying());
            controller.pause();
            assertFalse(music(home).isPlaying());
            controller.resume();
            assertTrue(music(home).isPlaying());

            // the server knows the player's name once it holds a score of theirs
            String me = PlayerManager.getPlayerId(context);
            Play.await(() -> {
                ApiClient.submitScore(me, 1, 10, 1);
                List<LeaderboardManager.LeaderboardEntry> board = ApiClient.queryLeaderboard(1, me, 5);
                return board.get(0).playerName.equals(PlayerManager.getPlayerName(context));
            });

            home.findViewById(R.id.btn_start).performClick();
            Activity game = Play.next(home);
            assertEquals(MainActivity.class, game.getClass());
            assertEquals(3, game.getIntent().getIntExtra("extra_level", -1));
        } finally {
            Play.stop(server);
        }
    }

    // J8
    @Test
    public void settingsTogglesAreKeptAndLevelSettingsGoHomeOrRestart() {
        HomeActivity home = Play.start(HomeActivity.class, null);
        home.findViewById(R.id.btn_settings).performClick();
        View settings = content(ShadowDialog.getLatestDialog());
        float toggleX = settings.getWidth() - 44 * settings.getResources().getDisplayMetrics().density;
        for (String row : new String[] {"音乐", "音效", "振动"}) {
            PointF label = Play.texts(settings).get(row);
            Play.tap(settings, toggleX, label.y - 4);
        }
        SoundManager kept = new SoundManager(context);
        assertFalse(kept.isBgmEnabled());
        assertFalse(kept.isSfxEnabled());
        assertFalse(kept.isVibrateEnabled());
        kept.vibrate();
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(Play.texts(settings).containsKey("返回主页"));

        MainActivity level = Play.startGame();
        GameView view = Play.gameView(level);
        BeeHiveGame game = view.getGame();
        level.findViewById(R.id.btn_settings).performClick();
        Play.tapText(content(ShadowDialog.getLatestDialog()), "重新开始");
        assertNotSame(game, view.getGame());
        level.findViewById(R.id.btn_settings).performClick();
        Play.tapText(content(ShadowDialog.getLatestDialog()), "返回主页");
        assertEquals(HomeActivity.class, Play.next(level).getClass());
        assertTrue(level.isFinishing());
    }

    // J9
    @Test
    public void levelSelectShowsStatesAndOpensUnlockedLevels() {
        levels.advanceLevel();
        levels.advanceLevel();
        levels.saveStars(1, 2);
        levels.saveTotalHoney(4);
        HomeActivity home = Play.start(HomeActivity.class, null);
        home.findViewById(R.id.btn_level_select).performClick();
        Activity select = Play.next(home);
        assertEquals("\uD83C\uDF6F 4", text(select, R.id.tv_honey_total));
        GridView grid = select.findViewById(R.id.gv_levels);
        assertEquals(100, grid.getAdapter().getCount());
        int[] colours = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF8B6914, 0xFFAAAAAA};
        String[] stars = {"★★☆", "☆☆☆", "", ""};
        for (int i = 0; i < 4; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(colours[i], ((TextView) cell.findViewById(R.id.tv_level_number)).getCurrentTextColor());
            assertEquals(stars[i], ((TextView) cell.findViewById(R.id.tv_level_stars)).getText().toString());
        }

        grid.performItemClick(null, 3, 3);
        assertEquals("尚未解锁", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        grid.performItemClick(null, 1, 1);
        Activity level = Play.next(select);
        assertEquals(MainActivity.class, level.getClass());
        assertEquals("第 2 关", text(level, R.id.tv_level_name));
    }

    // J12
    @Test
    public void skinsAreBoughtWithHoneyAndSelected() {
        levels.saveTotalHoney(25);
        HomeActivity home = Play.start(HomeActivity.class, null);
        home.findViewById(R.id.btn_skin).performClick();
        Activity skins = Play.next(home);
        GridView grid = skins.findViewById(R.id.gv_skins);
        assertEquals(12, grid.getAdapter().getCount());
        List<BeeSkin> all = BeeSkinManager.getSkins();
        BeeSkin cartoon = all.get(1);
        View cell = grid.getAdapter().getView(1, null, grid);
        assertTrue(((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString().startsWith("卡通蜜蜂 1"));

        grid.performItemClick(cell, 1, 1);
        Play.tapText(content(ShadowDialog.getLatestDialog()), "兑换并选择");
        assertEquals(15, levels.getTotalHoney());
        assertEquals("\uD83C\uDF6F 15", text(skins, R.id.tv_honey));
        assertTrue(BeeSkinManager.isUnlocked(context, cartoon));
        assertSame(cartoon, BeeSkinManager.getSelectedSkin(context));
        ImageView shown = Play.startGame().findViewById(R.id.btn_bee_skin);
        assertEquals(R.drawable.bee_skin_katong_1, shadowOf(shown.getDrawable()).getCreatedFromResId());

        levels.saveTotalHoney(5);
        BeeSkin real = all.get(9);
        grid.performItemClick(null, 9, 9);
        Play.tapText(content(ShadowDialog.getLatestDialog()), "蜂蜜不足（差 15）");
        assertEquals(5, levels.getTotalHoney());
        assertFalse(BeeSkinManager.isUnlocked(context, real));
        assertSame(cartoon, BeeSkinManager.getSelectedSkin(context));

        grid.performItemClick(null, 0, 0);
        assertSame(all.get(0), BeeSkinManager.getSelectedSkin(context));
    }
}
