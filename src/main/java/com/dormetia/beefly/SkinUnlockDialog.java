/*
 * Shows a modal card that lets the player spend honey on a skin, drawn entirely on a Canvas by an
 * inner view instead of layout widgets. The constructor captures the skin, the honey balance and a
 * callback, and onCreate sizes the window to 80% of screen width and installs the view. The view
 * decides affordability once, draws the header, close button, skin image, three info rows and the
 * unlock button, and records both button rectangles while drawing so touch handling can hit-test
 * them. Tapping the affordable button dismisses the dialog and then calls the listener; the shown
 * code deducts no honey itself.
 */
package com.dormetia.beefly;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 皮肤解锁弹窗 —— 纯 Canvas 绘制
 */
public class SkinUnlockDialog extends Dialog {

    /**
     * Callback fired only after an affordable unlock tap, once the dialog has been dismissed.
     */
    public interface OnUnlockListener {
        void onUnlocked();
    }

    private final BeeSkin skin;
    /**
     * Balance snapshot taken at construction, so the shown amount and affordability do not follow
     * later balance changes while the dialog is open.
     */
    private final int currentHoney;
    private OnUnlockListener unlockListener;

    public SkinUnlockDialog(Context context, BeeSkin skin, int currentHoney, OnUnlockListener listener) {
        super(context);
        this.skin = skin;
        this.currentHoney = currentHoney;
        this.unlockListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SkinDialogView view = new SkinDialogView(getContext());
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background means only the rounded card drawn by the view is
            // visible, not the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // For example, a 1080 px wide screen gives an 864 px card; the height then wraps to
            // what onMeasure reports.
            lp.width = (int) (dm.widthPixels * 0.8f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        setCancelable(true);
    }

    private class SkinDialogView extends View {
        private float density;
        /**
         * Dimensions are precomputed in pixels; at density 3, dp44 becomes 132 px.
         */
        private float dp12, dp8, dp4, dp16, dp20, dp24, dp32, dp48, dp36, dp15, dp44, dp18;
        /**
         * Fixed for the dialog's lifetime, so button colour, label and tap behaviour always agree.
         */
        private final boolean canAfford;
        private Bitmap skinBitmap;
        /**
         * Both rectangles stay null until the first onDraw, which is why onTouchEvent null-checks
         * them.
         */
        private RectF btnUnlockRect;
        private RectF closeBtnRect;

        public SkinDialogView(Context context) {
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
            dp32 = 32 * density;
            dp36 = 36 * density;
            dp44 = 44 * density;
            dp48 = 48 * density;

            // The decode can yield null, and onDraw skips the image in that case.
            skinBitmap = BitmapFactory.decodeResource(getResources(), skin.getIdleResId());
            canAfford = currentHoney >= skin.getPrice();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 372 dp: 44 header, 96 image area, three 48 dp rows, a 20 dp gap, the 44 dp
            // button and a 24 dp bottom margin; the height spec is ignored.
            int h = (int) (dp44 + dp48 * 2 + dp48 * 3 + dp20 + dp44 + dp24);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float radius = dp16;
            float headerH = dp44;

            // 白底圆角卡片
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(0xFFFFFFFF);
            bgPaint.setStyle(Paint.Style.FILL);
            // Clipping to the rounded card gives the square header bar rounded top corners;
            // restore lifts the clip before the remaining elements are drawn.
            canvas.save();
            Path clipPath = new Path();
            clipPath.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            canvas.drawRoundRect(0, 0, w, h, radius, radius, bgPaint);

            // 顶部条
            Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headerPaint.setColor(0xFFA0C4FF);
            headerPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, w, headerH, headerPaint);
            canvas.restore();

            // 标题
            Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(0xFFFFFFFF);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(dp20);
            titlePaint.setFakeBoldText(true);
            Paint.FontMetrics fm = titlePaint.getFontMetrics();
            // Centres the text vertically by shifting the baseline by half of ascent plus descent;
            // with a 44 px header, ascent -18 and descent 5, the baseline is 22 + 6.5 = 28.5.
            float titleY = headerH / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("兑换皮肤", w / 2f, titleY, titlePaint);

            // 关闭按钮
            float closeSize = dp32;
            // The 32 dp close button sits 8 dp from the right edge and (44 - 32) / 2 = 6 dp from
            // the header top.
            float closeX = w - closeSize - dp8;
            float closeY = (headerH - closeSize) / 2f;
            // Rebuilt on every draw, so the hit area follows any width change.
            closeBtnRect = new RectF(closeX, closeY, closeX + closeSize, closeY + closeSize);
            Paint closeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeBgPaint.setColor(0x44FFFFFF);
            closeBgPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(closeX + closeSize / 2, closeY + closeSize / 2, closeSize / 2, closeBgPaint);

            Paint closeXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeXPaint.setColor(0xFFFFFFFF);
            closeXPaint.setTextAlign(Paint.Align.CENTER);
            closeXPaint.setTextSize(dp18);
            closeXPaint.setFakeBoldText(true);
            Paint.FontMetrics fxm = closeXPaint.getFontMetrics();
            canvas.drawText("✕", closeX + closeSize / 2, closeY + closeSize / 2 - (fxm.ascent + fxm.descent) / 2, closeXPaint);

            // 皮肤图片
            float avatarSize = dp48 * 2f;
            float avatarCenterX = w / 2f;
            float avatarCenterY = headerH + avatarSize / 2f;
            Paint avatarBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            avatarBgPaint.setColor(0xFFF5F5F5);
            avatarBgPaint.setStyle(Paint.Style.FILL);
            // The image fills a square of 80% of 96 dp (radius 38.4 dp) on a grey disc 8 dp wider
            // in radius.
            float avatarRadius = avatarSize * 0.8f / 2f;
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius + dp8, avatarBgPaint);

            if (skinBitmap != null && !skinBitmap.isRecycled()) {
                Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                // The whole bitmap is stretched into the square, so a non-square image is not kept
                // at its aspect ratio.
                Rect src = new Rect(0, 0, skinBitmap.getWidth(), skinBitmap.getHeight());
                RectF dst = new RectF(avatarCenterX - avatarRadius, avatarCenterY - avatarRadius,
                        avatarCenterX + avatarRadius, avatarCenterY + avatarRadius);
                canvas.drawBitmap(skinBitmap, src, dst, bmpPaint);
            }

            // 皮肤名称
            float infoStartY = headerH + avatarSize;
            float rowH = dp48;
            drawInfoRow(canvas, w, infoStartY, rowH, "皮肤", "「" + skin.getDisplayName() + "」");

            // 分割线
            drawDivider(canvas, w, infoStartY + rowH);

            // 当前蜂蜜
            drawInfoRow(canvas, w, infoStartY + rowH, rowH, "当前蜂蜜", "🍯 " + currentHoney);

            // 分割线
            drawDivider(canvas, w, infoStartY + rowH * 2);

            // 需要消耗
            drawInfoRow(canvas, w, infoStartY + rowH * 2, rowH, "需要消耗", "🍯 " + skin.getPrice());

            // 兑换按钮
            float btnH = dp44;
            // The button starts 20 dp below the third row, matching the sum in onMeasure.
            float btnY = infoStartY + rowH * 3 + dp20;
            float btnW = w * 0.7f;
            float btnL = (w - btnW) / 2;
            btnUnlockRect = new RectF(btnL, btnY, btnL + btnW, btnY + btnH);
            Paint btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            btnPaint.setColor(canAfford ? 0xFFFFB300 : 0xFFCCCCCC);
            btnPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(btnUnlockRect, dp20, dp20, btnPaint);

            Paint btnTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            btnTextPaint.setColor(0xFFFFFFFF);
            btnTextPaint.setTextAlign(Paint.Align.CENTER);
            btnTextPaint.setTextSize(dp16);
            btnTextPaint.setFakeBoldText(true);
            Paint.FontMetrics bfm = btnTextPaint.getFontMetrics();
            float btnTextY = btnY + btnH / 2f - (bfm.ascent + bfm.descent) / 2f;
            // The shortfall is price minus balance; a price of 500 with 320 honey shows 180.
            String btnText = canAfford
                    ? "兑换并选择"
                    : "蜂蜜不足（差 " + (skin.getPrice() - currentHoney) + "）";
            canvas.drawText(btnText, btnL + btnW / 2, btnTextY, btnTextPaint);
        }

