/*
 * Keeps one bee's board cell, heading, drawn position, size, opacity and alive flag, plus the
 * start, target, progress and delay of its entrance animation. copy duplicates all of these into a
 * separate object.
 */
package com.dormetia.beefly;

/**
 * 棋盘上的一只蜜蜂：所在格子、朝向、屏幕位置与入场动画状态
 */
public class Bee {
    int row;
    int col;
    int direction;
    float x, y;
    boolean alive = true;
    float scale = 1f;
    float opacity = 1f;

    // 入场动画
    float entranceStartX, entranceStartY;
    float entranceTargetX, entranceTargetY;
    float entranceProgress;
    int entranceDelay;

    public Bee(int row, int col, int direction) {
        this.row = row;
        this.col = col;
        this.direction = direction;
    }

    /**
     * An independent bee with the same state, so that trial flights never touch the board.
     */
    Bee copy() {
        // Every field is copied one by one, so any field added to Bee must also be added here.
        Bee b = new Bee(row, col, direction);
        b.x = x;
        b.y = y;
        b.alive = alive;
        b.scale = scale;
        b.opacity = opacity;
        b.entranceStartX = entranceStartX;
        b.entranceStartY = entranceStartY;
        b.entranceTargetX = entranceTargetX;
        b.entranceTargetY = entranceTargetY;
        b.entranceProgress = entranceProgress;
        b.entranceDelay = entranceDelay;
        return b;
    }
}
