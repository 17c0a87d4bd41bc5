package com.dormetia.beefly;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Plays the app as a player does: lets time pass, taps, and reads what a view draws. */
final class Play {

    /** The setting as the build gives it: an address where no server listens. */
    private static final String NO_SERVER = System.getProperty("beefly.server");

    private Play() {}

    /** Points the app's server setting at this server. */
    static HttpServer serve(HttpServer server) {
        System.setProperty("beefly.server", "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    static void stop(HttpServer server) {
        if (server != null) server.stop(0);
        System.setProperty("beefly.server", NO_SERVER);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background threads and the main looper run until the check holds. */
    static void await(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 250 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the intent that the activity started last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Home → 开始游戏, then waits out the bees' entrance. */
    static MainActivity startGame() {
        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.btn_start).performClick();
        MainActivity game = (MainActivity) next(home);
        idle(3000);
        return game;
    }

    static GameView gameView(Activity activity) {
        return activity.findViewById(R.id.game_view);
    }

    static void tap(View view, float x, float y) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    static void tap(GameView view, Bee bee) {
        tap(view, bee.x, bee.y);
    }

    /** Flies every bee that can go, one tap each. */
    static void clearBoard(GameView view) {
        for (Bee bee; (bee = view.getGame().findFlyableBee()) != null; ) {
            tap(view, bee);
        }
    }

    /** The texts that one frame of the view draws, each where it stands. */
    static Map<String, PointF> texts(View view) {
        Map<String, PointF> drawn = new LinkedHashMap<>();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.put(text, new PointF(x, y));
            }
        });
        return drawn;
    }

    /** Taps a drawn label just above its baseline, inside the button it names. */
    static void tapText(View view, String text) {
        PointF at = texts(view).get(text);
        assertNotNull(text + " not drawn", at);
        tap(view, at.x, at.y - 4 * view.getResources().getDisplayMetrics().density);
    }
}