        /**
         * The label is left-aligned at 20 dp and the value right-aligned at w - 20 dp, sharing one
         * baseline centred in the row because both use 15 dp text.
         */
        private void drawInfoRow(Canvas canvas, float w, float rowY, float rowH, String label, String value) {
            Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(0xFF666666);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTextSize(dp15);
            Paint.FontMetrics lfm = labelPaint.getFontMetrics();
            float cy = rowY + rowH / 2f - (lfm.ascent + lfm.descent) / 2f;
            canvas.drawText(label, dp20, cy, labelPaint);

            Paint valPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valPaint.setColor(0xFF333333);
            valPaint.setTextAlign(Paint.Align.RIGHT);
            valPaint.setTextSize(dp15);
            valPaint.setFakeBoldText(true);
            float rightX = w - dp20;
            canvas.drawText(value, rightX, cy, valPaint);
        }

        private void drawDivider(Canvas canvas, float w, float y) {
            Paint divPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            divPaint.setColor(0x1A000000);
            // The stroke width is one pixel, not one dp, so the line stays a hairline on dense
            // screens.
            divPaint.setStrokeWidth(1);
            canvas.drawLine(dp20, y, w - dp20, y, divPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Acts on ACTION_DOWN, so a tap takes effect on press without waiting for release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX(), y = event.getY();
                if (closeBtnRect != null && closeBtnRect.contains(x, y)) {
                    dismiss(); return true;
                }
                // A tap on the grey button when honey is short fails this test and is consumed
                // with no effect.
                if (btnUnlockRect != null && btnUnlockRect.contains(x, y) && canAfford) {
                    // Dismissal happens before the callback runs.
                    dismiss();
                    if (unlockListener != null) unlockListener.onUnlocked();
                    return true;
                }
                return true;
            }
            // Every event is reported as handled, so no touch passes on from this view.
            return true;
        }
    }
}
