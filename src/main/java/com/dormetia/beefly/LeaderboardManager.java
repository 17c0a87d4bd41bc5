/*
 * Static helpers tie the player's identity from PlayerManager to the server calls in ApiClient and
 * to local progress in LevelManager. A time-ranking query treats a null or empty online list as a
 * failure and falls back to a generated list that is the same on every call for a given level. A
 * level-ranking query returns an empty list on failure. A score submit writes the local save
 * first, then registers the player and sends the score, and both network results are only logged.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 排行榜管理器
 * 通过 ApiClient 调用服务器 API，时间排行榜查询失败时 fallback 到本地生成
 */
public class LeaderboardManager {

    private static final String TAG = "LeaderboardManager";

    // 排行榜数据条目
    public static class LeaderboardEntry {
        /**
         * Generated entries start at 0 here and get their final rank after sorting.
         */
        public int rank;
        public String playerName;
        public int timeSeconds;
        public int stars;
        /**
         * This flag marks the local player's row. The adapters highlight that row, and the
         * activity reads its rank.
         */
        public boolean isMe;

        public LeaderboardEntry(int rank, String name, int time, int stars, boolean isMe) {
            this.rank = rank;
            this.playerName = name;
            this.timeSeconds = time;
            this.stars = stars;
            this.isMe = isMe;
        }
    }

    // 预设玩家名字池
    private static final String[] MOCK_NAMES = {
        "小明", "蜜蜂侠", "BeeKing", "花间舞者", "蜜糖大师",
        "六角英雄", "飞行达人", "采蜜小能手", "极速蜂王", "甜蜜挑战",
        "花园守护者", "勤劳小蜂", "风驰电掣", "蜂窝达人", "黄金矿工",
        "闪电侠", "无敌蜜蜂", "花丛精灵", "闯关王", "速度之星",
        "蜜蜂公主", "冒险家", "超级蜂巢", "翅膀战士", "甜蜜旋风",
        "六角迷宫", "花仙子", "勤劳蜜蜂", "飞天小蜜", "冠军蜂"
    };

    // ============ 在线 API ============

    /** 注册/检查当前玩家（后台线程调用） */
    public static void registerPlayerOnline(Context context) {
        String playerId = PlayerManager.getPlayerId(context);
        String playerName = PlayerManager.getPlayerName(context);
        // The result only goes to the log, and callers get no success flag.
        boolean ok = ApiClient.registerPlayer(playerId, playerName);
        Log.d(TAG, "registerPlayer: " + (ok ? "success" : "failed (will retry)"));
    }

    /** 在线查询排行榜，失败时 fallback 到本地生成 */
    public static List<LeaderboardEntry> queryLeaderboardOnline(Context context, int level) {
        String playerId = PlayerManager.getPlayerId(context);
        // The online query asks for at most 50 entries.
        List<LeaderboardEntry> online = ApiClient.queryLeaderboard(level, playerId, 50);
        // An empty online list counts as a failure here, so a level with no online scores still
        // shows the generated players.
        if (online != null && !online.isEmpty()) {
            Log.d(TAG, "queryLeaderboard online: " + online.size() + " entries");
            return online;
        }
        Log.d(TAG, "queryLeaderboard fallback to mock");
        return queryLeaderboardMock(context, level);
    }

    /** 在线提交成绩，同时保存本地 */
    public static void submitScoreOnline(Context context, int level, int timeSeconds, int stars) {
        // 无论如何都保存本地
        LevelManager lm = new LevelManager(context);
        // The local result is saved before any network call, so progress is kept even when the
        // submit fails.
        lm.saveLevelResult(level, stars, 0, timeSeconds);
        lm.saveStars(level, stars);

        String playerId = PlayerManager.getPlayerId(context);
        String playerName = PlayerManager.getPlayerName(context);
        // Registering before every submit means the server knows this player ID even if the
        // earlier background registration failed.
        ApiClient.registerPlayer(playerId, playerName); // 确保已注册
        int rank = ApiClient.submitScore(playerId, level, timeSeconds, stars);
        if (rank > 0) {
            Log.d(TAG, "submitScore online: rank=" + rank);
        } else {
            Log.d(TAG, "submitScore online failed (local saved)");
        }
    }

