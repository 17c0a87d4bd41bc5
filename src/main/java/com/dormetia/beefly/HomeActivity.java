/*
 * Runs the home screen: it shows the saved honey total and current level, and sends the player to
 * the game, the skin picker, level select or the settings dialog. Player registration starts once
 * on a worker thread, and its outcome never reaches this screen. The labels are refilled in
 * onResume, so progress saved while the game was open shows up on return. The activity owns its
 * SoundManager: music pauses and resumes with the activity, and the manager is released in
 * onDestroy.
 */
package com.dormetia.beefly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class HomeActivity extends Activity {

    private LevelManager levelManager;
    private SoundManager soundManager;
    private TextView tvHoney;
    private TextView tvLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        levelManager = new LevelManager(this);
        soundManager = new SoundManager(this);

        tvHoney = findViewById(R.id.tv_honey);
        tvLevel = findViewById(R.id.tv_level);

        // 蜜蜂飞呀飞 彩色标题
        setupColorfulTitle();

        // 后台注册玩家
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The manager's own note asks for a background thread here. The result is only
                // logged, so a failed registration does not block the home screen.
                LeaderboardManager.registerPlayerOnline(HomeActivity.this);
            }
        }).start();

        // 设置按钮
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        // 开始游戏按钮 → 进入当前关卡
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level is read at click time rather than cached, so a level unlocked during
                // the last game is the one that starts.
                int level = levelManager.getCurrentLevel();
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                // MainActivity reads the key that LevelSelectActivity defines, so both screens
                // start a game the same way.
                intent.putExtra(LevelSelectActivity.EXTRA_LEVEL, level);
                startActivity(intent);
            }
        });

        // 蜜蜂选择按钮
        findViewById(R.id.btn_skin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, BeeSkinActivity.class));
            }
        });

        // 选择关卡
        findViewById(R.id.btn_level_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, LevelSelectActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values are refreshed on every resume, not only in onCreate, because the game
        // screen changes them.
        int honey = levelManager.getTotalHoney();
        tvHoney.setText(String.valueOf(honey));

        int level = levelManager.getCurrentLevel();
        tvLevel.setText("第 " + level + " 关");

        soundManager.resumeBgm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        soundManager.pauseBgm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundManager.release();
    }

    private void setupColorfulTitle() {
        TextView tvTitle = findViewById(R.id.tv_title);
        String title = "蜜蜂飞呀飞";
        SpannableString spannable = new SpannableString(title);

        // 每个字不同颜色: 蜜(橙红) 蜂(橙) 飞(绿) 呀(蓝) 飞(绿)
        int[] colors = {0xFFFF6B35, 0xFFFF9800, 0xFF4CAF50, 0xFF2196F3, 0xFF4CAF50};
        // Both bounds are checked, so a title longer than the color array keeps its default color
        // instead of indexing past the array.
        for (int i = 0; i < title.length() && i < colors.length; i++) {
            spannable.setSpan(new ForegroundColorSpan(colors[i]), i, i + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvTitle.setText(spannable);
        tvTitle.setShadowLayer(4, 0, 0, 0xFFFFFFFF);
        tvTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void showSettingsDialog() {
        // The dialog gets the activity's own SoundManager, so its changes apply to the music this
        // screen pauses and resumes.
        SettingsDialog dialog = new SettingsDialog(this, soundManager, false, null);
        dialog.show();
    }

}
