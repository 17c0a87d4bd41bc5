/*
 * Runs the rules and per-frame state of a hex-grid puzzle. Bees sit on a randomly trimmed
 * hexagonal board, each facing one of six directions. A tapped bee leaves only if its flight line
 * is clear; otherwise it shakes and costs a life. A constructor sizes the cells to the canvas,
 * picks the board shape, centres it with calculateGridOffset and fills it through generateBees,
 * which keeps a bee only if validateAllFlyable still finds an order that empties the board. Taps
 * go through findBeeAt, tryFlyBee and tryCollectHoney, while updateAnimation advances entrance,
 * flight, particle, shake, combo and honey effects once per call, all sharing the fields below.
 */
package com.dormetia.beefly;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 蜂巢游戏逻辑
 */
public class BeeHiveGame {

    // 6个方向
    static final float[] DIR_ANGLES = {
        (float)(Math.PI / 6),           // 0: 30°  右下
        (float)(Math.PI / 2),           // 1: 90°  下
        (float)(5 * Math.PI / 6),       // 2: 150° 左下
        (float)(-5 * Math.PI / 6),      // 3: -150° 左上
        (float)(-Math.PI / 2),          // 4: -90° 上
        (float)(-Math.PI / 6)           // 5: -30° 右上
    };

    // 相邻格子偏移（偶数列和奇数列）
    static final int[][] NEIGHBORS_EVEN = {
        {1, -1}, {1, 0}, {0, 1}, {-1, 0}, {-1, -1}, {0, -1}
    };
    /**
     * Neighbour offsets are {columnDelta, rowDelta} pairs. Two tables are needed because odd
     * columns are drawn half a cell lower (see getCellCenterY). So from even column 2 the
     * upper-right neighbour is {1,-1}, row r-1 of column 3, while from odd column 3 it is {1,0},
     * row r of column 4.
     */
    static final int[][] NEIGHBORS_ODD = {
        {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}
    };

    /**
     * randomizeGridParams draws only odd sizes from this range: (11-7)/2+1 = 3 choices, giving 7,
     * 9 or 11 for rows and for columns independently.
     */
    static final int MIN_GRID = 7;
    static final int MAX_GRID = 11;

    // 难度相关
    int gridRows;
    int gridCols;
    /**
     * Largest hex distance from the centre cell that generateBoardPositions keeps; with an 11-wide
     * grid randomizeGridParams picks 4 or 5.
     */
    int hexFilterDist;
    /**
     * Fraction of board cells generateBees tries to fill; the level constructor overrides this
     * default.
     */
    float beeDensity = 0.6f;

    // --- 游戏状态 ---
    List<Bee> bees = new ArrayList<>();
    /**
     * Bees already marked dead that are still flying away; updateAnimation moves them and drops
     * them once they are far outside the canvas.
     */
    List<AnimatingBee> animatingBees = new ArrayList<>();
    /**
     * Short-lived effect dots; each frame adds 0.1 to their vertical speed and removes them when
     * life reaches zero.
     */
    List<Particle> particles = new ArrayList<>();

    List<int[]> boardPositions = new ArrayList<>(); // [row, col]
    float canvasWidth, canvasHeight;
    /**
     * hexRadius is the centre-to-vertex distance of a flat-topped cell; hexWidth is twice that,
     * and hexHeight, sqrt(3) times it, is the distance between vertically stacked centres.
     */
    float hexRadius, hexWidth, hexHeight;
    /**
     * Screen position of the centre of cell (0,0); every cell centre, bee target and hit test
     * derives from these through getCellCenterX/Y.
     */
    float offsetX, offsetY;

    boolean gameOver;
    boolean victory;
    /**
     * deadlock is true only inside updateHint while its reshuffle call runs; gameOver is set both
     * on victory and when lives run out.
     */
    boolean deadlock;
    Bee hintBee;
    /**
     * hintPulse grows by 0.1 per frame while hintBee is set and restarts at 0 whenever a hint is
     * requested or cleared.
     */
    float hintPulse;
    String statusMessage = "";
    Bee shakeBee;
    int shakeCount;
    /**
     * shakeBee is the bee whose flight failed; shakeCount counts down from 10 and shakeOffset
     * follows sin(shakeCount) * 5 until it resets to 0.
     */
    float shakeOffset;

    /**
     * The level constructor swaps this for a Random seeded from LevelParams, so the same seed
     * repeats board, directions and entrance paths.
     */
    Random random = new Random();

    // 入场动画
    boolean entranceActive;
    boolean spinActive;
    /**
     * spinProgress counts frames up to spinDuration; reshuffle ignores calls while spinActive is
     * set.
     */
    float spinProgress;
    float spinDuration = 40f;

    // 计时与奖励
    int elapsedTime;
    /**
     * hintUsed is set only when a hint actually found a bee; shuffleUsed is set by any reshuffle.
     * generateBees clears both.
     */
    boolean hintUsed;
    boolean shuffleUsed;
    /**
     * Heights reserved at the top and bottom; they narrow the band in which calculateGridOffset
     * centres the board vertically.
     */
    private float uiTopHeight = 0f;
    private float uiBottomHeight = 0f;

    // 生命系统
    int lives = 3;

