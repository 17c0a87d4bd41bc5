/*
 * Runs a hex-grid bee puzzle inside an Android View. A runnable re-posted every 16 ms advances a
 * BeeHiveGame, ticks a level countdown and detects life changes, victory and game over, then
 * invalidates so onDraw paints the board, bars, leaderboard and any popup on top. The game is
 * built in onSizeChanged once the view has a size, or at once by initForLevel and restartLevel
 * when the view is already sized. Taps go first to the bottom bar, then the leaderboard, any open
 * popup, honey and finally bees. The host gets results through listener interfaces and must call
 * pause, resume and destroy with the lifecycle.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Android View 渲染器
 * 约 60fps 刷新，Canvas 绘制
 */
public class GameView extends View {

    /**
     * Built first in onSizeChanged. initForLevel and restartLevel replace it only once gameReady
     * is set, so it stays null until the view has a real size, and every tick, draw and touch path
     * checks gameReady before using it.
     */
    private BeeHiveGame game;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view. The tick,
     * onDraw and onTouchEvent therefore all run on that one thread and share these fields without
     * locking.
     */
    private final Handler handler = new Handler();

    // 监听器
    private OnBeeClickedListener onBeeClickedListener;
    /**
     * Set only at the end of onSizeChanged, after a game exists. It gates the tick body, all
     * drawing and all touch handling, so none of them can see a null game.
     */
    private boolean gameReady = false;

    // 随机数生成器（用于屏幕震动效果）
    private final java.util.Random visualRandom = new java.util.Random();

    // 关卡参数（在 onSizeChanged 中使用，尺寸再变时按它重建本关）
    private LevelManager.LevelParams pendingLevelParams = null;
    /**
     * True when the game was built from level params. Only then do the countdown, the victory
     * popup and the failure popup act. A free game shows the simple replay dialog instead.
     */
    private boolean levelMode = false;  // true = 关卡模式
    /**
     * Set when the victory popup opens. onSizeChanged, initForLevel, restartLevel and restartGame
     * clear it, so each new game can be won exactly once.
     */
    private boolean victoryFired = false;  // 防止重复回调
    /**
     * Compared with game.getLives() on every tick, and a difference fires onLivesChanged once per
     * change. Starting at 3 means a game that begins with three lives produces no initial
     * callback, while any other starting count fires one on the first tick.
     */
    private int lastLives = 3;  // 上一帧的血量

    /**
     * 游戏胜利回调接口
     */
    public interface OnVictoryListener {
        /**
         * Called only when the user taps home or next on the victory popup, not when the popup
         * opens. The host reads getVictoryAction to tell which button was pressed.
         */
        void onVictory(int stars, int elapsedTime);
    }

    private OnVictoryListener onVictoryListener;

    // 音效管理器
    private SoundManager soundManager;

    public void setOnVictoryListener(OnVictoryListener listener) {
        this.onVictoryListener = listener;
    }

    /**
     * 血量变化回调接口
     */
    public interface OnLivesChangedListener {
        /**
         * Receives the new count each time the polled lives value differs from the value seen on
         * the previous tick.
         */
        void onLivesChanged(int lives);
    }

    private OnLivesChangedListener onLivesChangedListener;
    /**
     * Guards both the time-out path and the zero-lives path. It is cleared by
     * setGameOverScreenInactive, reviveFromTimeOut and the paths that rebuild the game.
     */
    private boolean gameOverFired = false;  // 防止重复 game over 回调
    /**
     * While true, the tick stops calling updateAnimation and stops the clock, and animates the
     * popup and its particles instead. Taps reach only the bottom bar, the leaderboard and the
     * popup's buttons.
     */
    private boolean victoryScreenActive = false;
    /**
     * Popup frame counter, raised by one per tick from 0. Every fade and delay in
     * drawVictoryScreen is measured in these frames, and the popup buttons accept taps only after
     * frame 50.
     */
    private int victoryAnimFrame = 0;
    private int victoryStars = 0;
    private RectF victoryReplayBtn = null;
    private RectF victoryNextBtn = null;
    private RectF victoryHomeBtn = null;
    private RectF victoryShareBtn = null;
    /**
     * Not cleared by any reset path, so it keeps reporting the last choice made until another
     * victory button is tapped.
     */
    private int victoryAction = 0;  // 0=无, 2=下一关, 3=返回主页
    /**
     * Also decides whether drawVictoryScreen shows the three-star reward line.
     */
    private int victoryHoneyBonus = 0;  // 当次通关获得的三星奖励蜜罐(0或1)
    public void setOnLivesChangedListener(OnLivesChangedListener listener) {
        this.onLivesChangedListener = listener;
    }

    // ── 血量0失败回调 ──
    public interface OnGameOverListener {
        /**
         * Fired after the home button on the failure popup has closed it. gameOverFired stays set,
         * so that popup does not come back for the same game.
         */
        void onGameOver();
    }
    private OnGameOverListener onGameOverListener;

    // ── 蜜罐收集回调 ──
    public interface OnHoneyCollectedListener {
        /**
         * Receives the running total after each honey pickup, and again after the victory total,
         * including any three-star bonus, has been saved.
         */
        void onHoneyCollected(int totalHoney);
    }
    private OnHoneyCollectedListener onHoneyCollectedListener;
    /**
     * Plays the same role for the failure popup that victoryScreenActive plays for victory. Both
     * share the popup branch of the tick.
     */
    private boolean gameOverScreenActive = false;
    private int gameOverAnimFrame = 0;
    private RectF gameOverReplayBtn = null;
    private RectF gameOverHomeBtn = null;
    private RectF gameOverCloseBtn = null;  // 失败界面关闭按钮

    // ── 复活与胜利分享回调 ──
    public interface OnVictoryShareListener {
        void onShareClicked();
    }
    private OnVictoryShareListener onVictoryShareListener;

    public interface OnGameOverReviveListener {
        /**
         * Fired by the lower button of the failure popup. The popup stays open until the host
         * calls reviveFromTimeOut or setGameOverScreenInactive.
         */
        void onReviveClicked();
    }
    private OnGameOverReviveListener onGameOverReviveListener;

    public void setOnGameOverListener(OnGameOverListener l) { this.onGameOverListener = l; }
    public void setOnHoneyCollectedListener(OnHoneyCollectedListener l) { this.onHoneyCollectedListener = l; }
    public void setOnVictoryShareListener(OnVictoryShareListener l) { this.onVictoryShareListener = l; }
    public void setOnGameOverReviveListener(OnGameOverReviveListener l) { this.onGameOverReviveListener = l; }

    // ── 关卡编号(用于保存进度) ──
    private int currentLevel = 0;  // 当前关卡编号

    // ── 倒计时 ──
    private static final int LEVEL_TIME_LIMIT = 270;  // 4:30 = 270 秒

    /**
     * Lowered by the tick and never below zero. initForLevel and restartLevel reset it to
     * LEVEL_TIME_LIMIT, and reviveFromTimeOut raises it by 120.
     */
    private int countdownSeconds = LEVEL_TIME_LIMIT;  // 当前剩余秒数
    /**
     * Zero means the clock has not started yet. The first tick then stamps the current time, so
     * the first second is counted from there.
     */
    private long countdownLastMs = 0;  // 上次更新时间戳
    /**
     * Header text of the failure popup. It is switched between the time-out wording and the
     * no-lives wording by whichever path opens the popup.
     */
    private String gameOverMessage = "没有血量了!";  // 失败消息
    /**
     * Also picks the popup icon (alarm or heart) and the reward text ("+120" or "+1") in
     * drawGameOverScreen.
     */
    private boolean gameOverDueToTime = false;  // 是否因超时失败(非血量用尽)

    /**
     * The level number is used here only to look up the stored best star count when a victory is
     * detected, which decides the first-time three-star honey bonus.
     */
    public void setCurrentLevel(int level) { this.currentLevel = level; }

    // ── 全局蜂蜜数 ──
    private int globalHoney = 0;  // 总蜂蜜数
    /**
     * Passed into each new BeeHiveGame as a constructor argument, and pushed into the live game by
     * setHoneyEnabled.
     */
    private boolean honeyEnabled = true;  // 是否启用蜂蜜机制

