/*
 * Holds a bee's exit flight: its velocity, a phase flag, and the straight distance flown so far
 * against a limit. enterRandomPhase switches to phase 2 and keeps the same speed in a uniformly
 * random direction.
 */
package com.dormetia.beefly;

import java.util.Random;

/**
 * 飞走中的蜜蜂：先沿朝向直线飞行，再换一个随机方向飞出屏幕
 */
public class AnimatingBee {
    private static final Random RANDOM = new Random();

    final Bee bee;
    float vx, vy;
    /** 1 = 直线飞行阶段, 2 = 随机方向阶段 */
    int phase = 1;
    float straightTraveled;
    final float maxStraightDistance;

    public AnimatingBee(Bee bee, float vx, float vy, float maxStraightDistance) {
        this.bee = bee;
        this.vx = vx;
        this.vy = vy;
        this.maxStraightDistance = maxStraightDistance;
    }

    /** 离开直线阶段：保持速度，换一个随机方向 */
    void enterRandomPhase() {
        phase = 2;
        // Speed is the vector length, so only the heading changes; for example, vx 3 and vy 4 keep
        // a speed of 5.
        float speed = (float) Math.sqrt(vx * vx + vy * vy);
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        vx = (float) Math.cos(angle) * speed;
        vy = (float) Math.sin(angle) * speed;
    }
}