    // 连击系统
    int comboCount;
    /**
     * Highest comboCount reached this round; comboCount itself resets on a failed tap or a
     * reshuffle.
     */
    int maxCombo;
    String comboText;
    /**
     * Frames since comboText was last set, stopped at comboTextDuration by updateAnimation.
     */
    int comboTextFrame;
    int comboTextDuration = 90;

    // 震屏
    int screenShakeFrames;
    /**
     * screenShakeFrames is set to screenShakeDuration on a 10-combo and drops by one per frame;
     * getScreenShakeMagnitude scales screenShakeMagnitude by the fraction left.
     */
    int screenShakeDuration = 20;
    float screenShakeMagnitude = 12f;

    // 蜂蜜系统
    List<int[]> honeyCells = new ArrayList<>();       // 蜂蜜位置 [row, col]
    int honeyCollected;           // 已收集蜂蜜总数
    List<Bee> honeyFlashBees = new ArrayList<>();     // 闪烁高亮的相邻蜜蜂
    int honeyFlashFrames;         // 闪烁剩余帧数
    List<HoneyFlyAnim> honeyFlyAnims = new ArrayList<>();  // 蜂蜜飞出动画
    /**
     * When false, generateBees places no honey and tryCollectHoney always returns -1.
     */
    boolean honeyEnabled;         // 本关是否开启蜂蜜系统

    /**
     * The seeded Random makes layout, directions and entrance paths repeat for the same seed.
     * Radius is the smaller of width*0.9/17 and height*0.9/(sqrt(3)*11.5): 11 flat-topped columns
     * span 10*1.5r + 2r = 17r, and 11 rows plus the half-cell column shift span 11.5*sqrt(3)*r.
     * The result is capped at 35 times density. Grid sizes must be set before
     * generateBoardPositions, which must run before the offset and the bees.
     */
    public BeeHiveGame(float canvasWidth, float canvasHeight, float density, LevelManager.LevelParams params, boolean honeyEnabled) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.random = new Random(params.seed);
        this.beeDensity = params.beeDensity;
        this.honeyEnabled = honeyEnabled;

        // 留10%边距，并限制最大格子半径
        hexRadius = Math.min(canvasWidth * 0.90f / 17f, canvasHeight * 0.90f / ((float) Math.sqrt(3) * 11.5f));
        float maxHexRadius = 35f * density;
        if (hexRadius > maxHexRadius) hexRadius = maxHexRadius;
        hexWidth = hexRadius * 2f;
        hexHeight = (float) (Math.sqrt(3) * hexRadius);

        this.gridRows = params.gridRows;
        this.gridCols = params.gridCols;
        this.hexFilterDist = params.hexFilterDist;

