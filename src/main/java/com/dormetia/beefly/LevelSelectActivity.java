/*
 * Shows the level grid and the honey total, and opens the leaderboard screen. Tapping an unlocked
 * cell opens MainActivity with that level's number. Because the adapter holds a snapshot of
 * progress, onResume rebuilds it and the honey text each time the screen comes back, including
 * right after onCreate.
 */
package com.dormetia.beefly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

public class LevelSelectActivity extends Activity {

    /**
     * The key MainActivity reads the level to start from.
     */
    public static final String EXTRA_LEVEL = "extra_level";

    private LevelManager levelManager;
    private LevelAdapter adapter;
    private GridView gridView;
    private TextView tvHoneyTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_level_select);

        levelManager = new LevelManager(this);
        tvHoneyTotal = findViewById(R.id.tv_honey_total);
        gridView = findViewById(R.id.gv_levels);

        adapter = new LevelAdapter(this, levelManager);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter field is read at click time, so this checks the adapter most
                // recently built in onResume rather than the one from onCreate.
                if (!adapter.isLevelUnlocked(position)) {
                    Toast.makeText(LevelSelectActivity.this, "\u5c1a\u672a\u89e3\u9501", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(LevelSelectActivity.this, MainActivity.class);
                // Sends the 1-based level number; MainActivity falls back to saved progress only
                // when this extra is missing or not positive.
                intent.putExtra(EXTRA_LEVEL, position + 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LevelSelectActivity.this, LeaderboardActivity.class));
            }
        });

        updateHoneyDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新关卡列表和蜂蜜数量
        adapter = new LevelAdapter(this, levelManager);
        gridView.setAdapter(adapter);
        updateHoneyDisplay();
    }

    private void updateHoneyDisplay() {
        int total = levelManager.getTotalHoney();
        // A total of zero or less shows empty text instead of a count.
        if (total > 0) {
            tvHoneyTotal.setText("\uD83C\uDF6F " + total);
        } else {
            tvHoneyTotal.setText("");
        }
    }
}
