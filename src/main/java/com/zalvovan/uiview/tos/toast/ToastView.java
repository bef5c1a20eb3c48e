/*
 * A rounded, partly transparent dark box holding one TextView with white text, used as the body of
 * NMToast. All three constructors share init(), which builds the layout and the TextView, so
 * setText works right after construction. onMeasure caps the width at 300 dp. onAttachedToWindow
 * adds 16 dp side margins when the attached layout params support margins and all four are zero.
 */
package com.zalvovan.uiview.tos.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToastView extends LinearLayout {
    /**
     * Created in init(), which every constructor calls, so it is never null once construction
     * returns.
     */
    private TextView textView;

    public ToastView(Context context) {
        super(context);

        init();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setBackground(this.createBackgroundDrawable());
        // Converted to pixels, so 2 dp at density 3 gives 6 px of elevation.
        setElevation(dpToPx(getContext(), ELEVATION_DP));

        // Horizontal padding sits on the layout and vertical padding on the text, so the
        // background reaches 26 dp past each side of the text and 13 dp above and below it.
        setPadding(dpToPx(getContext(), HORIZONTAL_PADDING_DP), 0, dpToPx(getContext(), HORIZONTAL_PADDING_DP), 0);
        setGravity(Gravity.CENTER);

        textView = new TextView(getContext());
        textView.setVisibility(View.VISIBLE);
        textView.setPadding(0, dpToPx(getContext(), VERTICAL_PADDING_DP), 0, dpToPx(getContext(), VERTICAL_PADDING_DP));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        textView.setTextColor(TEXT_COLOR);

        addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Drawable createBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(getContext(), BACKGROUND_RADIUS_DP));
        drawable.setColor(BACKGROUND_COLOR);

        return drawable;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 the cap is 600 px, so a width spec of 1080 is remeasured at 600 in the same
        // mode, while a spec of 500 is passed through unchanged.
        int maxWidth = dpToPx(getContext(), MAX_WIDTH_DP);
        int windowWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (maxWidth > 0 && maxWidth < windowWidth) {
            int spec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
            super.onMeasure(spec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Margins are added only when the params can hold them and all four are zero, so margins
        // already set are left as they are.
        if (layoutParams instanceof MarginLayoutParams) {
            MarginLayoutParams params = (MarginLayoutParams) layoutParams;

            if (params.leftMargin == 0
                    && params.topMargin == 0
                    && params.rightMargin == 0
                    && params.bottomMargin == 0) {

                params.setMargins(dpToPx(getContext(), HORIZONTAL_MARGIN_DP), 0, dpToPx(getContext(), HORIZONTAL_MARGIN_DP), 0);
                // Reassigning the params applies the new margins and asks for a new layout.
                setLayoutParams(params);
            }
        }
    }

    private int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int pixel = Math.round(dp * metrics.density);

        return pixel;
    }

    /**
     * An ARGB value whose alpha is below full, so what is behind the toast shows through the
     * background.
     */
    private static final int BACKGROUND_COLOR = Color.parseColor("#CC2E3133");
    private static final float BACKGROUND_RADIUS_DP = 24f;
    private static final float ELEVATION_DP = 2f;

    private static final float HORIZONTAL_PADDING_DP = 26f;
    private static final float HORIZONTAL_MARGIN_DP = 16f;
    private static final float VERTICAL_PADDING_DP = 13f;

    private static final int TEXT_COLOR = Color.WHITE;
    private static final float TEXT_SIZE_SP = 16f;

    /**
     * Applied in onMeasure only when it is narrower than the width offered.
     */
    private static final float MAX_WIDTH_DP = 300f;
}
