/*
 * Builds a fixed list of 12 skins when the class loads: one free classic skin, eight cartoon skins
 * at 10 honey and three realistic ones at 20. The player's choices are stored in the private
 * preference file beefly_skin. Each skin is keyed by its index in the list, both for the selected
 * skin and for each unlocked_<index> flag, so the list order must stay fixed for saved data to
 * keep its meaning.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 蜜蜂皮肤列表，以及在独立的私有配置文件中保存的已选皮肤与已解锁皮肤
 */
public class BeeSkinManager {

    private static final String PREFS = "beefly_skin";
    private static final String KEY_SELECTED = "selected_skin";
    private static final String KEY_PREFIX_UNLOCKED = "unlocked_";

    private static final List<BeeSkin> SKINS = new ArrayList<>();

    static {
        SKINS.add(new BeeSkin("经典蜜蜂", R.drawable.bee_idle, R.drawable.bee_fly, 0));
        int[] katong = {
            R.drawable.bee_skin_katong_1, R.drawable.bee_skin_katong_2, R.drawable.bee_skin_katong_3,
            R.drawable.bee_skin_katong_4, R.drawable.bee_skin_katong_5, R.drawable.bee_skin_katong_6,
            R.drawable.bee_skin_katong_7, R.drawable.bee_skin_katong_8
        };
        for (int i = 0; i < katong.length; i++) {
            SKINS.add(new BeeSkin("卡通蜜蜂 " + (i + 1), katong[i], 0, 10));
        }
        int[] real = {R.drawable.bee_skin_real_1, R.drawable.bee_skin_real_2, R.drawable.bee_skin_real_3};
        for (int i = 0; i < real.length; i++) {
            SKINS.add(new BeeSkin("写实蜜蜂 " + (i + 1), real[i], 0, 20));
        }
    }

    public static List<BeeSkin> getSkins() {
        return SKINS;
    }

    /** 未保存选择时为默认蜜蜂 */
    public static BeeSkin getSelectedSkin(Context context) {
        // The default 0 is the classic skin; a saved index outside the list throws
        // IndexOutOfBoundsException.
        return SKINS.get(prefs(context).getInt(KEY_SELECTED, 0));
    }

    public static void selectSkin(Context context, BeeSkin skin) {
        // BeeSkin does not override equals, so skin must be an element of getSkins(); any other
        // object stores -1.
        prefs(context).edit().putInt(KEY_SELECTED, SKINS.indexOf(skin)).apply();
    }

    /** 免费的默认蜜蜂总是已解锁 */
    public static boolean isUnlocked(Context context, BeeSkin skin) {
        // Price 0 short-circuits the lookup, so no flag is ever read for the classic skin.
        return skin.getPrice() == 0
                || prefs(context).getBoolean(KEY_PREFIX_UNLOCKED + SKINS.indexOf(skin), false);
    }

    public static void unlockSkin(Context context, BeeSkin skin) {
        prefs(context).edit().putBoolean(KEY_PREFIX_UNLOCKED + SKINS.indexOf(skin), true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
