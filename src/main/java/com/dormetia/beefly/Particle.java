/*
 * Holds plain mutable data for one effect particle. The constructor only stores its eight values;
 * the class has no behaviour of its own.
 */
package com.dormetia.beefly;

/**
 * 特效粒子：位置、速度、剩余寿命(1 → 0)、每帧衰减、颜色与半径
 */
public class Particle {
    float x, y;
    float vx, vy;
    float life;
    float decay;
    int color;
    float size;

    public Particle(float x, float y, float vx, float vy, float life, float decay, int color, float size) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.life = life;
        this.decay = decay;
        this.color = color;
        this.size = size;
    }
}
