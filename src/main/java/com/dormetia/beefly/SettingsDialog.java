/*
 * Shows a settings panel as a dialog whose whole content is one custom-drawn View: three on/off
 * switches backed by SoundManager and, when showButtons is set, two action buttons. onCreate
 * removes the title, installs the view and sizes the window to a centred 85% of screen width. The
 * view reads the three flags once when it is built and then draws from its own copies. Each onDraw
 * rebuilds the hit rectangles that onTouchEvent tests on ACTION_DOWN, in this order: close, the
 * three toggles, then the buttons. Toggles write through to SoundManager and redraw; the buttons
 * dismiss the dialog and then notify the listener.
 */
package com.dormetia.beefly;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SettingsDialog extends Dialog {
    /**
     * Only the two buttons invoke these callbacks, so they are never reached when showButtons is
     * false, and they run after the dialog has been dismissed.
     */
    public interface OnActionListener {
        void onRestart();
        void onGoHome();
    }
    /**
     * Read once for the initial switch states and written on every toggle tap.
     */
    private final SoundManager soundManager;
    /**
     * Controls three things at once: the extra measured height, whether the buttons are drawn, and
     * whether they respond to touch.
     */
    private final boolean showButtons;
    /**
     * May be null; each callback site checks it before calling.
     */
    private OnActionListener actionListener;

    public SettingsDialog(Context context, SoundManager soundManager, boolean showButtons, OnActionListener listener) {
        super(context);
        this.soundManager = soundManager;
        this.showButtons = showButtons;
        this.actionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The requestWindowFeature call below must stay ahead of setContentView, because Android
        // rejects feature requests once content has been added.
        super.onCreate(savedInstanceState);
        // 去除默认标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 使用自定义视图
        setContentView(new SettingsView(getContext()));

        // 居中显示，宽度约为屏幕 85%
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the view's rounded corners show instead of the
            // default rectangular frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // For example, a 1080 px wide screen gives a 918 px wide dialog.
            lp.width = (int) (dm.widthPixels * 0.85f);
            // WRAP_CONTENT lets the height come from SettingsView.onMeasure.
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        // 默认可取消
        setCancelable(true);
    }

    private class SettingsView extends View {
        private float density;
        /**
         * These are pixel sizes computed once from density; at density 3, for example, dp48 is 144
         * px.
         */
        private float dp4, dp8, dp12, dp15, dp16, dp18, dp20, dp24, dp30, dp32, dp36, dp44, dp48;
        /**
         * The view's own copies of the settings. They decide how the knobs are drawn, flip on each
         * tap and are pushed back to soundManager.
         */
        private boolean bgmOn, sfxOn, vibrateOn;

        /**
         * These rectangles are rebuilt on every onDraw and stay null until the first draw, so a
         * touch before then hits nothing.
         */
        private RectF closeBtnRect;
        private RectF toggleBgmRect, toggleSfxRect, toggleVibrateRect;
        private RectF btnHomeRect, btnRestartRect;

        public SettingsView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            dp4 = 4 * density;
            dp8 = 8 * density;
            dp12 = 12 * density;
            dp15 = 15 * density;
            dp16 = 16 * density;
            dp18 = 18 * density;
            dp20 = 20 * density;
            dp24 = 24 * density;
            dp30 = 30 * density;
            dp32 = 32 * density;
            dp36 = 36 * density;
            dp44 = 44 * density;
            dp48 = 48 * density;
            bgmOn = soundManager.isBgmEnabled();
            sfxOn = soundManager.isSfxEnabled();
            vibrateOn = soundManager.isVibrateEnabled();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is taken from the spec size whatever the measure mode is, so the view
            // fills the width the window gives it.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // 高度：标题区 + 三个选项各 48dp + 按钮区（可选）+ 边距
            float topArea = dp44;
            float itemsArea = dp48 * 3;
            float buttonsArea = showButtons ? dp44 * 2 + dp12 + dp24 : 0f;
            // Without buttons the height is 44 + 144 + 20 + 8 = 216 dp; with buttons it adds 88 +
            // 12 + 24 = 124 dp, giving 340 dp (680 px at density 2). The 20 and 8 dp margins are
            // added even when there are no buttons.
            int height = (int) (topArea + itemsArea + dp20 + buttonsArea + dp8);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();

            // 背景+裁剪为圆角
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFFFFFFFF);
            bg.setStyle(Paint.Style.FILL);
            float radius = dp16;
            // The rounded clip is applied only while the white fill and the square-cornered title
            // bar are drawn, so the bar's top corners follow the panel's rounding. It is restored
            // before any text is drawn.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawRoundRect(0, 0, w, h, radius, radius, bg);

            // 标题栏
            Paint titleBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            titleBg.setColor(0xFFA0C4FF);
            titleBg.setStyle(Paint.Style.FILL);
            float topBarH = dp44;
            canvas.drawRect(0, 0, w, topBarH, titleBg);
            canvas.restore();

            // 标题文本
            Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
            title.setColor(0xFFFFFFFF);
            title.setTextAlign(Paint.Align.CENTER);
            title.setTextSize(dp20);
            title.setFakeBoldText(true);
            Paint.FontMetrics fm = title.getFontMetrics();
            // This places the baseline so the glyphs are vertically centred: ascent is negative,
            // so subtracting half of ascent + descent moves the baseline down from the bar's
            // midline.
            float centerY = topBarH / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("设置", w / 2f, centerY, title);

            // 关闭按钮
            float closeSize = dp32;
            // The close circle is 32 dp wide and sits 8 dp in from the right edge. It is centred
            // in the 44 dp bar, so closeTop is 6 dp.
            float closeLeft = w - closeSize - dp8;
            float closeTop = (topBarH - closeSize) / 2f;
            // The touch target is the square around the circle, so its corners also count as hits.
            closeBtnRect = new RectF(closeLeft, closeTop, closeLeft + closeSize, closeTop + closeSize);
            Paint closeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeBg.setColor(0x44FFFFFF);
            closeBg.setStyle(Paint.Style.FILL);
            canvas.drawCircle(closeLeft + closeSize / 2f, closeTop + closeSize / 2f, closeSize / 2f, closeBg);
            Paint closeText = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeText.setColor(0xFFFFFFFF);
            closeText.setTextAlign(Paint.Align.CENTER);
            closeText.setTextSize(dp18);
            closeText.setFakeBoldText(true);
            Paint.FontMetrics cfm = closeText.getFontMetrics();
            canvas.drawText("✕", closeLeft + closeSize / 2f, closeTop + closeSize / 2f - (cfm.ascent + cfm.descent) / 2f, closeText);

            // 选项区域
            float y = topBarH;
            float rowH = dp48; // 行高
            // 音乐
            y = drawToggleRow(canvas, w, y, rowH, "音乐", bgmOn);
            // drawToggleRow has already returned the next row's top, so y - rowH is this row's
            // top. The rect is exactly the 48x24dp track it drew, and only the track area toggles.
            toggleBgmRect = new RectF(w - dp48 - dp20, y - rowH + (rowH - dp24) / 2f, w - dp20, y - rowH + (rowH + dp24) / 2f);
            // 音效
            y = drawToggleRow(canvas, w, y, rowH, "音效", sfxOn);
            // This uses the same track formula as the music row, now based on the second row's
            // top.
            toggleSfxRect = new RectF(w - dp48 - dp20, y - rowH + (rowH - dp24) / 2f, w - dp20, y - rowH + (rowH + dp24) / 2f);
            // 振动
            y = drawToggleRow(canvas, w, y, rowH, "振动", vibrateOn);
            toggleVibrateRect = new RectF(w - dp48 - dp20, y - rowH + (rowH - dp24) / 2f, w - dp20, y - rowH + (rowH + dp24) / 2f);

            if (showButtons) {
                // The buttons take 70% of the width and are centred; for w = 900 that gives btnW =
                // 630 and left = 135.
                float btnW = w * 0.7f;
                float btnH = dp44;
                float left = (w - btnW) / 2f;
                float gap = dp12;
                float topPadding = dp20;
                // 返回主页
                float top1 = y + topPadding;
                btnHomeRect = new RectF(left, top1, left + btnW, top1 + btnH);
                Paint btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                btnPaint.setColor(0xFF4A90D9);
                btnPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(btnHomeRect, dp20, dp20, btnPaint);
                Paint btnText = new Paint(Paint.ANTI_ALIAS_FLAG);
                btnText.setColor(0xFFFFFFFF);
                btnText.setTextAlign(Paint.Align.CENTER);
                btnText.setTextSize(dp16);
                btnText.setFakeBoldText(true);
                Paint.FontMetrics bfm = btnText.getFontMetrics();
                float by = top1 + btnH / 2f - (bfm.ascent + bfm.descent) / 2f;
                canvas.drawText("返回主页", left + btnW / 2f, by, btnText);
                // 重新开始
                float top2 = top1 + btnH + gap;
                btnRestartRect = new RectF(left, top2, left + btnW, top2 + btnH);
                Paint btnPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                btnPaint2.setColor(0xFF4CAF50);
                btnPaint2.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(btnRestartRect, dp20, dp20, btnPaint2);
                // This reuses the first button's text paint and font metrics, since the label
                // style is the same.
                canvas.drawText("重新开始", left + btnW / 2f, top2 + btnH / 2f - (bfm.ascent + bfm.descent) / 2f, btnText);
            }
        }

        /**
         * Draws one label-and-switch row starting at y and returns the next row's top, y +
         * rowH.
         */
        private float drawToggleRow(Canvas canvas, int w, float y, float rowH, String label, boolean on) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFF333333);
            text.setTextAlign(Paint.Align.LEFT);
            text.setTextSize(dp16);
            Paint.FontMetrics fm = text.getFontMetrics();
            float ty = y + rowH / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(label, dp20, ty, text);

            float trackW = dp48;
            float trackH = dp24;
            // The track is 48x24 dp and sits 20 dp from the right edge; these are the same bounds
            // onDraw stores as the toggle hit rectangles.
            float left = w - trackW - dp20;
            float top = y + (rowH - trackH) / 2f;
            Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
            track.setStyle(Paint.Style.FILL);
            track.setColor(on ? 0xFFFF9800 : 0xFFCCCCCC);
            float r = trackH / 2f;
            canvas.drawRoundRect(left, top, left + trackW, top + trackH, r, r, track);
            // With a 12 dp track radius the knob radius is 8 dp, which leaves a 4 dp coloured ring
            // around it.
            float knobR = r - dp4;
            // The knob sits at the track's right end when the switch is on and at its left end
            // when it is off.
            float cx = on ? (left + trackW - r) : (left + r);
            float cy = top + r;
            Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
            knob.setColor(0xFFFFFFFF);
            knob.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, knobR, knob);

            return y + rowH;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN does anything. Every other action still returns true, so the view
            // keeps receiving the rest of the gesture.
            if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
            float x = event.getX();
            float y = event.getY();

            // 关闭
            if (closeBtnRect != null && closeBtnRect.contains(x, y)) {
                // Closing dismisses the dialog without notifying the listener.
                SettingsDialog.this.dismiss();
                return true;
            }

            // 开关区域
            if (toggleBgmRect != null && toggleBgmRect.contains(x, y)) {
                // The local flag is flipped first, then persisted, then invalidate redraws the
                // knob in its new position.
                bgmOn = !bgmOn;
                soundManager.setBgmEnabled(bgmOn);
                invalidate();
                return true;
            }
            if (toggleSfxRect != null && toggleSfxRect.contains(x, y)) {
                sfxOn = !sfxOn;
                soundManager.setSfxEnabled(sfxOn);
                invalidate();
                return true;
            }
            if (toggleVibrateRect != null && toggleVibrateRect.contains(x, y)) {
                vibrateOn = !vibrateOn;
                soundManager.setVibrateEnabled(vibrateOn);
                invalidate();
                return true;
            }

            // 按钮（可选）
            if (showButtons && btnHomeRect != null && btnHomeRect.contains(x, y)) {
                // The dialog is dismissed before the callback runs, so the listener sees it
                // already closed.
                SettingsDialog.this.dismiss();
                if (actionListener != null) actionListener.onGoHome();
                return true;
            }
            if (showButtons && btnRestartRect != null && btnRestartRect.contains(x, y)) {
                SettingsDialog.this.dismiss();
                if (actionListener != null) actionListener.onRestart();
                return true;
            }

            // Touches that miss every control are still consumed.
            return true;
        }
    }
}
