/*
 * Stores progress, per-level best results and the honey total in one private SharedPreferences
 * file, and derives each level's generation parameters from its number alone. Per-level keys are a
 * prefix followed by the level number. A missing key reads as level 1 for progress, 0 for stars
 * and honey, and -1 for best moves and time.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.content.SharedPreferences;

public class LevelManager {

    private static final String PREFS_NAME = "beefly_progress";
    private static final String KEY_CURRENT_LEVEL = "current_level";
    private static final String KEY_PREFIX_STARS = "stars_";
    private static final String KEY_PREFIX_MOVES = "moves_";
    private static final String KEY_PREFIX_TIME = "time_";
    private static final String KEY_TOTAL_HONEY = "total_honey";

    private final SharedPreferences prefs;

    public static class LevelParams {
        public int level;
        public long seed;
        public int gridRows;
        public int gridCols;
        public float beeDensity;
        public long hintTimeMs;
        public int hexFilterDist;
    }

    public LevelManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public LevelParams getLevelParams(int level) {
        LevelParams p = new LevelParams();
        p.level = level;
        // The seed is fixed per level and computed in long arithmetic; level 3 gives 10000 + 3 *
        // 7919 = 33757.
        p.seed = 10000L + level * 7919L;

        // The tiers cover levels 1 to 10, 11 to 30, 31 to 60, 61 to 100, and a final tier above
        // 100; zero and negative levels fall into the first tier.
        if (level <= 10) {
            p.gridRows = 7;
            p.gridCols = 9;
            p.beeDensity = 0.45f;
            p.hintTimeMs = 15000L;
            p.hexFilterDist = 4;
        } else if (level <= 30) {
            p.gridRows = 9;
            p.gridCols = 9;
            p.beeDensity = 0.50f;
            p.hintTimeMs = 20000L;
            p.hexFilterDist = 4;
        } else if (level <= 60) {
            p.gridRows = 9;
            p.gridCols = 11;
            p.beeDensity = 0.55f;
            p.hintTimeMs = 25000L;
            p.hexFilterDist = 5;
        } else if (level <= 100) {
            p.gridRows = 9;
            p.gridCols = 11;
            p.beeDensity = 0.60f;
            p.hintTimeMs = 25000L;
            p.hexFilterDist = 5;
        } else {
            p.gridRows = 9;
            p.gridCols = 11;
            p.beeDensity = 0.65f;
            p.hintTimeMs = 30000L;
            p.hexFilterDist = 5;
        }

        return p;
    }

    public int getCurrentLevel() {
        return prefs.getInt(KEY_CURRENT_LEVEL, 1);
    }

    public void advanceLevel() {
        // Adds one to the stored value whichever level was just played, with no upper bound.
        int current = getCurrentLevel();
        prefs.edit().putInt(KEY_CURRENT_LEVEL, current + 1).apply();
    }

    public int getStars(int level) {
        return prefs.getInt(KEY_PREFIX_STARS + level, 0);
    }

    public void saveStars(int level, int stars) {
        int existing = getStars(level);
        // Only a higher count is written; an equal or lower count is ignored.
        if (stars > existing) {
            prefs.edit().putInt(KEY_PREFIX_STARS + level, stars).apply();
        }
    }

    public void saveLevelResult(int level, int stars, int moves, int timeSeconds) {
        // All changes go into this one editor and are applied together at the end.
        SharedPreferences.Editor editor = prefs.edit();

        int existingStars = getStars(level);
        if (stars > existingStars) {
            editor.putInt(KEY_PREFIX_STARS + level, stars);
        }

        // Moves and time are replaced when stars improve, or tie with a faster time.
        int existingTime = getBestTime(level);
        // Example: with 2 stars stored at 50 s, a run with 2 stars at 40 s replaces moves and time
        // but not stars, while a run with 1 star changes nothing. A stored time of -1 means none
        // yet, so the first run with equal stars is recorded.
        if (stars > existingStars || (stars == existingStars
                && (existingTime < 0 || timeSeconds < existingTime))) {
            editor.putInt(KEY_PREFIX_MOVES + level, moves);
            editor.putInt(KEY_PREFIX_TIME + level, timeSeconds);
        }

        editor.apply();
    }

    public int getBestMoves(int level) {
        return prefs.getInt(KEY_PREFIX_MOVES + level, -1);
    }

    public int getBestTime(int level) {
        return prefs.getInt(KEY_PREFIX_TIME + level, -1);
    }

    public int getTotalHoney() {
        return prefs.getInt(KEY_TOTAL_HONEY, 0);
    }

    public void saveTotalHoney(int total) {
        prefs.edit().putInt(KEY_TOTAL_HONEY, total).apply();
    }

    /**
     * Values 1 to 3 each map to their own string; 0, negatives and anything above 3 share the
     * default.
     */
    public static String formatStars(int stars) {
        switch (stars) {
            case 1: return "\u2605\u2606\u2606";
            case 2: return "\u2605\u2605\u2606";
            case 3: return "\u2605\u2605\u2605";
            default: return "\u2606\u2606\u2606";
        }
    }

    /**
     * 125 seconds gives "02:05"; minutes are not capped, so 6000 seconds gives "100:00".
     */
    public static String formatTime(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * The result is always 1 to 3. Clearing gives 1 and playing without a hint adds 1. The third
     * star needs both no revive and at least three zero-target hits, so no hint with a revive
     * gives 2.
     */
    public int calculateStars(boolean usedHint, boolean usedRevive, int zeroTargetHits) {
        int stars = 1; // 通关 +1
        if (!usedHint) stars++; // 无需使用提示 +1
        if (!usedRevive && zeroTargetHits >= 3) stars++;
        return stars;
    }
}