        generateBoardPositions();
        calculateGridOffset();
        generateBees();
    }

    /**
     * Same sizing as the level constructor, but grid size and board radius come from
     * randomizeGridParams using the unseeded Random, so layouts differ between games.
     */
    public BeeHiveGame(float canvasWidth, float canvasHeight, float density, boolean honeyEnabled) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.honeyEnabled = honeyEnabled;

        // 留10%边距，并限制最大格子半径
        hexRadius = Math.min(canvasWidth * 0.90f / 17f, canvasHeight * 0.90f / ((float) Math.sqrt(3) * 11.5f));
        float maxHexRadius = 35f * density;
        if (hexRadius > maxHexRadius) hexRadius = maxHexRadius;
        hexWidth = hexRadius * 2f;
        hexHeight = (float) (Math.sqrt(3) * hexRadius);

        randomizeGridParams();
        generateBoardPositions();
        calculateGridOffset();
        generateBees();
    }

    /**
     * Recentres the board once the caller reports its bar heights. Bees still flying in keep
     * interpolating toward their updated targets. Bees whose entrance has finished are moved
     * directly, because tap tests and honey positions use the new cell centres.
     */
    public void setUIBarHeights(float topHeight, float bottomHeight) {
        this.uiTopHeight = topHeight;
        this.uiBottomHeight = bottomHeight;
        calculateGridOffset();
        // 蜜蜂随新的偏移归位，与蜂蜜格和点击判定对齐
        for (Bee bee : bees) {
            bee.entranceTargetX = getCellCenterX(bee.col);
            bee.entranceTargetY = getCellCenterY(bee.row, bee.col);
            if (bee.entranceProgress >= 1f) {
                bee.x = bee.entranceTargetX;
                bee.y = bee.entranceTargetY;
            }
        }
    }

    /**
     * Example: 9 rows and 11 columns give maxDim 11, halfDim 5, minDist max(2,4)=4 and rangeLen 2,
     * so hexFilterDist is 4 or 5; a 7x7 grid gets 2 or 3.
     */
    private void randomizeGridParams() {
        gridRows = MIN_GRID + random.nextInt((MAX_GRID - MIN_GRID) / 2 + 1) * 2;
        gridCols = MIN_GRID + random.nextInt((MAX_GRID - MIN_GRID) / 2 + 1) * 2;
        int maxDim = Math.max(gridRows, gridCols);
        int halfDim = maxDim / 2;
        int minDist = Math.max(2, halfDim - 1);
        int rangeLen = Math.max(1, halfDim - minDist + 1);
        hexFilterDist = minDist + random.nextInt(rangeLen);
    }

    /**
     * Keeps cells whose distance max(|dq|,|dr|,|dq+dr|) from the centre cell is within
     * hexFilterDist, always keeps the centre, then drops a random 5–15% of the rest. On a 7x7 grid
     * with distance 3 the centre is (3,3): row 0 col 6 gives dq=3, dr=-3, ds=0, distance 3, and
     * stays, while row 0 col 0 gives ds=6 and is cut.
     */
    private void generateBoardPositions() {
        boardPositions.clear();
        int centerRow = gridRows / 2;
        int centerCol = gridCols / 2;
        List<int[]> allPositions = new ArrayList<>();

        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int dq = col - centerCol;
                int dr = row - centerRow;
                int ds = -(dq + dr);
                int dist = Math.max(Math.abs(dq), Math.max(Math.abs(dr), Math.abs(ds)));
                if (dist <= hexFilterDist) {
                    if (row == centerRow && col == centerCol) {
                        // 中心点总是纳入
                        boardPositions.add(new int[]{row, col});
                    } else {
                        allPositions.add(new int[]{row, col});
                    }
                }
            }
        }

        // After shuffling, the dropped cells are simply the first removeCount entries; with 30
        // candidates and a draw of 0.5 the rate is 0.05+0.05 = 0.10, so 3 are skipped.
        Collections.shuffle(allPositions, random);
        int removeCount = (int) (allPositions.size() * (0.05 + random.nextFloat() * 0.10));
        for (int i = removeCount; i < allPositions.size(); i++) {
            boardPositions.add(allPositions.get(i));
        }

        // 兜底：确保至少有8个有效格子
        int minRequired = 8;
        // If too few remain, cells are taken back from the end of the removed block, min(needed,
        // removeCount) of them, so a board with few removed cells can still end below eight.
        if (boardPositions.size() < minRequired) {
            int needed = minRequired - boardPositions.size();
            int addFrom = Math.max(0, removeCount - needed);
            boardPositions.addAll(allPositions.subList(addFrom, removeCount));
        }
    }

    /**
     * Finds the pixel bounding box of the kept cells relative to cell (0,0), using the same layout
     * formulas as getCellCenterX/Y, and shifts it so the box is centred horizontally. Only kept
     * cells count, so trimmed edges do not skew the centring.
     */
    private void calculateGridOffset() {
        float minCellX = Float.MAX_VALUE;
        float maxCellX = Float.MIN_VALUE;
        float minCellY = Float.MAX_VALUE;
        float maxCellY = Float.MIN_VALUE;

        for (int[] pos : boardPositions) {
            int row = pos[0];
            int col = pos[1];
            float cellX = col * hexWidth * 0.75f;
            float cellY = row * hexHeight + (col % 2 == 1 ? hexHeight / 2f : 0f);
            minCellX = Math.min(minCellX, cellX - hexRadius);
            maxCellX = Math.max(maxCellX, cellX + hexRadius);
            minCellY = Math.min(minCellY, cellY - hexHeight / 2f);
            maxCellY = Math.max(maxCellY, cellY + hexHeight / 2f);
        }

        float gridWidth = maxCellX - minCellX;
        float gridHeight = maxCellY - minCellY;
        offsetX = (canvasWidth - gridWidth) / 2f - minCellX;
        // Centres the grid vertically between the top and bottom UI bars. Bee coordinates are
        // computed from these offsets in generateBees, and setUIBarHeights moves them along.
        offsetY = uiTopHeight + (canvasHeight - uiTopHeight - uiBottomHeight) / 2f - gridHeight / 2f - minCellY;
    }

    /**
     * Columns are 1.5 radii apart so flat-topped cells interlock; this spacing must match the one
     * in calculateGridOffset.
     */
    float getCellCenterX(int col) {
        return offsetX + col * hexWidth * 0.75f;
    }

    /**
     * Odd columns sit half a cell height lower, which is why neighbour lookup depends on column
     * parity.
     */
    float getCellCenterY(int row, int col) {
        return offsetY + row * hexHeight + (col % 2 == 1 ? hexHeight / 2f : 0f);
    }

    /**
     * Builds a flat-topped hexagon with vertices every 60 degrees starting at angle 0, so the left
     * and right extremes are vertices at centreX ± hexRadius; a new Path is allocated on every
     * call.
     */
    Path getHexPath(float centerX, float centerY) {
        Path path = new Path();
        for (int i = 0; i < 6; i++) {
            float angle = (float) (Math.PI / 3 * i);
            float x = centerX + hexRadius * (float) Math.cos(angle);
            float y = centerY + hexRadius * (float) Math.sin(angle);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /**
     * Returns a fresh {row, col} for the neighbour at this index of the offset tables, or null
     * when it falls outside the grid or on a cell trimmed from boardPositions, found by a linear
     * scan. Index order follows NEIGHBORS_EVEN/ODD, not DIR_ANGLES; the callers here loop over all
     * six.
     */
    int[] getNeighbor(int row, int col, int direction) {
        int[][] offsets = (col % 2 == 0) ? NEIGHBORS_EVEN : NEIGHBORS_ODD;
        int[] offset = offsets[direction];
        int newCol = col + offset[0];
        int newRow = row + offset[1];
        if (newRow < 0 || newRow >= gridRows) return null;
        if (newCol < 0 || newCol >= gridCols) return null;
        for (int[] pos : boardPositions) {
            if (pos[0] == newRow && pos[1] == newCol) {
                return new int[]{newRow, newCol};
            }
        }
        return null;
    }

    /**
     * Resets all round state and refills the board. For each shuffled cell, directions are tried
     * in random order and the first one that keeps validateAllFlyable true is kept. If none of the
     * six works the cell stays empty, so fewer bees than the target may be placed.
     */
    void generateBees() {
        bees.clear();
        animatingBees.clear();
        particles.clear();
        gameOver = false;
        victory = false;
        deadlock = false;
        hintBee = null;
        statusMessage = "";
        shakeBee = null;
        // 重置计时与奖励状态
        elapsedTime = 0;
        hintUsed = false;
        shuffleUsed = false;
        // 重置生命和连击
        lives = 3;
        comboCount = 0;
        maxCombo = 0;
        comboText = null;
        comboTextFrame = 0;

        screenShakeFrames = 0;

        // 重置蜂蜜状态
        honeyCells.clear();

        honeyFlashBees.clear();
        honeyFlashFrames = 0;
        honeyFlyAnims.clear();

        // Copies boardPositions so shuffling does not reorder the board list itself; with 40 cells
        // at density 0.6 the target is 24 bees.
        List<int[]> targetPositions = new ArrayList<>(boardPositions);
        Collections.shuffle(targetPositions, random);
        int targetBeeCount = (int) (targetPositions.size() * beeDensity);
        int actualCount = 0;

        for (int[] pos : targetPositions) {
            if (actualCount >= targetBeeCount) break;
            int[] dirs = {0, 1, 2, 3, 4, 5};
            shuffleArray(dirs);
            for (int dir : dirs) {
                Bee bee = new Bee(pos[0], pos[1], dir);
                // Bees must sit at their real cell centres before validation, because the fly test
                // works in pixel positions.
                bee.x = getCellCenterX(pos[1]);
                bee.y = getCellCenterY(pos[0], pos[1]);
                bees.add(bee);
                if (validateAllFlyable(bees)) {
                    actualCount++;
                    break;
                } else {
                    bees.remove(bee);
                }
            }
        }

        // 入场动画：蜜蜂从画面外飞入目标位置
        entranceActive = true;
        // Only after validation does each cell centre become the entrance target, with the bee
        // starting three radii beyond a random canvas edge.
        for (int i = 0; i < bees.size(); i++) {
            Bee bee = bees.get(i);
            bee.entranceTargetX = bee.x;
            bee.entranceTargetY = bee.y;

            // 从随机边缘入场
            int edge = random.nextInt(4); // 0=上, 1=下, 2=左, 3=右
            switch (edge) {
                case 0: // 上方
                    bee.entranceStartX = random.nextFloat() * canvasWidth;
                    bee.entranceStartY = -hexRadius * 3f;
                    break;
                case 1: // 下方
                    bee.entranceStartX = random.nextFloat() * canvasWidth;
                    bee.entranceStartY = canvasHeight + hexRadius * 3f;
                    break;
                case 2: // 左方
                    bee.entranceStartX = -hexRadius * 3f;
                    bee.entranceStartY = random.nextFloat() * canvasHeight;
                    break;
                default: // 右方
                    bee.entranceStartX = canvasWidth + hexRadius * 3f;
                    bee.entranceStartY = random.nextFloat() * canvasHeight;
                    break;
            }
            bee.x = bee.entranceStartX;
            bee.y = bee.entranceStartY;
            bee.entranceProgress = 0f;
            // For example, bee i=9 waits 18 plus 0–4 frames, so 18–22 frames.
            bee.entranceDelay = i * 2 + random.nextInt(5); // 错开入场时间
        }

        // 放置蜂蜜（需在蜜蜂生成后，确保不重叠）
        if (honeyEnabled) {
            placeHoney();
        }

        statusMessage = "剩余 " + getAliveCount() + " 只蜜蜂";
    }

    /**
     * Checks that the given bees can all leave by repeatedly removing the first bee able to fly.
     * Order does not matter: canFlyInternal fails only on a living bee, and removing bees only
     * clears paths, so this greedy pass empties the board whenever any order would. It flips alive
     * flags on the b.copy() results and caps the loop at n² passes, at least the n removals
     * needed.
     */
    boolean validateAllFlyable(List<Bee> beeList) {
        List<Bee> testList = new ArrayList<>();
        for (Bee b : beeList) testList.add(b.copy());
        int aliveCount = 0;
        for (Bee b : testList) if (b.alive) aliveCount++;
        int flown = 0;
        int maxIter = testList.size() * testList.size();
        for (int i = 0; i < maxIter; i++) {
            Bee flyable = null;
            for (Bee b : testList) {
                if (b.alive && canFlyInternal(b, testList)) {
                    flyable = b;
                    break;
                }
            }
            if (flyable == null) break;
            flyable.alive = false;
            flown++;
        }
        return flown >= aliveCount;
    }

    /**
     * Samples the flight line in hexRadius steps, with the first check two radii from the bee's
     * centre, for up to 20 samples. It succeeds when a sample passes more than one radius beyond
     * the canvas or all 20 are clear. It fails when a sample comes within 0.8 radii of another
     * living bee. Each direction points at a neighbour centre sqrt(3)≈1.73 radii away, so a bee in
     * the adjacent cell is 0.27 radii from the first sample and blocks.
     */
    private boolean canFlyInternal(Bee bee, List<Bee> beeList) {
        float angle = DIR_ANGLES[bee.direction];
        float stepX = (float) Math.cos(angle) * hexRadius;
        float stepY = (float) Math.sin(angle) * hexRadius;
        float x = bee.x + stepX;
        float y = bee.y + stepY;
        for (int i = 0; i < 20; i++) {
            x += stepX;
            y += stepY;
            if (x < -hexRadius || x > canvasWidth + hexRadius
                    || y < -hexRadius || y > canvasHeight + hexRadius) {
                return true;
            }
            for (Bee other : beeList) {
                if (other != bee && other.alive) {
                    if (distance(x, y, other.x, other.y) < hexRadius * 0.8f) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * In-place Fisher–Yates shuffle drawing from the game's Random, so seeded levels repeat the
     * same direction order.
     */
    private void shuffleArray(int[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    public boolean canFly(Bee bee) {
        return canFlyInternal(bee, bees);
    }

    /**
     * A dead bee returns false with no penalty. On success the bee dies at once, so later fly
     * checks ignore it. The combo rises and the bee is handed to an AnimatingBee moving 24 pixels
     * per update, straight for three radii; from combo 5 on, particles grow to 40. On failure a
     * 10-frame shake starts, a life is lost and the combo resets; at zero lives the round ends.
     */
    public boolean tryFlyBee(Bee bee) {
        if (!bee.alive) return false;
        if (canFly(bee)) {
            bee.alive = false;
            // 连击递增
            comboCount++;
            if (comboCount > maxCombo) maxCombo = comboCount;
            triggerCombo();

            float angle = DIR_ANGLES[bee.direction];
            float vx = (float) Math.cos(angle) * 24f;
            float vy = (float) Math.sin(angle) * 24f;
            float maxDist = hexRadius * 3f;
            animatingBees.add(new AnimatingBee(bee, vx, vy, maxDist));
            spawnParticles(bee.x, bee.y, comboCount >= 5);
            int remaining = getAliveCount();
            if (remaining == 0 && lives > 0) {
                // 通关结算：剩余蜂蜜全部计入总数
                if (honeyEnabled) {
                    honeyCollected += honeyCells.size();
                    honeyCells.clear();
                }
                // 仅在无生命耗尽时才算通关（如果 lives==0 但蜜蜂也飞完了，不算胜利）
                victory = true;
                gameOver = true;
                statusMessage = "恭喜通关！";
                spawnVictoryParticles(bee.x, bee.y);
            } else {
                statusMessage = "剩余 " + remaining + " 只蜜蜂";
            }
            return true;
        } else {
            shakeBee = bee;
            shakeCount = 10;

            lives--;
            comboCount = 0;  // 碰撞打断连击
            if (lives <= 0) {
                lives = 0;
                gameOver = true;
                statusMessage = "血量耗尽！";
            }
            return false;
        }
    }

    /**
     * Banner for the new comboCount: 2, 5 and 10 get fixed words, and 10 also starts the screen
     * shake. Any other count above 2 shows e.g. "Combo x3!", and a count of 1 clears it.
     * comboTextFrame restarts only when a banner is set.
     */
    private void triggerCombo() {
        if (comboCount == 2) {
            comboText = "Good!";
        } else if (comboCount == 5) {
            comboText = "Great!";
        } else if (comboCount == 10) {
            comboText = "Amazing!";
            screenShakeFrames = screenShakeDuration;
        } else if (comboCount > 2) {
            comboText = "Combo x" + comboCount + "!";
        } else {
            comboText = null;
        }
        if (comboText != null) {
            comboTextFrame = 0;
        }
    }

    /**
     * Searches from the end of the list, so among overlapping bees the last added wins; the tap
     * must land within 0.8 radii of a living bee's current position.
     */
    public Bee findBeeAt(float x, float y) {
        for (int i = bees.size() - 1; i >= 0; i--) {
            Bee bee = bees.get(i);
            if (!bee.alive) continue;
            if (distance(x, y, bee.x, bee.y) < hexRadius * 0.8f) {
                return bee;
            }
        }
        return null;
    }

    /**
     * Rerolls grid size and board radius with randomizeGridParams even for a game built from
     * LevelParams, then rebuilds board, offset and bees in the same order as the constructors.
     */
    public void restart() {
        randomizeGridParams();
        generateBoardPositions();
        calculateGridOffset();
        generateBees();
    }

    /**
     * Ignored while a spin runs. Tries up to 100 random direction sets for the living bees and
     * stops at the first one validateAllFlyable accepts; after 100 failures the last random set
     * stays. It then starts a 40-frame spin and clears the combo and the hint.
     */
    public void reshuffle() {
        if (spinActive) return;
        List<Bee> alive = new ArrayList<>();
        for (Bee b : bees) if (b.alive) alive.add(b);
        for (int attempt = 0; attempt < 100; attempt++) {
            // Only living bees are passed, since flown bees no longer block anything.
            for (Bee b : alive) b.direction = random.nextInt(6);
            if (validateAllFlyable(alive)) break;
        }
        spinActive = true;
        spinProgress = 0f;
        spinDuration = 40f;
        // 标记道具使用
        shuffleUsed = true;
        // 重置连击
        comboCount = 0;
        hintBee = null;
        statusMessage = "剩余 " + getAliveCount() + " 只蜜蜂";
    }

    public int getAliveCount() {
        int count = 0;
        for (Bee b : bees) if (b.alive) count++;
        return count;
    }

    /**
     * First living bee in list order that can fly, or null when none can; updateHint treats null
     * with bees left as a deadlock.
     */
    public Bee findFlyableBee() {
        for (Bee bee : bees) {
            if (!bee.alive) continue;
            if (canFly(bee)) return bee;
        }
        return null;
    }

    // --- 动画更新 ---
    public void updateAnimation() {
        // 入场动画
        if (entranceActive) {
            // Each living bee first counts down its delay, then gains 0.03 progress per frame, so
            // it lands after about 34 frames; the cubic ease at t=0.5 gives 1-0.125 = 0.875 of the
            // way.
            boolean allDone = true;
            for (Bee bee : bees) {
                if (!bee.alive) continue;
                if (bee.entranceDelay > 0) {
                    bee.entranceDelay--;
                    allDone = false;
                    continue;
                }
                if (bee.entranceProgress < 1f) {
                    allDone = false;
                    bee.entranceProgress += 0.03f;
                    if (bee.entranceProgress > 1f) bee.entranceProgress = 1f;
                    // ease-out cubic
                    float t = bee.entranceProgress;
                    float ease = 1f - (1f - t) * (1f - t) * (1f - t);
                    bee.x = bee.entranceStartX + (bee.entranceTargetX - bee.entranceStartX) * ease;
                    bee.y = bee.entranceStartY + (bee.entranceTargetY - bee.entranceStartY) * ease;
                }
            }
            // entranceActive stays on until a frame in which no living bee had any delay or
            // progress left.
            if (allDone) {
                entranceActive = false;
            }
        }

        // 洗牌旋转动画
        if (spinActive) {
            // The spin only counts frames; direction changes were already applied by reshuffle.
            spinProgress += 1f;
            if (spinProgress >= spinDuration) {
                spinActive = false;
                spinProgress = spinDuration;
            }
        }

        // 入场动画期间跳过其余更新
        if (entranceActive) return;

        // Reached only after the entrance ends, so flights, particles, shakes, combo text and
        // honey effects stay frozen during it. Phase-1 bees count distance until
        // maxStraightDistance: 3 radii, e.g. 90 px at radius 30, takes 4 frames at 24 px per
        // frame. They then switch through enterRandomPhase; in the other phase they are dropped
        // more than two radii outside the canvas.
        List<AnimatingBee> toRemove = new ArrayList<>();
        for (AnimatingBee ab : animatingBees) {
            ab.bee.x += ab.vx;
            ab.bee.y += ab.vy;

            if (ab.phase == 1) {
                float speed = (float) Math.sqrt(ab.vx * ab.vx + ab.vy * ab.vy);
                ab.straightTraveled += speed;
                if (ab.straightTraveled >= ab.maxStraightDistance) {
                    ab.enterRandomPhase();
                }
            } else {
                if (ab.bee.x < -hexRadius * 2 || ab.bee.x > canvasWidth + hexRadius * 2
                        || ab.bee.y < -hexRadius * 2 || ab.bee.y > canvasHeight + hexRadius * 2) {
                    toRemove.add(ab);
                }
            }
        }
        animatingBees.removeAll(toRemove);

        List<Particle> toRemoveP = new ArrayList<>();
        for (Particle p : particles) {
            p.x += p.vx;
            p.y += p.vy;
            // Gravity adds 0.1 to vertical speed each frame; removals are collected first so the
            // list is not changed while it is iterated.
            p.vy += 0.1f;
            p.life -= p.decay;
            if (p.life <= 0) toRemoveP.add(p);
        }
        particles.removeAll(toRemoveP);

        if (shakeBee != null) {
            shakeCount--;
            // shakeCount runs 9 down to 0, giving an oscillating offset of at most 5 pixels.
            shakeOffset = (float) (Math.sin(shakeCount) * 5);
            if (shakeCount <= 0) {
                shakeBee = null;
                shakeOffset = 0;
            }
        }

        if (hintBee != null) {
            hintPulse += 0.1f;
        }

        // 连击文字动画
        if (comboText != null && comboTextFrame < comboTextDuration) {
            comboTextFrame++;
        }

        // 震屏计数
        if (screenShakeFrames > 0) {
            screenShakeFrames--;
        }

        // 蜂蜜闪烁倒计时
        if (honeyFlashFrames > 0) {
            honeyFlashFrames--;
            if (honeyFlashFrames <= 0) {
                honeyFlashBees.clear();
            }
        }

        // 蜂蜜飞出动画更新
        List<HoneyFlyAnim> toRemoveHoneyFly = new ArrayList<>();
        for (HoneyFlyAnim anim : honeyFlyAnims) {
            anim.frame++;
            // Example at frame 20 of 40: t=0.5, ease 0.25, scale 1-0.175 = 0.825; at the end scale
            // is 0.3 and opacity 0.6.
            float t = Math.min((float) anim.frame / anim.duration, 1f);
            // ease-in quadratic (加速飞出)
            float ease = t * t;
            anim.x = anim.startX + (anim.targetX - anim.startX) * ease;
            anim.y = anim.startY + (anim.targetY - anim.startY) * ease;
            anim.scale = 1f - ease * 0.7f;
            anim.opacity = 1f - ease * 0.4f;
            if (anim.frame >= anim.duration) {
                toRemoveHoneyFly.add(anim);
            }
        }
        honeyFlyAnims.removeAll(toRemoveHoneyFly);
    }

    /**
     * Burst at a flown bee: 15 dots, or 40 with six ARGB colours and 1.6x speed when combo is
     * true. Speed is 1–4 times speedMul, and decay of 0.02–0.05 per frame gives lifetimes of 20–50
     * frames. lifeMul scales only the last constructor argument, not the decay.
     */
    private void spawnParticles(float x, float y, boolean combo) {
        int count = combo ? 40 : 15;
        int[] colors = combo
                ? new int[]{0xFFFFD700, 0xFFFF4444, 0xFFFFAA00, 0xFFFF6600, 0xFF00FF00, 0xFF44BBFF}
                : new int[]{0xFFFFD700, 0xFFFF4444, 0xFFFFAA00};
        float speedMul = combo ? 1.6f : 1.0f;
        float lifeMul = combo ? 1.5f : 1.0f;

        for (int i = 0; i < count; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = (random.nextFloat() * 3f + 1f) * speedMul;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed;
            float decay = 0.02f + random.nextFloat() * 0.03f;
            int color = colors[random.nextInt(colors.length)];
            particles.add(new Particle(x, y, vx, vy, 1f, decay, color, lifeMul * (2f + random.nextFloat() * 4f)));
        }
    }

    /**
     * Victory burst of 180 particles: 60 from the last bee, 80 from the canvas centre biased
     * upward by 2, and 40 at random spots biased upward by 1. The lower decay keeps them longer;
     * 0.003 lasts about 333 frames.
     */
    private void spawnVictoryParticles(float bx, float by) {
        int[] colors = {0xFFFFD700, 0xFFFF4444, 0xFFFFAA00, 0xFFFF6600, 0xFF00FF00, 0xFF44BBFF};
        float cx = canvasWidth / 2f;
        float cy = canvasHeight / 2f;
        // 从最后一只蜜蜂的位置向外爆发
        for (int i = 0; i < 60; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = 2f + random.nextFloat() * 8f;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed;
            float decay = 0.005f + random.nextFloat() * 0.015f;
            int color = colors[random.nextInt(colors.length)];
            particles.add(new Particle(bx, by, vx, vy, 1f, decay, color, 3f + random.nextFloat() * 8f));
        }
        // 从画面中心向外喷射
        for (int i = 0; i < 80; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = 3f + random.nextFloat() * 10f;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed - 2f;
            float decay = 0.003f + random.nextFloat() * 0.012f;
            int color = colors[random.nextInt(colors.length)];
            particles.add(new Particle(cx, cy, vx, vy, 1f, decay, color, 4f + random.nextFloat() * 10f));
        }
        // 在画面随机位置散落
        for (int i = 0; i < 40; i++) {
            float edgeX = random.nextFloat() * canvasWidth;
            float edgeY = random.nextFloat() * canvasHeight;
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = 1f + random.nextFloat() * 4f;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed - 1f;
            float decay = 0.008f + random.nextFloat() * 0.015f;
            int color = colors[random.nextInt(colors.length)];
            particles.add(new Particle(edgeX, edgeY, vx, vy, 1f, decay, color, 2f + random.nextFloat() * 6f));
        }
    }

    /**
     * Does nothing once the round is over. The hint counts as used only when a bee is found. When
     * none can fly but some remain, it sets deadlock around a reshuffle call, which is skipped if
     * a spin is already running.
     */
    public void updateHint() {
        if (gameOver) return;
        Bee hint = findFlyableBee();
        hintBee = hint;
        hintPulse = 0f;

        // 标记提示道具已使用
        if (hint != null) {
            hintUsed = true;
        }

        if (hint == null && getAliveCount() > 0) {
            deadlock = true;
            statusMessage = "死局！正在洗牌...";
            reshuffle();
            deadlock = false;
        }
    }

    public void clearHint() {
        hintBee = null;
        hintPulse = 0f;
    }

    // --- 蜂蜜系统 ---

    /**
     * 放置蜂蜜：在地图空位上放 1-2 滴蜂蜜（需在 generateBees 中调用）
     */
    private void placeHoney() {
        // Free cells are board cells without a living bee; 1 or 2 are chosen, fewer if the board
        // has no room, and they are new arrays rather than boardPositions entries.
        honeyCells.clear();
        // 收集所有空位 [row, col]
        List<int[]> emptyCells = new ArrayList<>();
        for (int[] pos : boardPositions) {
            // 跳过被蜜蜂占据的位置
            boolean occupied = false;
            for (Bee b : bees) {
                if (b.alive && b.row == pos[0] && b.col == pos[1]) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                emptyCells.add(new int[]{pos[0], pos[1]});
            }
        }
        // 放 1-2 滴蜂蜜
        int count = 1 + random.nextInt(2); // 1 或 2
        Collections.shuffle(emptyCells, random);
        for (int i = 0; i < Math.min(count, emptyCells.size()); i++) {
            honeyCells.add(emptyCells.get(i));
        }
    }

    /**
     * 检查蜂蜜是否被蜜蜂堵住（任一相邻格有蜜蜂即视为被堵）
     */
    boolean isHoneyBlocked(int[] honeyCell) {
        // Only on-board neighbours count, so honey at the edge can still be blocked through its
        // remaining neighbours.
        int row = honeyCell[0], col = honeyCell[1];
        for (int dir = 0; dir < 6; dir++) {
            int[] nb = getNeighbor(row, col, dir);
            if (nb == null) continue; // 边界外视为空
            for (Bee b : bees) {
                if (b.alive && b.row == nb[0] && b.col == nb[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取蜂蜜相邻的所有蜜蜂
     */
    List<Bee> getAdjacentBees(int[] honeyCell) {
        // Uses the same neighbour scan as isHoneyBlocked, so the flashed bees are exactly the ones
        // blocking.
        List<Bee> adjacent = new ArrayList<>();
        int row = honeyCell[0], col = honeyCell[1];
        for (int dir = 0; dir < 6; dir++) {
            int[] nb = getNeighbor(row, col, dir);
            if (nb == null) continue;
            for (Bee b : bees) {
                if (b.alive && b.row == nb[0] && b.col == nb[1]) {
                    adjacent.add(b);
                }
            }
        }
        return adjacent;
    }

    /**
     * 尝试收集蜂蜜，返回 1=收集成功，0=被堵住，-1=未命中蜂蜜
     */
    public int tryCollectHoney(float screenX, float screenY) {
        if (!honeyEnabled) return -1;
        int[] hit = findHoneyAt(screenX, screenY);
        if (hit == null) return -1;

        if (!isHoneyBlocked(hit)) {
            // 可收集：从列表移除，增加计数
            honeyCells.remove(hit);
            honeyCollected++;
            // 粒子效果
            float hx = getCellCenterX(hit[1]);
            float hy = getCellCenterY(hit[0], hit[1]);
            spawnHoneyParticles(hx, hy);
            // 启动收集飞出动画（飞向屏幕顶部中央）
            float targetX = canvasWidth * 0.5f;
            float targetY = -hexRadius;
            honeyFlyAnims.add(new HoneyFlyAnim(hx, hy, targetX, targetY));
            return 1;
        } else {
            // 被堵：闪烁相邻蜜蜂
            honeyFlashBees = getAdjacentBees(hit);
            honeyFlashFrames = 30;
            return 0;
        }
    }

    /**
     * 查找触摸位置对应的蜂蜜格
     */
    private int[] findHoneyAt(float screenX, float screenY) {
        // Uses the same 0.8-radius tap tolerance as findBeeAt, checked against each honey cell's
        // centre.
        for (int[] hc : honeyCells) {
            float cx = getCellCenterX(hc[1]);
            float cy = getCellCenterY(hc[0], hc[1]);
            if (distance(screenX, screenY, cx, cy) < hexRadius * 0.8f) {
                return hc;
            }
        }
        return null;
    }

    /**
     * 蜂蜜收集粒子特效
     */
    private void spawnHoneyParticles(float x, float y) {
        // 20 golden dots with an upward bias of 2 and decay of 0.015–0.035, so they last about
        // 29–67 frames.
        int[] colors = {0xFFFFD700, 0xFFFFAA00, 0xFFFFE4B5};
        for (int i = 0; i < 20; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = 1f + random.nextFloat() * 3f;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed - 2f;
            float decay = 0.015f + random.nextFloat() * 0.02f;
            int color = colors[random.nextInt(colors.length)];
            particles.add(new Particle(x, y, vx, vy, 1f, decay, color, 2f + random.nextFloat() * 4f));
        }
    }

    // --- 工具 ---
    float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * One honey drop flying to the top; updateAnimation derives x, y, scale and opacity from frame
     * over duration frames.
     */
    static class HoneyFlyAnim {
        float startX, startY, targetX, targetY;
        float x, y;
        int frame;
        int duration = 40; // 帧数
        float scale = 1f;
        float opacity = 1f;

        HoneyFlyAnim(float sx, float sy, float tx, float ty) {
            this.startX = sx; this.startY = sy;
            this.targetX = tx; this.targetY = ty;
            this.x = sx; this.y = sy;
            this.frame = 0;
        }
    }

    // --- 对外查询 ---
    public int getElapsedTime() { return elapsedTime; }
    public boolean isHintUsed() { return hintUsed; }
    public boolean isShuffleUsed() { return shuffleUsed; }
    public int getLives() { return lives; }
    public int getComboCount() { return comboCount; }
    public int getMaxCombo() { return maxCombo; }
    public String getComboText() { return comboText; }
    public int getComboTextFrame() { return comboTextFrame; }
    public int getComboTextDuration() { return comboTextDuration; }
    /**
     * Falls off linearly: 12 at the start of the 20-frame shake, 6 with 10 frames left, and 0 once
     * it is over.
     */
    public float getScreenShakeMagnitude() {
        if (screenShakeFrames <= 0) return 0;
        float progress = (float) screenShakeFrames / screenShakeDuration;
        return screenShakeMagnitude * progress;
    }

    // 蜂蜜对外查询
    public int getHoneyCollected() { return honeyCollected; }
    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the honey
     * state.
     */
    public List<int[]> getHoneyCells() { return honeyCells; }
    public List<Bee> getHoneyFlashBees() { return honeyFlashBees; }
    public int getHoneyFlashFrames() { return honeyFlashFrames; }
    public List<HoneyFlyAnim> getHoneyFlyAnims() { return honeyFlyAnims; }

    // 计时器
    public void updateElapsedTime() {
        // Adds one tick per call only while the round runs and the entrance has finished; the tick
        // length depends on how often the caller invokes it.
        if (!gameOver && !entranceActive) {
            elapsedTime++;
        }
    }
}
