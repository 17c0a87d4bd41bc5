/*
 * Shows two online rankings in one list: best times for a single level, and furthest level reached
 * across players. switchTab swaps the header, the adapter and the level picker, then starts a
 * load. Each load queries LeaderboardManager on a worker thread and posts the result back with
 * runOnUiThread. The callback drops a result when currentTab or currentLevel changed after the
 * request began. The bottom line (tvMyScore) mixes the player's local save from LevelManager with
 * the row flagged isMe in the returned list. Renaming saves the name, registers it again on a
 * worker thread, and only then reloads the visible tab.
 */
package com.dormetia.beefly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardActivity extends Activity {

    private static final int TAB_TIME = 0;
    private static final int TAB_LEVEL = 1;

    private TextView tabTime;
    private TextView tabLevel;
    private View spinnerRow;
    private View headerTime;
    private View headerLevel;
    private ListView lvRank;
    private TextView tvMyScore;
    private TextView tvCurrentLevel;
    /**
     * This is the level whose time ranking is shown. The prev and next buttons keep it between 1
     * and maxLevel.
     */
    private int currentLevel;
    /**
     * This is the player's current level from the local save, so the picker never goes past the
     * level the player has reached.
     */
    private int maxLevel;
    /**
     * Background callbacks read this field to decide whether their result is still wanted.
     */
    private int currentTab = TAB_TIME;

    private LevelManager levelManager;
    private TimeRankAdapter timeAdapter;
    private LevelRankAdapter levelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_leaderboard);

        levelManager = new LevelManager(this);
        maxLevel = levelManager.getCurrentLevel();
        // When the caller passes no "level" extra, the screen opens on maxLevel.
        currentLevel = getIntent().getIntExtra("level", maxLevel);

        // 绑定视图
        tabTime = findViewById(R.id.tab_time);
        tabLevel = findViewById(R.id.tab_level);
        spinnerRow = findViewById(R.id.spinner_row);
        headerTime = findViewById(R.id.header_time);
        headerLevel = findViewById(R.id.header_level);
        lvRank = findViewById(R.id.lv_rank);
        tvMyScore = findViewById(R.id.tv_my_score);
        tvCurrentLevel = findViewById(R.id.tv_current_level);

        // Both adapters are built once and kept. switchTab only decides which one the ListView
        // shows.
        timeAdapter = new TimeRankAdapter(this);
        levelAdapter = new LevelRankAdapter(this);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 修改昵称
        findViewById(R.id.btn_edit_name).setOnClickListener(v -> showEditNameDialog());

        // Tab 切换
        tabTime.setOnClickListener(v -> switchTab(TAB_TIME));
        tabLevel.setOnClickListener(v -> switchTab(TAB_LEVEL));

        // 关卡选择按钮
        setupLevelButtons();

        // 默认显示时间排行榜
        switchTab(TAB_TIME);
    }

    // ============ 关卡选择 ============

    private void setupLevelButtons() {
        updateLevelDisplay();

        findViewById(R.id.btn_prev_level).setOnClickListener(v -> {
            // Only the time tab reloads on a level change, because the level ranking does not
            // depend on the selected level.
            if (currentLevel > 1) {
                currentLevel--;
                updateLevelDisplay();
                if (currentTab == TAB_TIME) loadTimeRankData();
            }
        });

        findViewById(R.id.btn_next_level).setOnClickListener(v -> {
            if (currentLevel < maxLevel) {
                currentLevel++;
                updateLevelDisplay();
                if (currentTab == TAB_TIME) loadTimeRankData();
            }
        });
    }

    private void updateLevelDisplay() {
        tvCurrentLevel.setText("第 " + currentLevel + " 关");
    }

    // ============ Tab 切换 ============

    private void switchTab(int tab) {
        currentTab = tab;

        if (tab == TAB_TIME) {
            tabTime.setTextColor(0xFF8B6914);
            tabLevel.setTextColor(0xFF999999);
            spinnerRow.setVisibility(View.VISIBLE);
            headerTime.setVisibility(View.VISIBLE);
            headerLevel.setVisibility(View.GONE);
            // The adapter keeps the list from its previous load until the new result arrives, so
            // old rows stay visible while "加载中..." is shown.
            lvRank.setAdapter(timeAdapter);
            loadTimeRankData();
        } else {
            tabLevel.setTextColor(0xFF8B6914);
            tabTime.setTextColor(0xFF999999);
            // The level picker is hidden on this tab because the level ranking is the same for
            // every level.
            spinnerRow.setVisibility(View.GONE);
            headerTime.setVisibility(View.GONE);
            headerLevel.setVisibility(View.VISIBLE);
            lvRank.setAdapter(levelAdapter);
            loadLevelRankData();
        }
    }

    // ============ 数据加载 ============

    private void loadTimeRankData() {
        tvMyScore.setText("加载中...");
        // The requested level is captured so the callback can compare it with currentLevel. For
        // example, the user is on level 5 and presses next before the result arrives. The level-5
        // result then finds currentLevel at 6 and is discarded, and the level-6 load fills the
        // list.
        final int level = currentLevel;

        new Thread(() -> {
            List<LeaderboardManager.LeaderboardEntry> entries =
                    LeaderboardManager.queryLeaderboardOnline(this, level);

            runOnUiThread(() -> {
                // 已换关或换页时丢弃过期结果
                if (level != currentLevel || currentTab != TAB_TIME) return;
                timeAdapter.setData(entries);
                timeAdapter.notifyDataSetChanged();
                updateTimeScore(entries);
            });
        }).start();
    }

    private void loadLevelRankData() {
        tvMyScore.setText("加载中...");

        new Thread(() -> {
            List<LeaderboardManager.LevelRankEntry> entries =
                    LeaderboardManager.queryLevelRankingOnline(this);

            runOnUiThread(() -> {
                // Only the tab is checked, because this query takes no level.
                if (currentTab != TAB_LEVEL) return;
                levelAdapter.setData(entries);
                levelAdapter.notifyDataSetChanged();
                updateLevelScore(entries);
            });
        }).start();
    }

    // ============ 底部成绩 ============

    private void updateTimeScore(List<LeaderboardManager.LeaderboardEntry> list) {
        // Whether the player has a result comes from local stars, not from the list. Any value at
        // or below zero means the level is not cleared.
        int stars = levelManager.getStars(currentLevel);
        if (stars <= 0) {
            tvMyScore.setText("暂无成绩 — 通关第 " + currentLevel + " 关后自动上榜");
            return;
        }

        // The rank stays -1 when no returned entry is flagged isMe, for example when the player is
        // outside the returned top entries. It is then shown as "未上榜".
        int myRank = -1;
        for (LeaderboardManager.LeaderboardEntry e : list) {
            if (e.isMe) { myRank = e.rank; break; }
        }
        // The time shown is the local best time, not the time held in the list entry.
        int time = levelManager.getBestTime(currentLevel);

        String rankStr = myRank > 0 ? "第 " + myRank + " 名" : "未上榜";
        tvMyScore.setText("我的成绩    " + rankStr + "    用时: "
                + LevelManager.formatTime(time) + "    " + formatStars(stars));
    }

    private void updateLevelScore(List<LeaderboardManager.LevelRankEntry> list) {
        // The current level is the next one to play, so one below it is the highest cleared. For
        // example, a current level of 12 reports 11, and a current level of 1 reports 0 and shows
        // the no-result text.
        int highestCleared = levelManager.getCurrentLevel() - 1;
        if (highestCleared <= 0) {
            tvMyScore.setText("暂无成绩 — 通关关卡后自动上榜");
            return;
        }

        int myRank = -1;
        // The star count stays 0 when the player has no row in the returned list.
        int myStars = 0;
        for (LeaderboardManager.LevelRankEntry e : list) {
            if (e.isMe) { myRank = e.rank; myStars = e.totalStars; break; }
        }

        String rankStr = myRank > 0 ? "第 " + myRank + " 名" : "未上榜";
        tvMyScore.setText("我的成绩    " + rankStr + "    最高: 第 " + highestCleared + " 关"
                + "    ⭐" + myStars);
    }

    // ============ 修改昵称 ============

    private void showEditNameDialog() {
        String currentName = PlayerManager.getPlayerName(this);

        EditText input = new EditText(this);
        input.setText(currentName);
        // Placing the cursor after the last character lets the user keep typing at the end of the
        // current name.
        input.setSelection(currentName.length());
        input.setSingleLine(true);
        input.setHint("输入昵称（2-8个字）");

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels. For example, a density of 2.0 gives 32 px of side padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, 0, pad, 0);
        container.addView(input);

        new AlertDialog.Builder(this)
                .setTitle("修改昵称")
                .setView(container)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The name is trimmed before its length is checked. For example, " a " becomes
                    // "a", which has a length of 1 and is rejected. The length counts UTF-16
                    // chars.
                    String name = input.getText().toString().trim();
                    int len = name.length();
                    if (len < 2 || len > 8) {
                        new AlertDialog.Builder(this)
                                .setMessage("昵称需要 2-8 个字")
                                .setPositiveButton("知道了", null)
                                .show();
                        // The AlertDialog button has already closed the edit dialog, so after this
                        // message the user must open it again to retry.
                        return;
                    }
                    // The name is saved locally before the network call, so it is kept even if
                    // registration fails.
                    PlayerManager.setPlayerName(this, name);
                    // Re-registering sends the new name to the server. The refresh waits for it,
                    // so the list shows the new name.
                    new Thread(() -> {
                        LeaderboardManager.registerPlayerOnline(this);
                        // 刷新排行榜
                        runOnUiThread(() -> {
                            // Whichever tab is active when registration finishes is the one that
                            // gets reloaded.
                            if (currentTab == TAB_TIME) loadTimeRankData();
                            else loadLevelRankData();
                        });
                    }).start();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The result always has exactly three symbols. For example, 2 gives ★★☆, any count of 3 or
     * more gives three filled stars, and 0 or less gives three empty ones.
     */
    private static String formatStars(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append(i < count ? "★" : "☆");
        }
        return sb.toString();
    }

    // ============ 关卡排行榜 Adapter ============

    private static class LevelRankAdapter extends BaseAdapter {
        /**
         * The list starts empty, so getCount is 0 before the first load finishes.
         */
        private List<LeaderboardManager.LevelRankEntry> entries = new ArrayList<>();
        private final Context context;

        LevelRankAdapter(Context context) {
            this.context = context;
        }

        /**
         * Only the list reference is stored. The caller must call notifyDataSetChanged afterwards,
         * as the load callbacks do.
         */
        void setData(List<LeaderboardManager.LevelRankEntry> list) {
            this.entries = list;
        }

        @Override
        public int getCount() { return entries.size(); }

        @Override
        public LeaderboardManager.LevelRankEntry getItem(int pos) { return entries.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // The child views are cached in a ViewHolder stored as the row's tag, so recycled rows
            // skip findViewById.
            ViewHolder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_leaderboard, parent, false);
                h = new ViewHolder();
                h.tvRank = convertView.findViewById(R.id.tv_rank);
                h.tvName = convertView.findViewById(R.id.tv_name);
                h.tvTime = convertView.findViewById(R.id.tv_time);
                h.tvStars = convertView.findViewById(R.id.tv_stars);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            LeaderboardManager.LevelRankEntry e = entries.get(pos);

            // 排名
            if (e.rank <= 3) {
                String[] medals = {"\uD83E\uDD47", "\uD83E\uDD48", "\uD83E\uDD49"};
                // Ranks 1 to 3 map to medals[0] to medals[2] and get larger text.
                h.tvRank.setText(medals[e.rank - 1]);
                h.tvRank.setTextSize(16);
            } else {
                h.tvRank.setText(String.valueOf(e.rank));
                h.tvRank.setTextSize(14);
            }

            // 昵称
            if (e.isMe) {
                // Both branches set the color and background because a recycled row still carries
                // the last row's styling. Without the else branch, the player's highlight would
                // leak onto other rows.
                h.tvName.setText(e.playerName + " (我)");
                h.tvName.setTextColor(0xFFB8860B);
                convertView.setBackgroundColor(0x1AFFD700);
            } else {
                h.tvName.setText(e.playerName);
                h.tvName.setTextColor(0xFF333333);
                convertView.setBackgroundColor(0x00000000);
            }
            h.tvName.setTextSize(14);

            // 关卡 + 星星
            h.tvTime.setText("第 " + e.maxLevel + " 关");
            h.tvStars.setText("⭐" + e.totalStars);

            return convertView;
        }

        static class ViewHolder {
            TextView tvRank;
            TextView tvName;
            TextView tvTime;
            TextView tvStars;
        }
    }

    // ============ 时间排行榜 Adapter ============

    private static class TimeRankAdapter extends BaseAdapter {
        /**
         * The list starts empty so the adapter is valid before the first load.
         */
        private List<LeaderboardManager.LeaderboardEntry> entries = new ArrayList<>();
        private final Context context;

        TimeRankAdapter(Context context) {
            this.context = context;
        }

        /**
         * Only the reference is stored, and the list is shown after the caller calls
         * notifyDataSetChanged.
         */
        void setData(List<LeaderboardManager.LeaderboardEntry> list) {
            this.entries = list;
        }

        @Override
        public int getCount() { return entries.size(); }

        @Override
        public LeaderboardManager.LeaderboardEntry getItem(int pos) { return entries.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Child views are cached in a ViewHolder to avoid repeated findViewById calls.
            ViewHolder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_leaderboard, parent, false);
                h = new ViewHolder();
                h.tvRank = convertView.findViewById(R.id.tv_rank);
                h.tvName = convertView.findViewById(R.id.tv_name);
                h.tvTime = convertView.findViewById(R.id.tv_time);
                h.tvStars = convertView.findViewById(R.id.tv_stars);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            LeaderboardManager.LeaderboardEntry e = entries.get(pos);

            // 排名
            if (e.rank <= 3) {
                String[] medals = {"\uD83E\uDD47", "\uD83E\uDD48", "\uD83E\uDD49"};
                // The entry's rank picks medals[rank - 1], so ranks 1 to 3 get a medal glyph and
                // larger text.
                h.tvRank.setText(medals[e.rank - 1]);
                h.tvRank.setTextSize(16);
            } else {
                h.tvRank.setText(String.valueOf(e.rank));
                h.tvRank.setTextSize(14);
            }

            // 昵称
            if (e.isMe) {
                // Every branch resets the color and background because recycled rows keep the
                // previous row's look.
                h.tvName.setText(e.playerName + " (我)");
                h.tvName.setTextColor(0xFFB8860B);
                convertView.setBackgroundColor(0x1AFFD700);
            } else {
                h.tvName.setText(e.playerName);
                h.tvName.setTextColor(0xFF333333);
                convertView.setBackgroundColor(0x00000000);
            }
            h.tvName.setTextSize(14);

            // 时间 + 星星
            h.tvTime.setText(LevelManager.formatTime(e.timeSeconds));
            // formatStars always yields three symbols whatever the star count.
            h.tvStars.setText(formatStars(e.stars));

            return convertView;
        }

        static class ViewHolder {
            TextView tvRank;
            TextView tvName;
            TextView tvTime;
            TextView tvStars;
        }
    }
}
