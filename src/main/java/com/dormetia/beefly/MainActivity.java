/*
 * Runs one level at a time. It picks the level from the launching intent or from saved progress,
 * configures the GameView with that level's parameters, and reacts to its victory, game-over,
 * revive, button and bee-click callbacks. Two main-thread handlers drive timing: a repeating
 * one-second tick updates elapsed time and toggles the button bar while an overlay shows, and a
 * one-shot hint fires after a level-specific idle delay and is rescheduled on each player action.
 * Results, progress and honey go through LevelManager, and scores are also sent to
 * LeaderboardManager on a background thread.
 */
package com.dormetia.beefly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {

    private GameView gameView;
    private TextView tvLevelName;
    private LevelManager levelManager;
    private int currentLevel;
    private LevelManager.LevelParams currentParams;
    
    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * runnables run there and may touch views.
     */
    private final Handler timerHandler = new Handler();
    private final Handler hintHandler = new Handler();
    /**
     * This default holds only until onCreate copies the level's hintTimeMs, and it is updated
     * again whenever the level changes.
     */
    private long hintDelayMs = 20000L;
    /**
     * Holds the last overlay state the tick saw, so updateButtonStates runs only when that state
     * changes rather than every second.
     */
    private boolean barsDisabled = false;
    /**
     * Set on every path that finishes toward HomeActivity; onPause reads it to decide whether to
     * pause the GameView.
     */
    private boolean returningToMenu = false;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameView != null && gameView.getGame() != null) {
                gameView.getGame().updateElapsedTime();
            }
            if (gameView != null) {
                boolean overlayActive = gameView.isVictoryScreenActive() || gameView.isGameOverScreenActive();
                if (overlayActive != barsDisabled) {
                    barsDisabled = overlayActive;
                    updateButtonStates();
                }
            }
            // Reschedules itself, so the tick continues until onPause or onDestroy removes it.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Does not repost itself; only resetHintTimer schedules it, so one hint fires per idle period.
     */
    private final Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameView != null && gameView.getGame() != null) {
                gameView.getGame().updateHint();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        levelManager = new LevelManager(this);

        // 从 Intent 获取关卡号
        int levelFromIntent = getIntent().getIntExtra(LevelSelectActivity.EXTRA_LEVEL, -1);
        // A missing extra reads as -1, and any value of zero or less selects saved progress
        // instead.
        if (levelFromIntent > 0) {
            currentLevel = levelFromIntent;
        } else {
            currentLevel = levelManager.getCurrentLevel();
        }
        currentParams = levelManager.getLevelParams(currentLevel);

        gameView = findViewById(R.id.game_view);
        tvLevelName = findViewById(R.id.tv_level_name);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returningToMenu = true;
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        findViewById(R.id.btn_bee_skin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BeeSkinActivity.class));
            }
        });

        updateLevelUI();
        updateLeaderboardUI();

        gameView.setCurrentLevel(currentLevel);
        // 只有未通关的关卡才给蜂蜜
        gameView.setHoneyEnabled(levelManager.getStars(currentLevel) == 0);
        gameView.initForLevel(currentParams);
        // Replaces the field default, so resetHintTimer, first called from onResume, uses this
        // level's delay.
        hintDelayMs = currentParams.hintTimeMs;

        // 读取并设置全局蜂蜜数量
        int honey = levelManager.getTotalHoney();
        gameView.setGlobalHoney(honey);

        gameView.setOnVictoryListener(new GameView.OnVictoryListener() {
            @Override
            public void onVictory(int stars, int timeSeconds) {
                onLevelComplete(stars, timeSeconds);
            }
        });

        gameView.setOnGameOverListener(new GameView.OnGameOverListener() {
            @Override
            public void onGameOver() {
                onBloodDepleted();
            }
        });

        gameView.setOnGameOverReviveListener(new GameView.OnGameOverReviveListener() {
            @Override
            public void onReviveClicked() {
                onRevive();
            }
        });

        gameView.setOnHoneyCollectedListener(new GameView.OnHoneyCollectedListener() {
            @Override
            public void onHoneyCollected(int total) {
            }
        });

        gameView.setOnUIActionListener(new GameView.OnUIActionListener() {
            @Override
            public void onRestartClicked() {
                gameView.restartLevel(currentParams);
                resetHintTimer();
                updateTimerUI();
            }

            @Override
            public void onShuffleClicked() {
                // Shuffle and hint each cost one honey; without honey the action is skipped and a
                // toast is shown.
                if (!tryConsumeHoney()) return;
                gameView.reshuffleGame();
                resetHintTimer();
            }

            @Override
            public void onHintClicked() {
                if (!tryConsumeHoney()) return;
                if (gameView.getGame() != null) {
                    gameView.getGame().updateHint();
                    resetHintTimer();
                }
            }
        });

        gameView.setOnBeeClickedListener(new GameView.OnBeeClickedListener() {
            @Override
            public void onBeeClicked() {
                // Each bee click pushes the automatic hint back by a full delay.
                resetHintTimer();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gameView != null) {
            gameView.resume();
            gameView.reloadBeeSkin();
            // 恢复背景音乐
            SoundManager sm = gameView.getSoundManager();
            if (sm != null) {
                sm.resumeBgm();
            }
        }
        resetHintTimer();
        // onPause removed both runnables, so reposting here leaves one of each pending.
        timerHandler.post(timerRunnable);
        BeeSkin skin = BeeSkinManager.getSelectedSkin(this);
        ImageView btnSkin = findViewById(R.id.btn_bee_skin);
        // Refreshes the skin button because the skin may have been changed in BeeSkinActivity
        // while this screen was paused.
        btnSkin.setImageResource(skin.getIdleResId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gameView != null) {
            // 暂停背景音乐
            SoundManager sm = gameView.getSoundManager();
            if (sm != null) {
                sm.pauseBgm();
            }
            // 返回主页时只停BGM，不暂停游戏
            if (!returningToMenu) {
                gameView.pause();
            }
        }
        // Stops the tick and the pending hint while the activity is not in the foreground;
        // onResume posts them again.
        hintHandler.removeCallbacks(hintRunnable);
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gameView != null) {
            gameView.destroy();
        }
        // Passing null clears every callback and message on each handler, not just the two
        // runnables.
        hintHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
    }

    private void onLevelComplete(int stars, int timeSeconds) {
        // 保存结果
        levelManager.saveLevelResult(currentLevel, stars, 0, timeSeconds);
        levelManager.saveStars(currentLevel, stars);

        // 上传排行榜（后台线程）
        final int lvl = currentLevel;
        // The upload runs on its own thread, using a final copy of the level.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LeaderboardManager.submitScoreOnline(MainActivity.this, lvl, timeSeconds, stars);
            }
        }).start();

        // The GameView's victory action picks the route: 2 advances, 3 returns home, and any other
        // value replays this level.
        int action = gameView.getVictoryAction();
        if (action == 2) {
            advanceToNextLevel();
        } else if (action == 3) {
            returningToMenu = true;
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            replayCurrentLevel();
        }
    }

    private void advanceToNextLevel() {
        int savedLevel = levelManager.getCurrentLevel();
        // Progress moves only when the finished level is the saved one or beyond. With 5 saved,
        // finishing level 5 stores 6, while finishing level 3 leaves 5 stored and just loads level
        // 4.
        if (currentLevel >= savedLevel) {
            levelManager.advanceLevel();
        }

        // There is no upper limit here; past level 100, getLevelParams supplies its last tier.
        currentLevel++;
        currentParams = levelManager.getLevelParams(currentLevel);
        hintDelayMs = currentParams.hintTimeMs;

        updateLevelUI();
        updateLeaderboardUI();
        gameView.setCurrentLevel(currentLevel);
        // 只有从未通关过的关卡才给蜂蜜
        gameView.setHoneyEnabled(levelManager.getStars(currentLevel) == 0);
        gameView.initForLevel(currentParams);
        resetHintTimer();
        updateTimerUI();
        // Clears the overlay flag directly so the buttons come back at once instead of on a later
        // tick.
        barsDisabled = false;
        updateButtonStates();
    }

    private void replayCurrentLevel() {
        // When reached from onLevelComplete the result is already saved, so a first win with a
        // positive star count turns honey off for the replay.
        currentParams = levelManager.getLevelParams(currentLevel);
        gameView.setCurrentLevel(currentLevel);
        // 只有未通关的关卡才给蜂蜜
        gameView.setHoneyEnabled(levelManager.getStars(currentLevel) == 0);
        gameView.restartLevel(currentParams);
        resetHintTimer();
        updateTimerUI();
        updateLeaderboardUI();
        barsDisabled = false;
        updateButtonStates();
    }

    private void updateLevelUI() {
        // The same text goes both to the TextView and to the GameView's own level label.
        String levelName = "\u7b2c " + currentLevel + " \u5173";
        tvLevelName.setText(levelName);
        gameView.setUILevelName(levelName);
    }

    private void updateLeaderboardUI() {
        List<LeaderboardManager.LeaderboardEntry> board = LeaderboardManager.queryLeaderboard(this, currentLevel);
        // Copies at most the top three entries into parallel arrays; an empty board gives
        // zero-length arrays.
        String[] names = new String[Math.min(3, board.size())];
        int[] times = new int[names.length];
        int[] starsArr = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            LeaderboardManager.LeaderboardEntry e = board.get(i);
            names[i] = e.playerName;
            times[i] = e.timeSeconds;
            starsArr[i] = e.stars;
        }
        // These defaults remain when the player is not on the board: rank and time -1, and stars
        // 0.
        int myRank = -1;
        int myTime = -1;
        int myStars = 0;
        // Scans the whole list, not just the top three, and stops at the first entry marked as the
        // player.
        for (LeaderboardManager.LeaderboardEntry e : board) {
            if (e.isMe) {
                myRank = e.rank;
                myTime = e.timeSeconds;
                myStars = e.stars;
                break;
            }
        }
        gameView.setLeaderboardData(names, times, starsArr, myRank, myTime, myStars);
    }

    private void updateButtonStates() {
        boolean enabled = !barsDisabled;
        // All three bar buttons share one enabled flag.
        gameView.setUIButtonStates(enabled, enabled, enabled);
    }

    /**
     * 尝试消耗一个蜂蜜作为使用道具的代价。
     * @return true 表示可以使用道具（蜂蜜已扣除），false 表示蜂蜜不足
     */
    private boolean tryConsumeHoney() {
        int honey = levelManager.getTotalHoney();
        if (honey <= 0) {
            Toast.makeText(this, "蜂蜜不足，无法使用", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The reduced total is saved before the GameView is told, so both hold the same count.
        int newHoney = honey - 1;
        levelManager.saveTotalHoney(newHoney);
        gameView.setGlobalHoney(newHoney);
        return true;
    }

    private void onBloodDepleted() {
        // Game over sends the player home, and the flag keeps onPause from pausing the game on the
        // way out.
        returningToMenu = true;
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void onRevive() {
        // A time-out revives in place. Any other game over clears the overlay and restarts the
        // level, which also re-enables the buttons.
        if (gameView.isGameOverDueToTime()) {
            gameView.reviveFromTimeOut();
        } else {
            gameView.setGameOverScreenInactive();
            replayCurrentLevel();
        }
    }

    private void showSettingsDialog() {
        SoundManager sm = gameView != null ? gameView.getSoundManager() : null;
        // Without a SoundManager the settings dialog is not shown at all.
        if (sm == null) return;
        new SettingsDialog(this, sm, true, new SettingsDialog.OnActionListener() {
            @Override
            public void onGoHome() {
                returningToMenu = true;
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onRestart() {
                // Takes the same steps as the restart button in the UI listener.
                gameView.restartLevel(currentParams);
                resetHintTimer();
                updateTimerUI();
            }
        }).show();
    }

    private void resetHintTimer() {
        // Removing first keeps a single pending hint; without it, each call would queue another
        // one.
        hintHandler.removeCallbacks(hintRunnable);
        hintHandler.postDelayed(hintRunnable, hintDelayMs);
    }

    private void updateTimerUI() {
    }
}