    /** 关卡排行榜：在线查询，失败返回空列表（不生成假数据） */
    public static List<LevelRankEntry> queryLevelRankingOnline(Context context) {
        String playerId = PlayerManager.getPlayerId(context);
        List<LevelRankEntry> online = ApiClient.queryLevelRanking(playerId, 50);
        // Here only null means failure. An empty online list is returned as it is, unlike in the
        // time query.
        if (online != null) {
            Log.d(TAG, "queryLevelRanking online: " + online.size() + " entries");
            return online;
        }
        Log.d(TAG, "queryLevelRanking online failed, returning empty");
        return new ArrayList<>();
    }

    // ============ 兼容旧调用 ============

    /** 查询排行榜（带本地 fallback），在线优先 */
    public static List<LeaderboardEntry> queryLeaderboard(Context context, int level) {
        // This simply delegates to queryLeaderboardOnline, so it has the same online-first
        // behavior.
        return queryLeaderboardOnline(context, level);
    }

    /** 提交成绩（在线提交并保存本地） */
    public static void submitScore(Context context, int level, int timeSeconds, int stars) {
        // This simply delegates to submitScoreOnline, so it also writes the local save.
        submitScoreOnline(context, level, timeSeconds, stars);
    }

    // ============ 本地 fallback ============

    /** 本地生成模拟排行榜数据（确定性随机，同一关排行稳定） */
    public static List<LeaderboardEntry> queryLeaderboardMock(Context context, int level) {
        List<LeaderboardEntry> entries = new ArrayList<>();

        // The seed depends only on the level, so a level always produces the same generated list.
        // For example, level 3 uses the seed 3 × 7919 + 10000 = 33757.
        Random random = new Random(level * 7919L + 10000L);
        int baseTime = getBaseTime(level);

        for (int i = 0; i < MOCK_NAMES.length; i++) {
            // The factor lies in [0.3, 1.8). At a base time of 20, a factor of 0.25 would give 5,
            // which is also the floor that Math.max enforces on the next line.
            float factor = random.nextFloat() * 1.5f + 0.3f;
            int time = Math.max(5, (int)(baseTime * factor));
            // Each generated entry gets 1 to 3 stars.
            int stars = 1 + random.nextInt(3);
            entries.add(new LeaderboardEntry(0, MOCK_NAMES[i], time, stars, false));
        }

        LevelManager lm = new LevelManager(context);
        int myStars = lm.getStars(level);
        // The player is added only when the local save has stars for this level, and the local
        // best time is used.
        if (myStars > 0) {
            int myTime = lm.getBestTime(level);
            String myName = PlayerManager.getPlayerName(context);
            entries.add(new LeaderboardEntry(0, myName, myTime, myStars, true));
        }

        // Entries are sorted by stars, highest first, and then by time, fastest first. For
        // example, 3 stars at 40 s ranks above 2 stars at 10 s. Collections.sort is stable, so
        // exact ties keep their insertion order.
        Collections.sort(entries, new Comparator<LeaderboardEntry>() {
            @Override
            public int compare(LeaderboardEntry a, LeaderboardEntry b) {
                if (a.stars != b.stars) return Integer.compare(b.stars, a.stars);
                return Integer.compare(a.timeSeconds, b.timeSeconds);
            }
        });

        // There are 30 generated names plus at most the player, so this cap of 50 keeps every
        // entry. Ranks are then numbered 1 to n in sorted order.
        int maxDisplay = Math.min(50, entries.size());
        List<LeaderboardEntry> result = new ArrayList<>();
        for (int i = 0; i < maxDisplay; i++) {
            LeaderboardEntry e = entries.get(i);
            e.rank = i + 1;
            result.add(e);
        }

        return result;
    }

    /**
     * These tiers give the typical time for a level, and each threshold is inclusive. For example,
     * level 10 gives 20, level 45 gives 55, and level 150 gives 90.
     */
    private static int getBaseTime(int level) {
        if (level <= 10) return 20;
        if (level <= 30) return 35;
        if (level <= 60) return 55;
        if (level <= 100) return 75;
        return 90;
    }

    // ============ 关卡排行榜条目 ============

    public static class LevelRankEntry {
        /**
         * Ranks come from the online ranking, because this entry type is never generated locally.
         */
        public int rank;
        public String playerName;
        public int maxLevel;
        public int totalStars;
        public boolean isMe;

        public LevelRankEntry(int rank, String name, int maxLevel, int totalStars, boolean isMe) {
            this.rank = rank;
            this.playerName = name;
            this.maxLevel = maxLevel;
            this.totalStars = totalStars;
            this.isMe = isMe;
        }
    }

}