    /**
     * One tick of the loop. It re-posts itself at the end even before gameReady is set, so once
     * started it keeps running until pause or destroy removes it. At 16 ms per post that is about
     * 60 ticks a second, fewer if a tick itself takes time.
     */
    private final Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameReady) {
                // With no popup up, the game advances and the clock runs. With either popup up,
                // the game is frozen and only popup frames and particles move.
                if (!victoryScreenActive && !gameOverScreenActive) {
                    game.updateAnimation();
                    // ── 倒计时逻辑 ──
                    long nowMs = System.currentTimeMillis();
                    if (countdownLastMs == 0) {
                        // A zero stamp comes from a fresh start by initForLevel or restartLevel.
                        // Stamping now, instead of measuring from zero, keeps the very first tick
                        // from counting a second at once.
                        countdownLastMs = nowMs;
                    }
                    // Counts at most one second per tick, and the stamp restarts from now rather
                    // than advancing by 1000. A stall of several seconds therefore costs only one
                    // second, and the extra time is dropped. The countdown also runs outside level
                    // mode, though only level mode acts on it. It stops at zero.
                    if (nowMs - countdownLastMs >= 1000 && countdownSeconds > 0) {
                        countdownLastMs = nowMs;
                        countdownSeconds--;
                        // Example: 270 becomes 269, which gives 4 minutes 29 seconds and the text
                        // "⏱ 04:29". The text changes only on a decrement, so the reset paths
                        // write their own starting text.
                        int remainMin = countdownSeconds / 60;
                        int remainSec = countdownSeconds % 60;
                        uiTimerText = String.format("⏱ %02d:%02d", remainMin, remainSec);
                    }
                    // 时间到 → 游戏失败
                    if (levelMode && countdownSeconds <= 0 && !game.gameOver && !game.victory && !gameOverFired && !gameOverScreenActive) {
                        // The extra guards stop a time-out from opening over a game that already
                        // ended by lives or victory. They also stop it from reopening after the
                        // home button closed the popup, since that button leaves gameOverFired
                        // set.
                        gameOverMessage = "没有时间了!";
                        gameOverDueToTime = true;
                        gameOverFired = true;
                        gameOverScreenActive = true;
                        gameOverAnimFrame = 0;
                        // 传递累计蜜罐给game用于显示
                        game.honeyCollected = globalHoney;
                    }
                } else {
                    // 胜利/失败弹窗活跃中
                    if (victoryScreenActive) victoryAnimFrame++;
                    // Each open popup counts its own frames, which drive every fade and button
                    // delay in its draw method.
                    if (gameOverScreenActive) gameOverAnimFrame++;
                    // 胜利界面烟花粒子动画
                    List<Particle> deadParticles = new ArrayList<>();
                    // updateAnimation is not called while a popup is up, so the particles are
                    // moved here by hand. Each tick adds velocity to position, adds 0.1 px of
                    // downward speed and subtracts decay from life; a decay of 0.02 gives a
                    // 50-tick life. Dead particles are gathered first and removed after the loop,
                    // so the list is not changed while it is being iterated.
                    for (Particle p : game.particles) {
                        p.x += p.vx;
                        p.y += p.vy;
                        p.vy += 0.1f;
                        p.life -= p.decay;
                        if (p.life <= 0) deadParticles.add(p);
                    }
                    game.particles.removeAll(deadParticles);
                }

                // 检测血量变化
                int currentLives = game.getLives();
                // Runs on every tick, popup or not, so a life lost just before a popup opens still
                // reaches the listener.
                if (currentLives != lastLives) {
                    lastLives = currentLives;
                    if (onLivesChangedListener != null) {
                        onLivesChangedListener.onLivesChanged(currentLives);
                    }
                }

                // 检测通关胜利（关卡模式）- 创建胜利弹窗
                if (levelMode && game.victory && !victoryFired && !victoryScreenActive && game.animatingBees.isEmpty()) {
                    // The check waits for animatingBees to empty, so the last bee finishes its
                    // flight before the popup covers the board. victoryFired limits detection to
                    // once per game.
                    victoryFired = true;
                    victoryScreenActive = true;
                    victoryAnimFrame = 0;
                    // 计算星级
                    LevelManager lm = new LevelManager(getContext());
                    // 检查是否之前不是三星通关
                    int levelOldStars = lm.getStars(currentLevel);
                    // The old star count is read before anything is saved here, so the bonus
                    // compares against the previous best. The new rating comes from whether a hint
                    // or a shuffle was used and from the remaining lives.
                    victoryStars = lm.calculateStars(game.isHintUsed(), game.isShuffleUsed(), game.getLives());
                    // 三星通关奖励1个蜜罐(仅首次三星, 之前不是三星时才给)
                    victoryHoneyBonus = (victoryStars == 3 && levelOldStars < 3) ? 1 : 0;
                    // Example: a previous best of 2 stars and a new 3-star win give a bonus of 1,
                    // so the saved total is the game's honey count plus 1. Replaying a level
                    // already at 3 stars gives 0. The total starts from the game's own count,
                    // which began at globalHoney when the game was built.
                    globalHoney = game.getHoneyCollected() + victoryHoneyBonus;
                    lm.saveTotalHoney(globalHoney);
                    if (onHoneyCollectedListener != null) {
                        onHoneyCollectedListener.onHoneyCollected(globalHoney);
                    }
                    // 播放通关音效
                    if (soundManager != null) soundManager.playPass();
                }

                // 检测血量0失败（关卡模式）
                if (levelMode && game.gameOver && !game.victory && !gameOverFired && !gameOverScreenActive) {
                    // Mirrors the time-out path but relies on game.gameOver from the game itself.
                    // The !game.victory guard keeps a won game from also being treated as failed.
                    gameOverMessage = "没有血量了!";
                    gameOverDueToTime = false;
                    gameOverFired = true;
                    gameOverScreenActive = true;
                    gameOverAnimFrame = 0;
                    // 传递累计蜜罐给game用于显示
                    game.honeyCollected = globalHoney;
                }

                // Requests onDraw for this tick's changes. Like the rest of the body, it is
                // skipped until gameReady.
                invalidate();
            }
            // Re-posting from inside run is what keeps the loop alive. onSizeChanged, resume,
            // pause and destroy remove pending copies first, so only one chain is running at a
            // time.
            handler.postDelayed(this, 16);
        }
    };

    /**
     * All three constructors go through init, so the paints, dp values, sound manager and bitmaps
     * exist before the first onSizeChanged builds a game.
     */
    public GameView(Context context) {
        super(context);
        init(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Screen density from the display metrics. Multiplying a dp value by it gives pixels; for
     * example, 16 dp at density 2.75 is 44 px.
     */
    private float density;

    // ── 预计算的 dp 值 ──
    private float dp1;
    private float dp2;
    private float dp3;
    private float dp4;
    private float dp6;
    private float dp8;
    private float dp10;
    private float dp12;
    private float dp15;
    private float dp16;
    private float dp18;
    private float dp20;
    private float dp24;
    private float dp30;
    private float dp32;
    private float dp36;
    private float dp40;
    private float dp44;
    private float dp48;
    private float dp60;

    // ── 蜜蜂渲染 ──
    private Bitmap beeIdleBitmap;     // 蜜蜂站立帧
    private Bitmap beeFlyBitmap;      // 蜜蜂飞行帧
    /**
     * Set to 2.2 × hexRadius whenever a game is built. Every bee bitmap is drawn into a square of
     * this side before the per-bee scale is applied, and the small upward bee offsets are
     * fractions of it. Example: hexRadius 25 px gives 55 px.
     */
    private float beeDrawSize;        // 蜜蜂渲染尺寸（动态计算，非固定dp）

    // ── Paint 对象预分配 ──

    // 网格与蜜蜂
    private Paint hexFillEmpty, hexFillBee, hexStroke, beeBitmapPaint;
    private Paint particlePaint;
    private Paint honeyFillPaint, honeyStrokePaint, honeyFlashPaint;

    // 文字与状态
    private Paint highlightPaint, statusPaint, titlePaint;
    private Paint failPaint, failShadowPaint, failSubPaint;
    private Paint passPaint, passShadowPaint, starPaint, starEmptyPaint;
    private Paint victoryBtnPaint, victoryBtnText;
    private Paint victoryStatsPaint;
    private Paint dialogBtnPaint, dialogBtnText;
    /**
     * Rebuilt each time drawVictoryDialog runs, cleared on restart, and tested by onTouchEvent in
     * free mode. Null means the replay button has not been drawn since the last restart.
     */
    private RectF dialogBtnRect;

    // ── 界面中的绘图对象 ──
    private Path clipPath;

    /** 缓存心形Paint */
    private Paint heartsPaint;
    /** 缓存连消文字Paint */
    private Paint comboTextPaint;

    /**
     * Runs once from each constructor. Density is read first because every dp value, stroke width
     * and text size below depends on it. The method ends with setupUIPaints, which also fixes the
     * bar heights that onSizeChanged passes to the game.
     */
    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        // 初始化音效管理器
        soundManager = new SoundManager(context);

        // ── 预计算 dp 值 ──
        dp1 = 1 * density;
        dp2 = 2 * density;
        dp3 = 3 * density;
        dp4 = 4 * density;
        dp6 = 6 * density;
        dp8 = 8 * density;
        dp10 = 10 * density;
        dp12 = 12 * density;
        dp15 = 15 * density;
        dp16 = 16 * density;
        dp18 = 18 * density;
        dp20 = 20 * density;
        dp24 = 24 * density;
        dp30 = 30 * density;
        dp32 = 32 * density;
        dp36 = 36 * density;
        dp40 = 40 * density;
        dp44 = 44 * density;
        dp48 = 48 * density;
        dp60 = 60 * density;

        // 动态换装：优先使用用户选择的蜜蜂皮肤
        BeeSkin skin = BeeSkinManager.getSelectedSkin(context);
        // onSizeChanged calls reloadBeeSkin before building each game, so these first bitmaps are
        // recycled and replaced before a game is drawn. If a decode returns null, the draw methods
        // skip bees of that kind.
        beeIdleBitmap = BitmapFactory.decodeResource(getResources(),
                skin.getIdleResId());
        beeFlyBitmap = BitmapFactory.decodeResource(getResources(),
                skin.getEffectiveFlyResId());

        // 网格
        hexFillEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);
        hexFillEmpty.setColor(0xFFFFFFFF);
        hexFillEmpty.setStyle(Paint.Style.FILL);

        hexFillBee = new Paint(Paint.ANTI_ALIAS_FLAG);
        hexFillBee.setColor(0xFFEAF2DA);
        hexFillBee.setStyle(Paint.Style.FILL);

        hexStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        hexStroke.setColor(0xFF6B8E4E);
        hexStroke.setStyle(Paint.Style.STROKE);
        hexStroke.setStrokeWidth(dp2);

        // 蜜蜂渲染Paint
        beeBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        particlePaint.setStyle(Paint.Style.FILL);

        // 高亮
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(0xFFFF0000);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(dp3);

        // 状态文字
        statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusPaint.setColor(0xFF5D4E00);
        statusPaint.setTextSize(dp16);
        statusPaint.setTextAlign(Paint.Align.CENTER);

        // 标题
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(0xFF8B6914);
        titlePaint.setTextSize(dp30);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);

        // 胜利弹窗按钮
        dialogBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialogBtnPaint.setColor(0xFFE6A800);
        dialogBtnPaint.setStyle(Paint.Style.FILL);

        dialogBtnText = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialogBtnText.setColor(0xFFFFFFFF);
        dialogBtnText.setTextSize(dp16);
        dialogBtnText.setTextAlign(Paint.Align.CENTER);

        // 通关界面
        passPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        passPaint.setColor(0xFFFFD700);
        passPaint.setTextAlign(Paint.Align.CENTER);
        passPaint.setFakeBoldText(true);

        passShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        passShadowPaint.setColor(0x80000000);
        passShadowPaint.setTextAlign(Paint.Align.CENTER);
        passShadowPaint.setFakeBoldText(true);

        starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        starPaint.setColor(0xFFFFD700);
        starPaint.setTextAlign(Paint.Align.CENTER);

        starEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        starEmptyPaint.setColor(0x665D4E00);
        starEmptyPaint.setTextAlign(Paint.Align.CENTER);

        // 通关界面按钮

        victoryBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        victoryBtnPaint.setStyle(Paint.Style.FILL);

        victoryBtnText = new Paint(Paint.ANTI_ALIAS_FLAG);
        victoryBtnText.setColor(0xFFFFFFFF);
        victoryBtnText.setTextAlign(Paint.Align.CENTER);

        victoryStatsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        victoryStatsPaint.setColor(0xCC5D4E00);
        victoryStatsPaint.setTextAlign(Paint.Align.CENTER);

        // 失败界面
        failPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        failPaint.setColor(0xFFFF4444);
        failPaint.setTextAlign(Paint.Align.CENTER);
        failPaint.setFakeBoldText(true);

        failShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        failShadowPaint.setColor(0x80000000);
        failShadowPaint.setTextAlign(Paint.Align.CENTER);
        failShadowPaint.setFakeBoldText(true);

        failSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        failSubPaint.setColor(0xFFFF8888);
        failSubPaint.setTextAlign(Paint.Align.CENTER);

        // 蜜罐渲染
        honeyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shared by drawHoney and drawHoneyFlyAnims, which each set its alpha before use.
        honeyFillPaint.setColor(0xFFFFD700);
        honeyFillPaint.setStyle(Paint.Style.FILL);

        honeyStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        honeyStrokePaint.setColor(0xFFB8860B);
        honeyStrokePaint.setStyle(Paint.Style.STROKE);
        honeyStrokePaint.setStrokeWidth(dp2);

        // Colour and alpha are overwritten for every bee in drawHoneyFlash. Only the stroke style
        // and width set here carry over.
        honeyFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        honeyFlashPaint.setColor(0xFFFF4444);
        honeyFlashPaint.setStyle(Paint.Style.STROKE);
        honeyFlashPaint.setStrokeWidth(dp3);

        // UI Bar 画笔初始化
        setupUIPaints();
    }

    /**
     * Each positive size change builds a brand-new game, so the old board's state is dropped. The
     * level in pendingLevelParams is rebuilt if one is stored; otherwise a free game is built. The
     * popup flags are reset so the new game can win or fail, but the countdown and timer text are
     * not reset here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height leaves the previous game and gameReady as they were.
        if (w > 0 && h > 0) {
            // 构造圆角裁剪路径（只绘制游戏区域）
            float radius = dp16;
            clipPath = new Path();
            clipPath.addRoundRect(
                    new RectF(0, 0, w, h),
                    radius, radius,
                    Path.Direction.CW);

            // 检查是否有待加载的关卡参数（使用 BeeSkinManager 选择的皮肤）
            if (pendingLevelParams != null) {
                // Reloading here picks up any skin chosen since the last build.
                reloadBeeSkin();
                game = new BeeHiveGame(w, h, density, pendingLevelParams, honeyEnabled);
                levelMode = true;
            } else {
                // 无关卡模式，使用 BeeSkinManager 选择的皮肤
                reloadBeeSkin();
                game = new BeeHiveGame(w, h, density, honeyEnabled);
                levelMode = false;
            }
            // 设置 UI 区域高度并重新计算 hex 尺寸
            game.setUIBarHeights(uiTopBarHeight, uiBottomBarHeight);
            // The new game starts from the running honey total instead of zero.
            game.honeyCollected = globalHoney;
            victoryFired = false;  // 重置胜利回调标志
            gameOverFired = false;  // 重置失败回调标志
            victoryHoneyBonus = 0;  // 重置三星奖励蜜罐
            lastLives = 3;  // 重置血量

            // 动态计算蜜蜂渲染尺寸（2.2 * hexRadius）
            beeDrawSize = game.hexRadius * 2.2f;
            // Set only after the game, bar heights and bee size are in place, so the tick and draw
            // paths never see a half-built game.
            gameReady = true;
            // 避免重复投递导致多个动画循环
            handler.removeCallbacks(animRunnable);
            // Removing before posting leaves exactly one pending tick, even after several size
            // changes.
            handler.post(animRunnable);
        }
    }

    /**
     * Later calls paint over earlier ones. The grid and honey lie under the highlight ring and
     * bees, particles and text come next, the bars then cover the board edges, and the popups are
     * drawn last over everything. The shake translate is never undone here, so it shifts every
     * layer, bars and popups included.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!gameReady)
            return;

        // 只在游戏区域（clipPath）内绘制所有内容
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }

        // ── 屏幕震动效果 ──
        float shakeMag = game.getScreenShakeMagnitude();
        if (shakeMag > 0) {
            // Each frame picks a fresh offset between -shakeMag and +shakeMag on each axis. For
            // example, shakeMag 6 and nextFloat 0.25 give (0.5 − 1) × 6 = −3 px.
            float shakeX = (visualRandom.nextFloat() * 2f - 1f) * shakeMag;
            float shakeY = (visualRandom.nextFloat() * 2f - 1f) * shakeMag;
            canvas.translate(shakeX, shakeY);
        }

        drawHexGrid(canvas);
        drawHoney(canvas);

        drawHighlight(canvas);
        drawBees(canvas);
        drawHoneyFlash(canvas);  // 蜜罐闪烁覆盖层
        drawHoneyFlyAnims(canvas);  // 蜜罐飞行动画
        drawAnimatingBees(canvas);
        drawParticles(canvas);
        drawStatusText(canvas);
        drawHearts(canvas);  // 血量显示（顶部左侧）
        drawComboText(canvas);  // 连消文字
        drawTopBar(canvas);
        drawLeaderboardPanel(canvas);
        drawBottomBar(canvas);

        // In free mode the replay dialog appears once the game reports over and the last flying
        // bee has landed. Level mode uses the popups below instead.
        if (game.gameOver && !levelMode && game.animatingBees.isEmpty()) {
            drawVictoryDialog(canvas);
        }
        // ── 胜利/失败弹窗绘制在最后（盖住一切） ──
        if (victoryScreenActive) {
            drawVictoryScreen(canvas);
        }
        if (gameOverScreenActive) {
            drawGameOverScreen(canvas);
        }
    }

    /**
     * Only ACTION_DOWN does anything. Returning true for every other action still claims the
     * gesture, so the view keeps getting its events. The method returns false before gameReady,
     * letting the tap reach views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gameReady)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();

                // UI 按钮拦截（最前面，不被弹窗拦截）
                if (handleUITouch(x, y)) return true;

                // ── 排行榜面板展开/折叠点击 ──
                if (lbPanelRect != null && lbPanelRect.contains(x, y)) {
                    // A tap anywhere on the panel toggles it. The tested rectangle is the last one
                    // drawn, so its size follows the mode that was last shown.
                    lbExpanded = !lbExpanded;
                    return true;
                }

                // 失败弹窗：主页/复活按钮
                if (gameOverScreenActive) {
                    // The buttons answer only after frame 50, so taps on a popup that is still
                    // fading in do nothing. All other taps are swallowed while the popup is up.
                    if (gameOverAnimFrame > 50) {
                        if (gameOverHomeBtn != null && gameOverHomeBtn.contains(x, y)) {
                            gameOverScreenActive = false;
                            if (onGameOverListener != null) {
                                onGameOverListener.onGameOver();
                            }
                            return true;
                        }
                        // A revive tap does not close the popup. It stays up until the host calls
                        // reviveFromTimeOut or setGameOverScreenInactive.
                        if (gameOverReplayBtn != null && gameOverReplayBtn.contains(x, y)) {
                            if (onGameOverReviveListener != null) {
                                onGameOverReviveListener.onReviveClicked();
                            }
                        }
                    }
                    return true;  // 弹窗期间拦截所有点击
                }

                // 胜利弹窗：主页/下一关按钮
                if (victoryScreenActive) {
                    // Both buttons set victoryAction before calling onVictory, so the listener can
                    // read the choice through getVictoryAction. The next button's rectangle is
                    // first assigned by drawVictoryScreen after frame 55.
                    if (victoryAnimFrame > 50) {
                        if (victoryHomeBtn != null && victoryHomeBtn.contains(x, y)) {
                            victoryScreenActive = false;
                            victoryAction = 3;  // 返回主页
                            if (onVictoryListener != null) {
                                onVictoryListener.onVictory(victoryStars, game.getElapsedTime());
                            }
                            return true;
                        }
                        if (victoryNextBtn != null && victoryNextBtn.contains(x, y)) {
                            victoryScreenActive = false;
                            victoryAction = 2;  // 下一关
                            if (onVictoryListener != null) {
                                onVictoryListener.onVictory(victoryStars, game.getElapsedTime());
                            }
                            return true;
                        }
                    }
                    return true;  // 弹窗期间拦截所有点击
                }

                // 入场期间禁用点击
                if (game.entranceActive) {
                    return true;
                }

                // 关卡模式：禁用点击
                if (levelMode && game.gameOver) {
                    return true;
                }

                // 胜利后禁用点击，处理对话框按钮
                if (game.gameOver && !levelMode) {
                    // The game restarts directly. Clearing the rectangle means a second tap before
                    // the next draw cannot restart it again.
                    if (dialogBtnRect != null && dialogBtnRect.contains(x, y)) {
                        game.restart();
                        dialogBtnRect = null;
                    }
                    return true;
                }

                // 先尝试点击蜜罐，再尝试点击蜜蜂
                int honeyResult = game.tryCollectHoney(x, y);
                // Honey is tried before bees, so a tap on a honey cell never flies a bee. A result
                // of 1 means collected and 0 means blocked; any other value falls through to the
                // bee lookup.
                if (honeyResult == 1) {
                    // 安全收集，更新全局蜂蜜数
                    globalHoney = game.getHoneyCollected();
                    // 实时持久化蜂蜜数（确保不丢失）
                    new LevelManager(getContext()).saveTotalHoney(globalHoney);
                    // The total is saved on every pickup through a fresh LevelManager and then
                    // reported. globalHoney takes the game's count, which began at globalHoney
                    // when the game was built.
                    if (onHoneyCollectedListener != null) {
                        onHoneyCollectedListener.onHoneyCollected(globalHoney);
                    }
                    return true;
                } else if (honeyResult == 0) {
                    // 冲突阻塞
                    if (soundManager != null) soundManager.playError();
                    return true;
                }

                // A tap that hits no bee returns null from findBeeAt and is still consumed.
                Bee bee = game.findBeeAt(x, y);
                if (bee != null) {
                    // The hint is cleared before the fly attempt, so the red ring goes away
                    // whether or not the bee can leave.
                    game.clearHint();  // 点击蜜蜂时清除提示闪烁
                    if (game.tryFlyBee(bee)) {
                        if (soundManager != null) soundManager.playFly();
                    } else {
                        if (soundManager != null) soundManager.playError();
                        // 碰撞时手机震动反馈
                        if (soundManager != null) soundManager.vibrate();
                        // Android 12 (API 31, S) and later get the CONTEXT_CLICK haptic; older
                        // versions get LONG_PRESS. Both come on top of the sound manager's own
                        // vibration.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
                        } else {
                            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                        }
                    }
                    // Fires on every tap that lands on a bee, whether its flight succeeded or was
                    // blocked.
                    if (onBeeClickedListener != null) {
                        onBeeClickedListener.onBeeClicked();
                    }
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * 蜜蜂点击回调接口
     */
    public interface OnBeeClickedListener {
        void onBeeClicked();
    }

    public void setOnBeeClickedListener(OnBeeClickedListener listener) {
        this.onBeeClickedListener = listener;
    }

    /** 绘制六边形空位网格，有蜜蜂的位置使用不同底色 */
    private void drawHexGrid(Canvas canvas) {
        // For each board cell, all bees are scanned for a live one on the same row and column, so
        // the cost grows with cells × bees; 60 cells and 40 bees mean up to 2400 checks a frame.
        // Each pos holds row then column: the x centre uses only the column, while y uses both.
        for (int[] pos : game.boardPositions) {
            float cx = game.getCellCenterX(pos[1]);
            float cy = game.getCellCenterY(pos[0], pos[1]);

            Path path = game.getHexPath(cx, cy);

            // 检查位置是否有蜜蜂
            boolean hasBee = false;
            for (Bee bee : game.bees) {
                if (bee.alive && bee.row == pos[0] && bee.col == pos[1]) {
                    hasBee = true;
                    break;
                }
            }

            // 有蜜蜂的位置填充浅色，空位填充白色
            if (hasBee) {
                canvas.drawPath(path, hexFillBee);
            } else {
                canvas.drawPath(path, hexFillEmpty);
            }

            // The outline is drawn after the fill, so neighbouring fills never cover it.
            canvas.drawPath(path, hexStroke);
        }
    }

    /** 绘制场上的蜜罐 - 金色六边形 + 蜂蜜滴 + 发光效果 */
    private void drawHoney(Canvas canvas) {
        // Each honey cell gets a translucent gold hex at alpha 160, then a drop at alpha 240
        // raised by 0.3 of its size. The drop size is a quarter of hexRadius, so a 25 px radius
        // gives about a 6 px drop.
        for (int[] pos : game.getHoneyCells()) {
            float cx = game.getCellCenterX(pos[1]);
            float cy = game.getCellCenterY(pos[0], pos[1]);

            // 金色半透明六边形底色
            Path path = game.getHexPath(cx, cy);
            honeyFillPaint.setAlpha(160);
            canvas.drawPath(path, honeyFillPaint);
            canvas.drawPath(path, honeyStrokePaint);

            // 中心小蜂蜜滴形状（金色圆形 + 白色高光）
            float dropSize = game.hexRadius * 0.25f;
            honeyFillPaint.setAlpha(240);
            canvas.drawCircle(cx, cy - dropSize * 0.3f, dropSize, honeyFillPaint);
            // 白色高光
            Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            highlightPaint.setColor(0xFFFFFFFF);
            highlightPaint.setAlpha(180);
            canvas.drawCircle(cx - dropSize * 0.25f, cy - dropSize * 0.7f, dropSize * 0.3f, highlightPaint);

            // 未阻塞的蜜罐脉冲动画
            if (!game.isHoneyBlocked(pos)) {
                // 轻微的金色脉冲
                long time = System.currentTimeMillis();
                // sin(time × 0.004) repeats about every 1571 ms. With the 0.08 amplitude, the ring
                // swings between 0.782 and 0.918 of hexRadius. Only cells where isHoneyBlocked is
                // false get the ring.
                float pulse = (float) (1 + 0.08 * Math.sin(time * 0.004));
                float ringRadius = game.hexRadius * 0.85f * pulse;
                Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ringPaint.setColor(0x20FFD700);
                ringPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, ringRadius, ringPaint);
            }
        }
    }

    /** 蜜罐闪烁覆盖层 - 蜜蜂红橙闪烁 */
    private void drawHoneyFlash(Canvas canvas) {
        // Colour and alpha depend only on the shared frame counter, so all flashing bees blink in
        // step. (flashFrames / 4) % 2 makes the colour change every four frames: 8–11 give the
        // first colour, 12–15 the second.
        int flashFrames = game.getHoneyFlashFrames();
        if (flashFrames <= 0) return;

        for (Bee bee : game.getHoneyFlashBees()) {
            if (!bee.alive) continue;

            // 红色/橙色闪烁效果
            int flashColor = (flashFrames / 4) % 2 == 0 ? 0xFFFF4444 : 0xFFFFAA00;
            honeyFlashPaint.setColor(flashColor);

            // 闪烁时透明度脉冲
            float pulse = (float) (0.5 + 0.5 * Math.sin(flashFrames * 0.5f));
            // The alpha is 220 × (0.5 + 0.5 × sin(0.5 × frames)). For example, 3 frames give
            // sin(1.5) ≈ 0.997 and an alpha near 220, while 9 frames give sin(4.5) ≈ −0.98 and an
            // alpha near 2.
            honeyFlashPaint.setAlpha((int)(220 * pulse));

            float glowR = game.hexRadius * 0.9f;
            // Uses the same upward offset as idle bees and the hint ring, so the glow centres on
            // the drawn bee and not on its cell point.
            float offsetAboveBee = -beeDrawSize * bee.scale * 0.8f * 0.2f;
            canvas.drawCircle(bee.x, bee.y + offsetAboveBee, glowR, honeyFlashPaint);
        }
    }

    /** 蜜罐飞行动画 */
    private void drawHoneyFlyAnims(Canvas canvas) {
        // Each flying drop draws a fill, a white highlight and a ring 1.2 × its size, all faded by
        // opacity. For example, opacity 0.5 gives a fill alpha of 110 and a ring alpha of 100.
        for (BeeHiveGame.HoneyFlyAnim anim : game.getHoneyFlyAnims()) {
            float size = game.hexRadius * 0.3f * anim.scale;
            honeyFillPaint.setAlpha((int)(220 * anim.opacity));
            canvas.drawCircle(anim.x, anim.y - size * 0.3f, size, honeyFillPaint);
            // 白色高光
            Paint hl = new Paint(Paint.ANTI_ALIAS_FLAG);
            hl.setColor(0xFFFFFFFF);
            hl.setAlpha((int)(160 * anim.opacity));
            canvas.drawCircle(anim.x - size * 0.25f, anim.y - size * 0.7f, size * 0.3f, hl);
            // 金色轮廓
            honeyStrokePaint.setAlpha((int)(200 * anim.opacity));
            canvas.drawCircle(anim.x, anim.y - size * 0.3f, size * 1.2f, honeyStrokePaint);
        }
        // 恢复默认alpha
        honeyFillPaint.setAlpha(255);
        honeyStrokePaint.setAlpha(255);
    }

    /** 绘制场上蜜蜂，处理入场动画和待命朝向 */
    private void drawBees(Canvas canvas) {
        for (Bee bee : game.bees) {
            if (!bee.alive)
                continue;

            float drawX = bee.x;
            float drawY = bee.y;

            // 碰撞震动偏移
            if (game.shakeBee == bee) {
                // The collision shake moves only the x position of the one bee the game marks.
                drawX += game.shakeOffset;
            }

            // 入场阶段：只显示飞行图
            if (game.entranceActive && bee.entranceProgress < 1.0f) {
                // A bee still arriving shows the flying frame unrotated and without the upward
                // offset. If the fly bitmap is missing, the bee is hidden rather than drawn with
                // the idle frame.
                if (beeFlyBitmap == null) continue;

                float scale = bee.scale * 0.8f;
                drawBeeBitmap(canvas, beeFlyBitmap,
                        drawX, drawY, 0, scale, bee.opacity);
                continue;
            }

            // 正式阶段：显示待命站立图
            if (beeIdleBitmap == null) continue;

            // 待命蜜蜂：按方向朝向
            float angle = (float) Math.toDegrees(BeeHiveGame.DIR_ANGLES[bee.direction]) + 90f;

            // 旋转动画（缓入缓出）
            if (game.spinActive) {
                // The spin is eased with a cubic in-out curve: t 0.25 gives 0.0625, t 0.5 gives
                // 0.5 and t 0.75 gives 0.9375. It is added to each bee's heading, so every bee
                // ends back on its heading after a full turn. The heading is the direction angle
                // in degrees plus 90.
                float t = game.spinProgress / game.spinDuration;
                float eased = t < 0.5f
                        ? 4f * t * t * t
                        : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
                // 从当前朝向旋转360度
                angle += eased * 360f;
            }

            // Idle bees draw at 0.8 of their scale. They are lifted by 0.16 × beeDrawSize × scale,
            // so a 55 px draw size at scale 1 lifts them 8.8 px. The lift is applied in view
            // space, before drawBeeBitmap's transform.
            float scale = bee.scale * 0.8f;
            float offsetAboveBee = -beeDrawSize * bee.scale * 0.8f * 0.2f;
            drawBeeBitmap(canvas, beeIdleBitmap,
                    drawX, drawY + offsetAboveBee, angle, scale, bee.opacity);
        }
    }

    /**
     * 以指定位置、旋转角度、缩放倍数绘制蜜蜂位图
     */
    private void drawBeeBitmap(Canvas canvas, Bitmap bitmap,
                               float cx, float cy, float angle, float scale, float opacity) {
        // The canvas is translated, rotated and then scaled, so the bitmap turns about its own
        // centre and shrinks toward it. save and restore keep this transform to one bee. The whole
        // source bitmap is fitted into a beeDrawSize square, and the opacity from 0 to 1 becomes
        // an alpha from 0 to 255.
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        canvas.scale(scale, scale);
        beeBitmapPaint.setAlpha((int) (opacity * 255));

        // 目标绘制区域：动态计算蜜蜂尺寸（2.2 * hexRadius）
        float dw = beeDrawSize, dh = beeDrawSize;
        float left = -dw / 2, top = -dh / 2;
        canvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(left, top, left + dw, top + dh),
                beeBitmapPaint);
        canvas.restore();
    }

    /** 绘制正在飞行中的蜜蜂 */
    private void drawAnimatingBees(Canvas canvas) {
        // The heading comes from the velocity through atan2, plus the same 90° that idle bees get,
        // so both frames turn alike. Example: vx 0 and vy −5 give −90° + 90° = 0°. Flying bees use
        // the full bee.scale without the 0.8 factor, so they draw 25% larger than idle ones, and
        // they get no upward offset.
        if (beeFlyBitmap == null) return;
        for (AnimatingBee ab : game.animatingBees) {
            float angle = (float) Math.toDegrees(
                    Math.atan2(ab.vy, ab.vx)) + 90f;
            drawBeeBitmap(canvas, beeFlyBitmap,
                    ab.bee.x, ab.bee.y, angle, ab.bee.scale, ab.bee.opacity);
        }
    }

    /** 绘制消除特效粒子 */
    private void drawParticles(Canvas canvas) {
        // Both alpha and radius shrink with life. For example, life 0.5 with size 6 gives a 3 px
        // radius and an alpha of 127.
        for (Particle p : game.particles) {
            particlePaint.setColor(p.color);
            particlePaint.setAlpha((int) (p.life * 255));
            canvas.drawCircle(p.x, p.y, p.size * p.life, particlePaint);
        }
    }

    /** 绘制提示闪烁蜜蜂的红色圆圈 */
    private void drawHighlight(Canvas canvas) {
        // The pulse runs from 0.7 to 1.0, which sets the ring radius to that fraction of hexRadius
        // and the alpha to between 140 and 200. onDraw calls this before drawBees, so the bee sits
        // on top of its ring.
        if (game.hintBee == null || !game.hintBee.alive)
            return;

        float pulse = (float) (0.7 + 0.3 * Math.sin(game.hintPulse));
        float radius = game.hexRadius * pulse;

        highlightPaint.setAlpha((int) (pulse * 200));
        float offsetAboveBee = -beeDrawSize * game.hintBee.scale * 0.8f * 0.2f;
        canvas.drawCircle(game.hintBee.x, game.hintBee.y + offsetAboveBee, radius, highlightPaint);
    }

    /** 绘制状态提示文字 */
    private void drawStatusText(Canvas canvas) {
        if (game.statusMessage != null && !game.statusMessage.isEmpty()) {
            // The message sits 16 dp above the bottom bar, so the bar's buttons never cover it.
            float y = canvas.getHeight() - uiBottomBarHeight - dp16;
            canvas.drawText(game.statusMessage, canvas.getWidth() / 2f, y, statusPaint);
        }
    }

    /** 绘制爱心血量显示 - 顶部左侧 */
    private void drawHearts(Canvas canvas) {
        // 缓存Paint避免每帧分配
        if (heartsPaint == null) {
            heartsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            heartsPaint.setTextAlign(Paint.Align.LEFT);
        }
        heartsPaint.setTextSize(dp24);
        // Three slots are always drawn, with slot i filled while i < lives. Two lives give two
        // filled hearts and one hollow one. More than three lives still show three, and zero or
        // fewer show all hollow.
        int lives = game.getLives();
        float startX = dp12;
        float heartSpacing = dp24 * 1.2f;
        // 垂直居中于 top bar
        float textY = uiTopBarHeight / 2f;
        Paint.FontMetrics heartFm = heartsPaint.getFontMetrics();
        // Centres the glyphs on the bar: baseline = centre − (ascent + descent) / 2, where ascent
        // is negative. For example, a centre of 22 with ascent −20 and descent 5 gives a baseline
        // of 29.5.
        float heartBaselineY = textY - (heartFm.ascent + heartFm.descent) / 2f;

        for (int i = 0; i < 3; i++) {
            float x = startX + i * heartSpacing;
            if (i < lives) {
                heartsPaint.setColor(0xFFFF4444);  // 红色实心
                canvas.drawText("❤", x, heartBaselineY, heartsPaint);
            } else {
                heartsPaint.setColor(0x665D4E00);  // 半透明空心
                canvas.drawText("♡", x, heartBaselineY, heartsPaint);
            }
        }
    }

    /** 绘制连消文字 - 中心弹入淡出动画 */
    private void drawComboText(Canvas canvas) {
        // Drawn only while 0 ≤ frame < duration. For the first 20 frames the scale is 2 minus a
        // back-ease-out: 2 at t 0 and 1 at t 1, dipping below 1 on the way. At t 0.8 the ease is
        // about 1.046, giving a scale of about 0.954.
        if (game.comboText == null) return;
        int frame = game.comboTextFrame;
        int duration = game.comboTextDuration;
        if (frame < 0 || frame >= duration) return;

        // 弹入动画：前20帧缩放弹入，后30帧淡出
        float alpha = 1f;
        float scale = 1f;
        if (frame < 20) {
            // 弹入效果：从2倍缩小回1.0（带回弹）
            float t = (float)frame / 20;
            double d = t - 1f;
            scale = 2f - (2.70158f * (float)Math.pow(d, 3) + 1f + (float)Math.pow(d, 2) * 1.70158f);
        }
        // The last 30 frames fade linearly. For example, duration 60 and frame 45 give an alpha of
        // 15 / 30 = 0.5.
        if (frame > duration - 30) {
            alpha = (float)(duration - frame) / 30;
        }

        // 颜色随 combo 等级变化
        int color;
        // Only the exact counts 2, 5 and 10 get their own colours. Any other count, such as 3 or
        // 6, uses the default dark tone.
        if (game.comboCount == 2) {
            color = 0xFF00FF00;  // 绿色
        } else if (game.comboCount == 5) {
            color = 0xFFFFD700;  // 金色
        } else if (game.comboCount == 10) {
            color = 0xFFFF4444;  // 红色
        } else {
            color = 0xFF5D4E00;  // 默认深色
        }

        // 缓存Paint避免每帧分配
        if (comboTextPaint == null) {
            comboTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            comboTextPaint.setTextAlign(Paint.Align.CENTER);
            comboTextPaint.setFakeBoldText(true);
        }
        comboTextPaint.setColor(color);
        // Both paints use 54 dp (36 × 1.5) so the shadow lines up with the text.
        comboTextPaint.setTextSize(36 * 1.5f * density);
        comboTextPaint.setAlpha((int)(alpha * 255));

        float w = canvas.getWidth();
        float centerY = canvas.getHeight() * 0.22f;

        // 阴影
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shadow is drawn first and offset by 3 dp inside the scaled canvas, so its offset
        // grows and shrinks with the pop-in.
        shadowPaint.setColor(0x80000000);
        shadowPaint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setFakeBoldText(true);
        shadowPaint.setTextSize(36 * 1.5f * density);
        shadowPaint.setAlpha((int)(alpha * 120));

        canvas.save();
        canvas.translate(w / 2, centerY);
        canvas.scale(scale, scale);
        canvas.drawText(game.comboText, dp3, dp3, shadowPaint);
        canvas.drawText(game.comboText, 0, 0, comboTextPaint);
        canvas.restore();
    }

    /** 绘制非关卡模式的通关对话框 */
    private void drawVictoryDialog(Canvas canvas) {
        // The dialog is 70% of the view wide and 30% tall, centred. Its button is 60% of the
        // dialog's width and 48 dp tall, with its top at 55% of the dialog's height. The rectangle
        // is stored on every draw for onTouchEvent.
        if (levelMode) return;  // 关卡模式跳过，由 drawVictoryScreen 接管

        float w = canvas.getWidth();
        float h = canvas.getHeight();

        // 半透明暗层
        Paint overlayPaint = new Paint();
        overlayPaint.setColor(0x80000000);
        overlayPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, overlayPaint);

        // 圆角白色矩形主体（居中）
        float dialogW = w * 0.7f;
        float dialogH = h * 0.3f;
        float dialogX = (w - dialogW) / 2f;
        float dialogY = (h - dialogH) / 2f;

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xFFFFFFFF);
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, dp16, dp16, bgPaint);

        // 标题文字
        canvas.drawText("恭喜通关！", w / 2f, dialogY + dialogH * 0.35f, titlePaint);

        // 按钮
        float btnW = dialogW * 0.6f;
        float btnH = dp36 + dp12;
        float btnX = dialogX + (dialogW - btnW) / 2f;
        float btnY = dialogY + dialogH * 0.55f;
        dialogBtnRect = new RectF(btnX, btnY, btnX + btnW, btnY + btnH);
        canvas.drawRoundRect(dialogBtnRect, dp15, dp15, dialogBtnPaint);
        // The label baseline is placed at 65% of the button height rather than centred from font
        // metrics.
        canvas.drawText("再来一局", w / 2f, btnY + btnH * 0.65f, dialogBtnText);
    }

    /** 绘制全屏通关界面（顶部标题栏 + 简洁内容 + 下一关按钮） */
    private void drawVictoryScreen(Canvas canvas) {
        // Times are in popup frames, one per tick. The overlay reaches half black by frame 10 and
        // the dialog fades in over 15 frames. The trophy fades in over frames 10–30, with a
        // particle burst at 20. Stars start after 25, the time after 35, the honey reward after 45
        // and the next button after 55. Every rectangle is rebuilt each frame from the view size.
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float progress = Math.min(victoryAnimFrame / 20f, 1f);

        // 半透明遮罩
        float overlayAlpha = Math.min(progress, 0.5f);
        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.BLACK);
        overlayPaint.setAlpha((int)(overlayAlpha * 255));
        overlayPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, overlayPaint);

        // 居中弹窗
        float dialogW = w * 0.85f;
        float dialogX = (w - dialogW) / 2f;
        float dialogY = h * 0.2f;
        float headerH = dp44;
        float dialogR = dp16;
        float dialogAlpha = Math.min(victoryAnimFrame / 15f, 1f);

        // 圆角背景
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xFFFFF8E1);
        bgPaint.setAlpha((int)(dialogAlpha * 255));
        bgPaint.setStyle(Paint.Style.FILL);
        RectF bgRect = new RectF(dialogX, dialogY, dialogX + dialogW, dialogY + h * 0.55f);

        // 裁剪圆角，让头部区域只在顶部
        canvas.save();
        // Clipping to the rounded rectangle before drawing the square header gives the header the
        // dialog's top corners. restore then drops the clip for the later text. This local path
        // shadows the clipPath field.
        Path clipPath = new Path();
        clipPath.addRoundRect(bgRect, dialogR, dialogR, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawRoundRect(bgRect, dialogR, dialogR, bgPaint);

        // 顶部橙色标题栏
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(0xFFE6A800);
        headerPaint.setAlpha((int)(dialogAlpha * 255));
        headerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(dialogX, dialogY, dialogX + dialogW, dialogY + headerH, headerPaint);
        canvas.restore();

        // 标题栏：主页按钮 + 胜利!
        // ── 🏠 返回主页按钮 ──
        float homeBtnSize = dp36;
        float homeBtnX = dialogX + dp12;
        float homeBtnY = dialogY + (headerH - homeBtnSize) / 2f;
        // A 36 dp square, 12 dp in from the dialog's left edge and centred in the 44 dp header.
        // onTouchEvent tests taps against it.
        victoryHomeBtn = new RectF(homeBtnX, homeBtnY, homeBtnX + homeBtnSize, homeBtnY + homeBtnSize);
        Paint homeBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        homeBtnPaint.setColor(0xFFFFFFFF);
        homeBtnPaint.setAlpha((int)(dialogAlpha * 255));
        homeBtnPaint.setTextAlign(Paint.Align.CENTER);
        homeBtnPaint.setTextSize(dp24);
        Paint.FontMetrics homeFm = homeBtnPaint.getFontMetrics();
        float homeBaselineY = homeBtnY + homeBtnSize / 2f - (homeFm.ascent + homeFm.descent) / 2f;
        canvas.drawText("🏠", homeBtnX + homeBtnSize / 2f, homeBaselineY, homeBtnPaint);

        Paint headerText = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerText.setColor(0xFFFFFFFF);
        headerText.setAlpha((int)(dialogAlpha * 255));
        headerText.setTextAlign(Paint.Align.CENTER);
        headerText.setTextSize(dp24);
        headerText.setFakeBoldText(true);
        Paint.FontMetrics headerFm = headerText.getFontMetrics();
        float headerBaselineY = dialogY + headerH / 2f - (headerFm.ascent + headerFm.descent) / 2f;
        canvas.drawText("胜利!", dialogX + dialogW / 2f, headerBaselineY, headerText);

        float nextY = dialogY + headerH + dp20;

        // 杯图标区域
        float trophyY = nextY;
        // The value is negative before frame 10, so the block is skipped. For example, frame 4
        // gives −0.3 and frame 20 gives 0.5.
        float trophyAlpha = Math.min((victoryAnimFrame - 10) / 20f, 1f);
        if (trophyAlpha > 0) {
            float cx = w / 2f;
            float cy = trophyY + dp60;
            float r = dp44;

            Paint trophyBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            trophyBg.setColor(0xFFFFFFFF);
            trophyBg.setAlpha((int)(trophyAlpha * 255));
            trophyBg.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, trophyBg);

            Paint trophyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trophyPaint.setColor(0xFFFFD700);
            trophyPaint.setAlpha((int)(trophyAlpha * 255));
            trophyPaint.setTextAlign(Paint.Align.CENTER);
            trophyPaint.setTextSize(dp48);
            Paint.FontMetrics tfm = trophyPaint.getFontMetrics();
            float trophyBaselineY = cy - (tfm.ascent + tfm.descent) / 2f;
            canvas.drawText("🏆", cx, trophyBaselineY, trophyPaint);

            // 胜利粒子庆祝（仅触发一次）
            if (victoryAnimFrame == 20) {
                // Spawns 25 particles at the trophy centre. Each has a random direction, a speed
                // of 2 to 7 and an extra −2 upward push on vy. Decay is 0.01 to 0.025 per tick, so
                // they last about 40 to 100 ticks. The popup branch of the tick moves them, since
                // the game is paused.
                int[] colors = new int[]{0xFFFFD700, 0xFFFF6600, 0xFFFFAA00, 0xFF44BBFF};
                java.util.Random rnd = new java.util.Random();
                for (int i = 0; i < 25; i++) {
                    float angle = (float)(rnd.nextFloat() * Math.PI * 2);
                    float speed = 2 + rnd.nextFloat() * 5;
                    float vx = (float)Math.cos(angle) * speed;
                    float vy = (float)Math.sin(angle) * speed - 2;
                    float life = 1.0f;
                    float decay = 0.01f + rnd.nextFloat() * 0.015f;
                    int color = colors[rnd.nextInt(colors.length)];
                    float size = 3 + rnd.nextFloat() * 5;
                    game.particles.add(new Particle(cx, cy, vx, vy, life, decay, color, size));
                }
            }
        }

        // 星级评分
        float starY = nextY + dp60 * 2 + dp16;
        // The star row sits 136 dp (2 × 60 + 16) below the top of the content area, and it fades
        // in over frames 25–40.
        float starAlpha = Math.min((victoryAnimFrame - 25) / 15f, 1f);
        if (starAlpha > 0f) {
            float starCx = w / 2f;
            float starSpacing = dp30 * 1.3f;
            // startX is the centre minus one spacing. With a spacing of 30 × 1.3 = 39 dp, the
            // three stars sit at −39 dp, 0 and +39 dp from the centre.
            float startX = starCx - starSpacing * 2 / 2f;

            Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            starPaint.setColor(0xFFFFD700);
            starPaint.setAlpha((int)(starAlpha * 255));
            starPaint.setTextAlign(Paint.Align.CENTER);
            starPaint.setTextSize(dp30);

            Paint starEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            starEmptyPaint.setColor(0x66B8860B);
            starEmptyPaint.setAlpha((int)(starAlpha * 255));
            starEmptyPaint.setTextAlign(Paint.Align.CENTER);
            starEmptyPaint.setTextSize(dp30);

            for (int i = 0; i < 3; i++) {
                float sx = startX + i * starSpacing;
                // Each star starts 8 frames after the one before: star 0 after frame 25, star 1
                // after 33, star 2 after 41. Each grows over 10 frames with a back-ease overshoot;
                // a starScale of 0.8 gives about 1.046. Stars with index below victoryStars are
                // filled, so 2 stars fill the first two. Until its turn, a star shows as a hollow
                // outline.
                int starDelay = victoryAnimFrame - 25 - i * 8;
                if (starDelay > 0) {
                    float starScale = Math.min(starDelay / 10f, 1f);
                    float bounce = (float)Math.pow(starScale - 1f, 3) * 2.70158f + 1f + (float)Math.pow(starScale - 1f, 2) * 1.70158f;
                    canvas.save();
                    canvas.translate(sx, starY);
                    canvas.scale(bounce, bounce);
                    canvas.drawText(i < victoryStars ? "★" : "☆", 0, 0, i < victoryStars ? starPaint : starEmptyPaint);
                    canvas.restore();
                } else {
                    canvas.drawText("☆", sx, starY, starEmptyPaint);
                }
            }
        }

        // 通关用时
        float timeY = starY + dp30;
        // Elapsed game time, formatted by LevelManager, fades in over frames 35–50.
        float timeAlpha = Math.min((victoryAnimFrame - 35) / 15f, 1f);
        if (timeAlpha > 0) {
            Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            timePaint.setColor(0xFF666666);
            timePaint.setAlpha((int)(timeAlpha * 255));
            timePaint.setTextAlign(Paint.Align.CENTER);
            timePaint.setTextSize(dp15);
            canvas.drawText("用时: " + LevelManager.formatTime(game.getElapsedTime()), dialogX + dialogW / 2f, timeY, timePaint);
        }

        // 三星奖励提示（仅在当次通关获得奖励时显示）
        float rewardY = timeY + dp24;
        float rewardAlpha = Math.min((victoryAnimFrame - 45) / 15f, 1f);
        // Shown only when this win earned the bonus. t and rewardAlpha have the same value here;
        // the bounce grows from 0, overshoots a little and settles at 1 by frame 60.
        if (victoryHoneyBonus > 0 && rewardAlpha > 0) {
            // 弹簧动画放大
            float t = Math.min((victoryAnimFrame - 45) / 15f, 1f);
            float bounce = (float)Math.pow(t - 1f, 3) * 2.70158f + 1f + (float)Math.pow(t - 1f, 2) * 1.70158f;
            Paint rewardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rewardPaint.setColor(0xFFFFD700);
            rewardPaint.setAlpha((int)(rewardAlpha * 255));
            rewardPaint.setTextAlign(Paint.Align.CENTER);
            rewardPaint.setTextSize(dp18);
            rewardPaint.setFakeBoldText(true);
            canvas.save();
            canvas.translate(dialogX + dialogW / 2f, rewardY);
            canvas.scale(bounce, bounce);
            canvas.drawText("三星通关 🍯 +1", 0, 0, rewardPaint);
            canvas.restore();
        }

        // ── 下一关按钮（在弹窗底部区域，用完整碰撞检测区域） ──
        if (victoryAnimFrame > 55) {
            // The button is 70% of the dialog's width and 44 dp tall, with its bottom 24 dp above
            // the dialog's bottom edge (the dialog is 55% of the view's height). It fades in over
            // frames 56–75.
            float nextProgress = Math.min((victoryAnimFrame - 55) / 20f, 1f);
            float nextBtnW = dialogW * 0.7f;
            float nextBtnH = dp44;
            float nextBtnX = dialogX + (dialogW - nextBtnW) / 2f;
            float nextBtnY = dialogY + h * 0.55f - nextBtnH - dp24;
            victoryNextBtn = new RectF(nextBtnX, nextBtnY, nextBtnX + nextBtnW, nextBtnY + nextBtnH);

            // 按钮背景
            Paint nextBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nextBgPaint.setColor(0xFFE6A800);
            nextBgPaint.setAlpha((int)(nextProgress * 255));
            nextBgPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(victoryNextBtn, dp20, dp20, nextBgPaint);

            // 按钮文字
            Paint nextTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nextTextPaint.setColor(0xFFFFFFFF);
            nextTextPaint.setAlpha((int)(nextProgress * 255));
            nextTextPaint.setTextAlign(Paint.Align.CENTER);
            nextTextPaint.setTextSize(dp16);
            nextTextPaint.setFakeBoldText(true);
            Paint.FontMetrics nfm = nextTextPaint.getFontMetrics();
            float nextBaselineY = nextBtnY + nextBtnH / 2f - (nfm.ascent + nfm.descent) / 2f;
            canvas.drawText("下一关", nextBtnX + nextBtnW / 2f, nextBaselineY, nextTextPaint);
        }
    }

    /** 绘制全屏失败界面（与胜利界面风格对称） */
    private void drawGameOverScreen(Canvas canvas) {
        // Follows the victory timeline, but the dialog starts at 25% of the height and is 40%
        // tall. The icon appears from frame 10, the reward text from 25, the hint from 35 and the
        // button after 50.
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float progress = Math.min(gameOverAnimFrame / 20f, 1f);

        // 半透明遮罩
        float overlayAlpha = Math.min(progress, 0.5f);
        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.BLACK);
        overlayPaint.setAlpha((int)(overlayAlpha * 255));
        overlayPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, overlayPaint);

        // 居中弹窗
        float dialogW = w * 0.85f;
        float dialogX = (w - dialogW) / 2f;
        float dialogY = h * 0.25f;
        float headerH = dp44;
        float dialogR = dp16;
        float dialogAlpha = Math.min(gameOverAnimFrame / 15f, 1f);

        // 圆角背景
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xFFFFF8E1);
        bgPaint.setAlpha((int)(dialogAlpha * 255));
        bgPaint.setStyle(Paint.Style.FILL);
        RectF bgRect = new RectF(dialogX, dialogY, dialogX + dialogW, dialogY + h * 0.4f);

        canvas.save();
        Path clipPath = new Path();
        clipPath.addRoundRect(bgRect, dialogR, dialogR, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawRoundRect(bgRect, dialogR, dialogR, bgPaint);

        // 顶部橙色标题栏（与胜利界面对齐）
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(0xFFE6A800);
        headerPaint.setAlpha((int)(dialogAlpha * 255));
        headerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(dialogX, dialogY, dialogX + dialogW, dialogY + headerH, headerPaint);
        canvas.restore();

        // ── 🏠 返回主页按钮 ──
        float homeBtnSize = dp36;
        float homeBtnX = dialogX + dp12;
        float homeBtnY = dialogY + (headerH - homeBtnSize) / 2f;
        gameOverHomeBtn = new RectF(homeBtnX, homeBtnY, homeBtnX + homeBtnSize, homeBtnY + homeBtnSize);
        Paint homeBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        homeBtnPaint.setColor(0xFFFFFFFF);
        homeBtnPaint.setAlpha((int)(dialogAlpha * 255));
        homeBtnPaint.setTextAlign(Paint.Align.CENTER);
        homeBtnPaint.setTextSize(dp24);
        Paint.FontMetrics homeFm = homeBtnPaint.getFontMetrics();
        float homeBaselineY = homeBtnY + homeBtnSize / 2f - (homeFm.ascent + homeFm.descent) / 2f;
        canvas.drawText("🏠", homeBtnX + homeBtnSize / 2f, homeBaselineY, homeBtnPaint);

        // 标题栏文字：失败原因
        Paint headerText = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerText.setColor(0xFFFFFFFF);
        headerText.setAlpha((int)(dialogAlpha * 255));
        headerText.setTextAlign(Paint.Align.CENTER);
        headerText.setTextSize(dp20);
        headerText.setFakeBoldText(true);
        Paint.FontMetrics headerFm = headerText.getFontMetrics();
        float headerBaselineY = dialogY + headerH / 2f - (headerFm.ascent + headerFm.descent) / 2f;
        // The header shows whichever failure message the tick set when it opened the popup.
        canvas.drawText(gameOverMessage, dialogX + dialogW / 2f, headerBaselineY, headerText);

        float nextY = dialogY + headerH + dp20;

        // 图标区域（⏰ 超时 或 ❤ 血量用尽）
        float iconY = nextY;
        float iconAlpha = Math.min((gameOverAnimFrame - 10) / 20f, 1f);
        if (iconAlpha > 0) {
            float cx = w / 2f;
            float cy = iconY + dp48;
            float r = dp40;

            Paint iconBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            iconBg.setColor(0xFFFFFFFF);
            iconBg.setAlpha((int)(iconAlpha * 255));
            iconBg.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, iconBg);

            Paint iconTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iconTextPaint.setAlpha((int)(iconAlpha * 255));
            iconTextPaint.setTextAlign(Paint.Align.CENTER);
            iconTextPaint.setTextSize(dp44);
            Paint.FontMetrics ifm = iconTextPaint.getFontMetrics();
            float iconBaselineY = cy - (ifm.ascent + ifm.descent) / 2f;
            // The icon follows gameOverDueToTime: an alarm clock for a time-out, a heart for lost
            // lives.
            if (gameOverDueToTime) {
                iconTextPaint.setColor(0xFFFF9800);
                canvas.drawText("⏰", cx, iconBaselineY, iconTextPaint);
            } else {
                iconTextPaint.setColor(0xFFFF4444);
                canvas.drawText("❤", cx, iconBaselineY, iconTextPaint);
            }
        }

        // 复活奖励提示
        float penaltyY = nextY + dp48 * 2 + dp20;
        float penaltyAlpha = Math.min((gameOverAnimFrame - 25) / 15f, 1f);
        if (penaltyAlpha > 0) {
            Paint penaltyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            penaltyPaint.setColor(0xFF333333);
            penaltyPaint.setAlpha((int)(penaltyAlpha * 255));
            penaltyPaint.setTextAlign(Paint.Align.CENTER);
            penaltyPaint.setTextSize(dp24);
            penaltyPaint.setFakeBoldText(true);
            // Shows "+120" for a time-out and "+1" otherwise, matching the flag that picked the
            // icon.
            canvas.drawText(gameOverDueToTime ? "+120" : "+1", dialogX + dialogW / 2f, penaltyY, penaltyPaint);
        }

        // 提示文字：复活继续游戏

        float hintY = penaltyY + dp30;
        float hintAlpha = Math.min((gameOverAnimFrame - 35) / 15f, 1f);
        if (hintAlpha > 0) {
            Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            hintPaint.setColor(0xFF666666);
            hintPaint.setAlpha((int)(hintAlpha * 255));
            hintPaint.setTextAlign(Paint.Align.CENTER);
            hintPaint.setTextSize(dp15);
            canvas.drawText("复活继续游戏", dialogX + dialogW / 2f, hintY, hintPaint);
        }

        // 重新挑战按钮（在弹窗内底部区域，用完整碰撞检测）
        float replayProgress = Math.min((gameOverAnimFrame - 50) / 20f, 1f);
        // replayProgress is negative before frame 50, but it is used only inside this block, where
        // the frame is at least 51.
        if (gameOverAnimFrame > 50) {
            float replayBtnW = dialogW * 0.7f;
            float replayBtnH = dp44;
            float replayBtnX = dialogX + (dialogW - replayBtnW) / 2f;
            // Sits 24 dp above the dialog's bottom edge, so it stays inside the 40% tall box on
            // any screen size.
            float replayBtnY = dialogY + h * 0.4f - replayBtnH - dp24;
            gameOverReplayBtn = new RectF(replayBtnX, replayBtnY, replayBtnX + replayBtnW, replayBtnY + replayBtnH);

            // 按钮背景（橙色）
            Paint replayBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            replayBgPaint.setColor(0xFFFFB300);
            replayBgPaint.setAlpha((int)(replayProgress * 255));
            replayBgPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(gameOverReplayBtn, dp20, dp20, replayBgPaint);

            // 按钮文字
            Paint replayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            replayTextPaint.setColor(0xFFFFFFFF);
            replayTextPaint.setAlpha((int)(replayProgress * 255));
            replayTextPaint.setTextAlign(Paint.Align.CENTER);
            replayTextPaint.setTextSize(dp16);
            replayTextPaint.setFakeBoldText(true);
            Paint.FontMetrics rfm = replayTextPaint.getFontMetrics();
            float replayBaselineY = replayBtnY + replayBtnH / 2f - (rfm.ascent + rfm.descent) / 2f;
            canvas.drawText("🎬 重新挑战", replayBtnX + replayBtnW / 2f, replayBaselineY, replayTextPaint);
        }
    }

    // ── 界面中的 UI Bar (顶部+底部) ──

    // UI 区域尺寸 (px)
    private float uiTopBarHeight;
    /**
     * setupUIPaints sets the top bar to 44 dp and the bottom bar to 56 dp. Both are handed to each
     * new game to reserve space, and the status text and hearts are positioned from them.
     */
    private float uiBottomBarHeight;

    // UI Paint 对象
    private Paint uiBarBgPaint;
    private Paint uiTextPrimary;
    private Paint uiTextSecondary;
    private Paint uiBtnEnabledPaint;
    private Paint uiBtnDisabledPaint;
    private Paint uiBtnTextPaint;
    private Paint uiBadgeBgPaint;
    private Paint uiBadgeTextPaint;

    // 底部按钮区域 (绝对坐标) - 供触摸检测使用
    private RectF uiRestartBtnRect;
    private RectF uiShuffleBtnRect;
    private RectF uiHintBtnRect;

    // 排行榜面板 (顶部栏下方，右侧)
    private boolean lbExpanded = true;  // 展开/折叠状态
    private RectF lbPanelRect;  // 面板区域（用于触摸检测）
    /**
     * Parallel arrays read at the same index. setLeaderboardData replaces a null with an empty
     * array, so drawing never sees null here.
     */
    private String[] lbTopNames = new String[0];
    private int[] lbTopTimes = new int[0];
    private int[] lbTopStars = new int[0];
    /**
     * −1 means no rank. Only values above 0 are drawn as "#n"; anything else shows the no-score
     * text.
     */
    private int lbMyRank = -1;
    private int lbMyTime = -1;
    private int lbMyStars = 0;


    // UI Bar 回调 - 通过 setOnUIActionListener 注册
    public interface OnUIActionListener {
        /**
         * Called only from handleUITouch, and only while the matching enabled flag is true.
         */
        void onRestartClicked();
        void onShuffleClicked();
        void onHintClicked();
    }

    private OnUIActionListener uiActionListener;

    public void setOnUIActionListener(OnUIActionListener listener) {
        this.uiActionListener = listener;
    }

    // 外部设置的 UI 数据
    private String uiLevelName = "";
    /**
     * The tick overwrites this each time the countdown drops, so a value set through
     * setUITimerText shows only until the next second passes.
     */
    private String uiTimerText = "⏱ 00:00";
    /**
     * These flags set both the button colour and whether the listener is called. A tap on a
     * disabled button is still consumed.
     */
    private boolean uiRestartEnabled = true;
    private boolean uiShuffleEnabled = true;
    private boolean uiHintEnabled = true;

    public void setUILevelName(String name) { this.uiLevelName = name; }
    public void setUITimerText(String text) { this.uiTimerText = text; }
    /**
     * Takes effect on the next drawn frame and the next tap; nothing else in the view reads these
     * flags.
     */
    public void setUIButtonStates(boolean restartEnabled, boolean shuffleEnabled, boolean hintEnabled) {
        this.uiRestartEnabled = restartEnabled;
        this.uiShuffleEnabled = shuffleEnabled;
        this.uiHintEnabled = hintEnabled;
    }

    /**
     * The data is stored as given and drawn on the next frame. The panel shows at most three
     * names, and times must be at least as long as the shown names.
     */
    public void setLeaderboardData(String[] names, int[] times, int[] stars,
                                    int myRank, int myTime, int myStars) {
        lbTopNames = names != null ? names : new String[0];
        lbTopTimes = times != null ? times : new int[0];
        lbTopStars = stars != null ? stars : new int[0];
        lbMyRank = myRank;
        lbMyTime = myTime;
        lbMyStars = myStars;
    }

    /**
     * Runs from init, before any game is built, so the bar heights exist when onSizeChanged passes
     * them on. The bottom bar is the top bar's 44 dp plus 12 dp, 56 dp in all.
     */
    private void setupUIPaints() {
        uiTopBarHeight = dp44;
        uiBottomBarHeight = uiTopBarHeight + dp12;

        int barBgColor = 0x1A5D4E00;
        int textPrimaryColor = 0xFF5D4E00;
        int textSecondaryColor = 0x995D4E00;
        int btnEnabledColor = 0xFFE6A800;
        int btnDisabledColor = 0x66999999;
        int badgeBgColor = 0xFFCC3333;

        uiBarBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBarBgPaint.setColor(barBgColor);
        uiBarBgPaint.setStyle(Paint.Style.FILL);

        uiTextPrimary = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiTextPrimary.setColor(textPrimaryColor);
        uiTextPrimary.setTextSize(dp16);
        uiTextPrimary.setTextAlign(Paint.Align.LEFT);
        uiTextPrimary.setFakeBoldText(true);

        uiTextSecondary = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiTextSecondary.setColor(textSecondaryColor);
        uiTextSecondary.setTextSize(dp12);
        uiTextSecondary.setTextAlign(Paint.Align.CENTER);

        uiBtnEnabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBtnEnabledPaint.setColor(btnEnabledColor);
        uiBtnEnabledPaint.setStyle(Paint.Style.FILL);

        uiBtnDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBtnDisabledPaint.setColor(btnDisabledColor);
        uiBtnDisabledPaint.setStyle(Paint.Style.FILL);

        uiBtnTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBtnTextPaint.setColor(textPrimaryColor);
        uiBtnTextPaint.setTextSize(dp12);
        uiBtnTextPaint.setTextAlign(Paint.Align.CENTER);
        uiBtnTextPaint.setFakeBoldText(true);

        uiBadgeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBadgeBgPaint.setColor(badgeBgColor);
        uiBadgeBgPaint.setStyle(Paint.Style.FILL);

        uiBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uiBadgeTextPaint.setColor(0xFFFFFFFF);
        uiBadgeTextPaint.setTextSize(dp8);
        uiBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
        uiBadgeTextPaint.setFakeBoldText(true);
    }

    /** 绘制顶部 UI Bar */
    private void drawTopBar(Canvas canvas) {
        float w = canvas.getWidth();
        float barH = uiTopBarHeight;

        // 背景
        canvas.drawRect(0, 0, w, barH, uiBarBgPaint);

        float centerY = barH / 2f;

        // ── 居中：计时器 ──
        uiTextSecondary.setTextAlign(Paint.Align.CENTER);
        uiTextSecondary.setTextSize(dp12);
        Paint.FontMetrics tfm = uiTextSecondary.getFontMetrics();
        // Centres the timer text in the bar using the same ascent and descent baseline rule as the
        // hearts.
        float timerY = centerY - (tfm.ascent + tfm.descent) / 2f;
        canvas.drawText(uiTimerText, w / 2f, timerY, uiTextSecondary);

    }

    /** 绘制右上角排行榜面板（可折叠） */
    private void drawLeaderboardPanel(Canvas canvas) {
        // The panel is hidden only when there are no top names and the rank is below 0. A rank of
        // 0 still shows the panel, with the no-score line.
        if (lbTopNames.length == 0 && lbMyRank < 0) return;

        float w = canvas.getWidth();
        // The panel is 132 dp wide, 8 dp in from the right edge and 8 dp below the top bar, so it
        // never overlaps the hearts on the left.
        float panelW = 132 * density;   // 展开宽度
        float panelX = w - panelW - dp8;  // 右侧
        float panelY = uiTopBarHeight + dp8;  // 刚好在顶部栏下
        float rowH = dp18;
        float myRowH = dp18;
        float headerH = dp20;
        float padX = dp8;
        float padY = dp6;
        float totalRows = Math.min(3, lbTopNames.length);

        // 局部 Paint
        Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBg.setColor(0xE6FFF8E7);
        paintBg.setStyle(Paint.Style.FILL);

        Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setColor(0x66B8860B);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(dp1);

        Paint paintHeader = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHeader.setColor(0xFF8B6914);
        paintHeader.setTextSize(dp10);
        paintHeader.setTextAlign(Paint.Align.LEFT);
        paintHeader.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        Paint paintName = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintName.setColor(0xFF333333);
        paintName.setTextSize(dp10);
        paintName.setTextAlign(Paint.Align.LEFT);

        Paint paintTime = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTime.setColor(0xFF555555);
        paintTime.setTextSize(dp10);
        paintTime.setTextAlign(Paint.Align.RIGHT);

        Paint paintRank = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRank.setTextSize(dp10);
        paintRank.setTextAlign(Paint.Align.LEFT);

        Paint paintMyRank = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMyRank.setColor(0xFFB8860B);
        paintMyRank.setTextSize(dp10);
        paintMyRank.setTextAlign(Paint.Align.LEFT);
        paintMyRank.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        Paint paintMyTime = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMyTime.setColor(0xFFB8860B);
        paintMyTime.setTextSize(dp10);
        paintMyTime.setTextAlign(Paint.Align.RIGHT);

        float panelH;
        if (lbExpanded) {
            float sepH = dp4;
            // With three rows the expanded panel is 6 + 20 + 54 + 4 + 18 + 6 = 108 dp tall. The
            // collapsed panel is 6 + 18 + 6 = 30 dp.
            panelH = padY + headerH + totalRows * rowH + sepH + myRowH + padY;
        } else {
            panelH = padY + rowH + padY;  // 折叠模式只显示一行
        }

        // 保存面板区域用于触摸检测
        lbPanelRect = new RectF(panelX, panelY, panelX + panelW, panelY + panelH);

        // 面板背景
        canvas.drawRoundRect(lbPanelRect, dp8, dp8, paintBg);
        canvas.drawRoundRect(lbPanelRect, dp8, dp8, paintBorder);

        float cx = panelX + padX;
        float cy = panelY + padY;

        if (lbExpanded) {
            // ── 展开模式：显示表头 + 排行榜 + 自己 ──
            // ── 表头 ──
            canvas.drawText("🏆 TOP3  ▾", cx, cy + headerH / 2f - (paintHeader.getFontMetrics().ascent + paintHeader.getFontMetrics().descent) / 2f, paintHeader);
            cy += headerH;

            // ── Top 3 ──
            String[] rankEmojis = {"🥇", "🥈", "🥉"};
            // Rows stop at the smaller of 3 and the number of names, and each row reads the time
            // at the same index. Names longer than 6 UTF-16 units are cut to their first 6 plus
            // "..".
            for (int i = 0; i < totalRows; i++) {
                float ry = cy + rowH / 2f - (paintName.getFontMetrics().ascent + paintName.getFontMetrics().descent) / 2f;
                String emoji = i < 3 ? rankEmojis[i] : " " + (i + 1);
                paintRank.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(emoji, cx, ry, paintRank);
                paintName.setTextAlign(Paint.Align.LEFT);
                String name = lbTopNames[i];
                if (name.length() > 6) name = name.substring(0, 6) + "..";
                canvas.drawText(name, cx + dp12, ry, paintName);
                canvas.drawText(LevelManager.formatTime(lbTopTimes[i]),
                        panelX + panelW - padX, ry, paintTime);
                cy += rowH;
            }

            // ── 分隔线 ──
            Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine.setColor(0x33B8860B);
            paintLine.setStrokeWidth(dp1);
            float lineY = cy + dp4 / 2f;
            canvas.drawLine(cx, lineY, panelX + panelW - padX, lineY, paintLine);
            cy += dp4;

            // ── 自己的排名 ──
            float ryMy = cy + myRowH / 2f - (paintMyRank.getFontMetrics().ascent + paintMyRank.getFontMetrics().descent) / 2f;
            // Only a rank above 0 is shown with a time. Otherwise the row reads "暂无成绩".
            if (lbMyRank > 0) {
                canvas.drawText("#" + lbMyRank + " 我", cx, ryMy, paintMyRank);
                canvas.drawText(LevelManager.formatTime(lbMyTime),
                        panelX + panelW - padX, ryMy, paintMyTime);
            } else {
                canvas.drawText("暂无成绩", cx, ryMy, paintMyRank);
            }
        } else {
            // ── 折叠模式：只显示自己的成绩 ──
            float ry = cy + rowH / 2f - (paintHeader.getFontMetrics().ascent + paintHeader.getFontMetrics().descent) / 2f;
            // The collapsed panel shows only the player's rank, or "--" when there is none.
            String rankStr = lbMyRank > 0 ? "#" + lbMyRank : "--";
            canvas.drawText("🏆 " + rankStr + "  ▸", cx, ry, paintHeader);
        }

    }

    /** 绘制底部 UI Bar — 三个按钮重新开始、重新洗牌、提示 */
    private void drawBottomBar(Canvas canvas) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float barH = uiBottomBarHeight;
        float barY = h - barH;

        // 背景
        canvas.drawRect(0, barY, w, h, uiBarBgPaint);

        // 三个按钮水平排列
        float btnH = dp36;
        float margin = dp10;
        float gap = dp8;
        // Example: with w = 360 dp, each button is (360 − 44) / 3 ≈ 105.3 dp. After the 10 dp
        // margin and two 8 dp gaps, the third button ends at about 342 dp, leaving 18 dp on the
        // right.
        float btnW = (w - dp44) / 3;  // 扣除边距与间隙后三等分
        // Centres the 36 dp buttons in the 56 dp bar, 10 dp from its top.
        float startY = barY + (barH - btnH) / 2f;

        // 按钮1: 重新开始
        uiRestartBtnRect = new RectF(margin, startY, margin + btnW, startY + btnH);
        canvas.drawRoundRect(uiRestartBtnRect, dp12, dp12,
                uiRestartEnabled ? uiBtnEnabledPaint : uiBtnDisabledPaint);

        uiBtnTextPaint.setTextSize(dp12);
        uiBtnTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = uiBtnTextPaint.getFontMetrics();
        // All three buttons share this baseline because they have the same top and height.
        float textY = startY + btnH / 2f - (fm.ascent + fm.descent) / 2f;

        canvas.drawText("重新开始", margin + btnW / 2f, textY, uiBtnTextPaint);

        // 按钮2: 重新洗牌
        float shuffleX = margin + btnW + gap;
        uiShuffleBtnRect = new RectF(shuffleX, startY, shuffleX + btnW, startY + btnH);
        canvas.drawRoundRect(uiShuffleBtnRect, dp12, dp12,
                uiShuffleEnabled ? uiBtnEnabledPaint : uiBtnDisabledPaint);
        canvas.drawText("重新洗牌", shuffleX + btnW / 2f, textY, uiBtnTextPaint);

        // 费用徽章 -1🍯
        if (uiShuffleEnabled) {
            // The cost badge sits on the button's top-right corner and appears only while the
            // button is enabled.
            drawBadge(canvas, shuffleX + btnW, startY, "-1🍯");
        }

        // 按钮3: 提示
        float hintX = margin + (btnW + gap) * 2;
        uiHintBtnRect = new RectF(hintX, startY, hintX + btnW, startY + btnH);
        canvas.drawRoundRect(uiHintBtnRect, dp12, dp12,
                uiHintEnabled ? uiBtnEnabledPaint : uiBtnDisabledPaint);
        canvas.drawText("提示", hintX + btnW / 2f, textY, uiBtnTextPaint);

        // 费用徽章 -1🍯
        if (uiHintEnabled) {
            drawBadge(canvas, hintX + btnW, startY, "-1🍯");
        }
    }

    /** 绘制费用浮标 */
    private void drawBadge(Canvas canvas, float cx, float cy, String text) {
        // A 10 dp circle centred 2 dp left of and above the given corner, with 8 dp text centred
        // in it using font metrics.
        float r = dp10;
        float bx = cx - dp2;
        float by = cy - dp2;
        canvas.drawCircle(bx, by, r, uiBadgeBgPaint);
        Paint.FontMetrics bfm = uiBadgeTextPaint.getFontMetrics();
        float bty = by - (bfm.ascent + bfm.descent) / 2f;
        canvas.drawText(text, bx, bty, uiBadgeTextPaint);
    }

    /** 处理 UI Bar 触摸事件 — 返回 true 表示已消费 */
    private boolean handleUITouch(float x, float y) {
        // The rectangles are null until the bottom bar is first drawn, so earlier taps fall
        // through. A hit is consumed even when the button is disabled or no listener is set, so it
        // never reaches honey or bees.
        if (uiRestartBtnRect != null && uiRestartBtnRect.contains(x, y)) {
            if (uiRestartEnabled && uiActionListener != null) {
                uiActionListener.onRestartClicked();
            }
            return true;
        }
        if (uiShuffleBtnRect != null && uiShuffleBtnRect.contains(x, y)) {
            if (uiShuffleEnabled && uiActionListener != null) {
                uiActionListener.onShuffleClicked();
            }
            return true;
        }
        if (uiHintBtnRect != null && uiHintBtnRect.contains(x, y)) {
            if (uiHintEnabled && uiActionListener != null) {
                uiActionListener.onHintClicked();
            }
            return true;
        }

        return false;
    }

    /**
     * Only the tick is removed and all state is kept. Because the clock uses wall time, the first
     * tick after resume counts just one second, however long the pause lasted.
     */
    public void pause() {
        handler.removeCallbacks(animRunnable);
    }

    public void resume() {
        // 避免重复投递导致多个动画循环
        handler.removeCallbacks(animRunnable);
        // Removing before posting keeps a resume after onSizeChanged from starting a second loop.
        handler.post(animRunnable);
    }

    /**
     * 切换皮肤后重新加载蜜蜂图片
     */
    public void reloadBeeSkin() {
        // The old bitmaps are recycled before the new ones are decoded, and drawBeeBitmap skips
        // recycled bitmaps. If a decode returns null, the field stays null and bees of that kind
        // are not drawn.
        BeeSkin skin = BeeSkinManager.getSelectedSkin(getContext());
        // 回收旧bitmap
        if (beeIdleBitmap != null && !beeIdleBitmap.isRecycled()) {
            beeIdleBitmap.recycle();
        }
        if (beeFlyBitmap != null && !beeFlyBitmap.isRecycled()) {
            beeFlyBitmap.recycle();
        }
        beeIdleBitmap = BitmapFactory.decodeResource(getResources(),
                skin.getIdleResId());
        beeFlyBitmap = BitmapFactory.decodeResource(getResources(),
                skin.getEffectiveFlyResId());
    }

    /**
     * 释放音效与图片资源
     */
    public void destroy() {
        // Passing null drops every pending post on this handler, not just the tick. gameReady
        // stays true, but with no tick nothing redraws unless something else invalidates.
        handler.removeCallbacksAndMessages(null);
        if (soundManager != null) {
            soundManager.release();
            // Every sound call in this class checks for null, so taps after destroy simply play
            // nothing.
            soundManager = null;
        }
        // 释放蜜蜂图片
        if (beeIdleBitmap != null && !beeIdleBitmap.isRecycled()) {
            beeIdleBitmap.recycle();
            beeIdleBitmap = null;
        }
        if (beeFlyBitmap != null && !beeFlyBitmap.isRecycled()) {
            beeFlyBitmap.recycle();
            beeFlyBitmap = null;
        }
    }

    /**
     * Returns null until the first onSizeChanged with a positive size.
     */
    public BeeHiveGame getGame() {
        return game;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * 初始化关卡模式
     * 尺寸未就绪时，在 onSizeChanged 中实际创建游戏实例
     */
    public void initForLevel(LevelManager.LevelParams params) {
        // 重置蜜蜂图片（使用用户选择的皮肤）
        reloadBeeSkin();
        // 重置状态
        this.pendingLevelParams = params;
        victoryFired = false;
        gameOverFired = false;
        victoryScreenActive = false;
        gameOverScreenActive = false;
        victoryHoneyBonus = 0;
        lastLives = 3;
        // 重置倒计时（4:30）
        countdownSeconds = LEVEL_TIME_LIMIT;
        countdownLastMs = 0;
        gameOverMessage = "没有血量了!";
        gameOverDueToTime = false;
        // The timer text is written directly as "⏱ 04:30", because the tick rewrites it only after
        // a decrement.
        uiTimerText = String.format("⏱ %02d:%02d", LEVEL_TIME_LIMIT / 60, LEVEL_TIME_LIMIT % 60);
        // 如果尺寸已经就绪，直接创建
        if (gameReady) {
            // Uses the current view size, which is set because gameReady is true. The tick already
            // running keeps going, so no new post is needed.
            int w = getWidth();
            int h = getHeight();
            game = new BeeHiveGame(w, h, density, params, honeyEnabled);
            levelMode = true;
            game.setUIBarHeights(uiTopBarHeight, uiBottomBarHeight);
            game.honeyCollected = globalHoney;
            beeDrawSize = game.hexRadius * 2.2f;
        }
    }

    /**
     * 以给定关卡参数直接重开全新游戏
     */
    public void restartLevel(LevelManager.LevelParams params) {
        // Before the view is sized, this only reloads the skin. pendingLevelParams is left
        // unchanged, so a later size change rebuilds from the params given to initForLevel.
        reloadBeeSkin();
        if (gameReady) {
            int w = getWidth();
            int h = getHeight();
            game = new BeeHiveGame(w, h, density, params, honeyEnabled);
            levelMode = true;
            game.setUIBarHeights(uiTopBarHeight, uiBottomBarHeight);
            game.honeyCollected = globalHoney;
            victoryFired = false;
            gameOverFired = false;
            victoryScreenActive = false;
            gameOverScreenActive = false;
            victoryHoneyBonus = 0;
            lastLives = 3;
            beeDrawSize = game.hexRadius * 2.2f;
            // 重置倒计时
            countdownSeconds = LEVEL_TIME_LIMIT;
            countdownLastMs = 0;
            gameOverMessage = "没有血量了!";
            uiTimerText = String.format("⏱ %02d:%02d", LEVEL_TIME_LIMIT / 60, LEVEL_TIME_LIMIT % 60);
        }
    }

    public void restartGame() {
        if (gameReady) {
            // Restarts the existing game in place, so its size and mode stay. Only the victory
            // flag and the free-mode dialog button are cleared here.
            game.restart();
            victoryFired = false;  // 重置胜利回调标志
            dialogBtnRect = null;
        }
    }

    /** 重新洗牌当前关卡并清除提示 */
    public void reshuffleGame() {
        if (gameReady) {
            // The hint is cleared after the shuffle, since the hinted bee may no longer be
            // relevant.
            game.reshuffle();
            game.clearHint();
        }
    }

    public boolean isLevelMode() {
        return levelMode;
    }

    /** 获取胜利界面用户操作：2=下一关, 3=返回主页 */
    public int getVictoryAction() {
        return victoryAction;
    }

    public boolean isVictoryScreenActive() {
        return victoryScreenActive;
    }

    // ── 失败界面访问器 ──
    public boolean isGameOverScreenActive() {
        return gameOverScreenActive;
    }

    /** 失败界面关闭后重置状态 */
    public void setGameOverScreenInactive() {
        // Clearing gameOverFired lets the same game fail again. In level mode, if the countdown is
        // still at zero, the next tick reopens the time-out popup.
        gameOverScreenActive = false;
        gameOverFired = false;  // 允许下一关重新触发
    }

    /** 失败后复活继续游戏 - 增加2分钟倒计时 */
    public void reviveFromTimeOut() {
        // Example: 0 seconds left becomes 120, shown as "⏱ 02:00". The stamp puts the next
        // decrement a full second away. Only the clock changes: a game whose own gameOver is set
        // reopens the no-lives popup on the next tick.
        gameOverScreenActive = false;
        gameOverFired = false;
        gameOverDueToTime = false;
        countdownSeconds += 120;  // 增加2分钟
        countdownLastMs = System.currentTimeMillis();
        uiTimerText = String.format("⏱ %02d:%02d", countdownSeconds / 60, countdownSeconds % 60);
    }

    /** 是否因超时失败 */
    public boolean isGameOverDueToTime() {
        return gameOverDueToTime;
    }

    // ── 全局蜂蜜访问器 ──

    public void setGlobalHoney(int honey) {
        // Pushed into the current game if there is one. Games built later also start from this
        // value.
        this.globalHoney = honey;
        if (game != null) {
            game.honeyCollected = honey;
        }
    }

    /**
     * Also passed to every game built later through the constructor, so the setting outlives
     * restarts and size changes.
     */
    public void setHoneyEnabled(boolean enabled) {
        this.honeyEnabled = enabled;
        if (game != null) {
            game.honeyEnabled = enabled;
        }
    }
}
