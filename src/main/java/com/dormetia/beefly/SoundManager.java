/*
 * Handles the game's audio and haptics: looping background music through MediaPlayer, two
 * preloaded short effects through a SoundPool, a synthesized buzz through a one-shot AudioTrack,
 * and a short vibration. Three on/off switches are read from private SharedPreferences at
 * construction and written back by the setters, and each play method checks its switch first. The
 * SoundPool is built in the constructor, and release() stops the music and frees the pool.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

/**
 * 音频管理器 —— 使用 MediaPlayer (BGM)、SoundPool (音效)、AudioTrack (程序化音效) 播放
 */
public class SoundManager {
    private static final String PREFS = "beefly_sound";
    private static final String KEY_BGM = "bgm_enabled";
    private static final String KEY_SFX = "sfx_enabled";

    private final Context context;
    private final SharedPreferences prefs;
    private MediaPlayer bgmPlayer;
    private SoundPool soundPool;
    /**
     * Starts at -1; playFly and playPass skip playback unless the ID is positive.
     */
    private int flySoundId = -1;
    private int passSoundId = -1;

    private boolean bgmEnabled;
    private boolean sfxEnabled;
    
    // 震动开关
    private static final String KEY_VIBRATE = "vibrate_enabled";
    private boolean vibrateEnabled;

    // 失败音采样率
    private static final int SAMPLE_RATE = 22050;

    public SoundManager(Context context) {
        // Holds the application context so the manager does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // All three switches default to on when nothing is stored yet.
        this.bgmEnabled = prefs.getBoolean(KEY_BGM, true);
        this.sfxEnabled = prefs.getBoolean(KEY_SFX, true);
        this.vibrateEnabled = prefs.getBoolean(KEY_VIBRATE, true);
        initSoundPool();
    }

    private void initSoundPool() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(attrs)
                .build();

        // SoundPool loads asynchronously, so a play request that arrives before loading finishes
        // may stay silent.
        flySoundId = soundPool.load(context, R.raw.fly, 1);
        passSoundId = soundPool.load(context, R.raw.pass, 1);
    }

    // ==================== BGM ====================

    /** 启动背景音乐（循环） */
    public void startBgm() {
        if (!bgmEnabled) return;
        // Stopping first keeps repeated starts from leaving an older player looping.
        stopBgm();

        try {
            bgmPlayer = MediaPlayer.create(context, R.raw.bgm);
            // MediaPlayer.create returns null when it cannot prepare the resource, hence the
            // check.
            if (bgmPlayer != null) {
                bgmPlayer.setLooping(true);
                bgmPlayer.setVolume(0.5f, 0.5f);
                bgmPlayer.start();
            }
        } catch (Exception e) {
            // BGM 播放失败不影响游戏
        }
    }

    /** 停止背景音乐 */
    public void stopBgm() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
                bgmPlayer.release();
            } catch (Exception e) {
                // ignore
            }
            // Clearing the field makes resumeBgm build a fresh player.
            bgmPlayer = null;
        }
    }

    /** 暂停背景音乐 */
    public void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
    }

    /** 恢复背景音乐 */
    public void resumeBgm() {
        if (!bgmEnabled) return;
        // With no player, resuming restarts the track from the beginning; otherwise it continues
        // from the paused position.
        if (bgmPlayer == null) {
            startBgm();
        } else {
            try {
                bgmPlayer.start();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // ==================== SFX ====================

    /** 播放飞行声 */
    public void playFly() {
        if (!sfxEnabled || flySoundId <= 0) return;
        soundPool.play(flySoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /** 播放通过声 */
    public void playPass() {
        if (!sfxEnabled || passSoundId <= 0) return;
        soundPool.play(passSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /** 播放失败声（程序合成） */
    public void playError() {
        if (!sfxEnabled) return;

        // Runs on a new thread for each call because the playback below sleeps for the length of
        // the tone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                float duration = 0.15f;
                // 22050 × 0.15 = 3307.5, truncated to 3307 samples.
                int numSamples = (int) (SAMPLE_RATE * duration);
                short[] audioData = new short[numSamples];

                for (int i = 0; i < numSamples; i++) {
                    float t = i;
                    // A linear fade from 1 at the first sample to near 0 at the last.
                    float decay = 1.0f - (t / SAMPLE_RATE / duration);
                    float freq = 200.0f;
                    // A 200 Hz square wave: each period is 110.25 samples, and the first half is
                    // +1, the second -1.
                    float wave = (t % (SAMPLE_RATE / freq)) / (SAMPLE_RATE / freq);
                    float value = (wave < 0.5f) ? 1.0f : -1.0f;
                    value *= decay;
                    // At 10% amplitude the peaks reach about 3276 of 32767.
                    value *= 0.1f;

                    short sample = (short) (value * Short.MAX_VALUE);
                    audioData[i] = sample;
                }

                // Two bytes per 16-bit mono sample, so 6614 bytes.
                int bufferSize = numSamples * 2;
                try {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();

                    AudioTrack audioTrack = new AudioTrack(
                            audioAttributes,
                            audioFormat,
                            bufferSize,
                            AudioTrack.MODE_STATIC,
                            AudioManager.AUDIO_SESSION_ID_GENERATE
                    );

                    audioTrack.write(audioData, 0, numSamples);
                    audioTrack.play();

                    // Waits 150 + 50 = 200 ms so the tone finishes before stop and release.
                    long durationMs = (long) (duration * 1000) + 50;
                    Thread.sleep(durationMs);

                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {
                    // 失败音播放失败不影响游戏
                }
            }
        }).start();
    }

    // ==================== 设置开关 ====================

    public boolean isBgmEnabled() { return bgmEnabled; }
    public boolean isSfxEnabled() { return sfxEnabled; }

    public void setBgmEnabled(boolean enabled) {
        this.bgmEnabled = enabled;
        prefs.edit().putBoolean(KEY_BGM, enabled).apply();
        // The BGM switch takes effect at once, whereas the effect and vibration switches only gate
        // future plays.
        if (enabled) startBgm(); else stopBgm();
    }

    public void setSfxEnabled(boolean enabled) {
        this.sfxEnabled = enabled;
        prefs.edit().putBoolean(KEY_SFX, enabled).apply();
    }

    // ==================== 震动 ====================

    public boolean isVibrateEnabled() { return vibrateEnabled; }
    public void setVibrateEnabled(boolean enabled) {
        this.vibrateEnabled = enabled;
        prefs.edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }

    /** 触发震动反馈 */
    public void vibrate() {
        if (!vibrateEnabled) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A single 50 ms pulse.
            vibrator.vibrate(50);
        }
    }

    // ==================== 释放 ====================

    /** 释放所有音频资源 */
    public void release() {
        stopBgm();
        // After release, soundPool is null, so the manager is meant to be discarded.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
