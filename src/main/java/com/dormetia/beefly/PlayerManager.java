/*
 * Gives each install a player ID and a display name, both created on first read and kept in a
 * private preferences file. The default name is derived from the ID, so getPlayerName may create
 * the ID as a side effect.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 玩家本地身份管理：生成并持久化玩家ID与默认昵称
 */
public class PlayerManager {

    private static final String PREFS = "beefly_player";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_PLAYER_NAME = "player_name";

    public static String getPlayerId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        if (id == null) {
            // 随机生成16位ID并保存
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(KEY_PLAYER_ID, id).apply();
        }
        return id;
    }

    public static String getPlayerName(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_NAME, null);
        if (name == null) {
            name = generateDefaultName(getPlayerId(context));
            prefs.edit().putString(KEY_PLAYER_NAME, name).apply();
        }
        return name;
    }

    public static void setPlayerName(Context context, String name) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PLAYER_NAME, name).apply();
    }

    private static String generateDefaultName(String playerId) {
        // Takes the first four ID characters in upper case, so an ID starting with 3f9a gives a
        // name ending in 3F9A.
        return "玩家" + playerId.substring(0, 4).toUpperCase();
    }
}
