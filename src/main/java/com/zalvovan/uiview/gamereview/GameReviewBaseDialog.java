package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvovan.uiview.GameReviewViewConfiguration;

import java.util.List;

/**
 * The review dialogs' base: a card over the game, on a clear window that dims the game when the
 * configuration asks for it, and one text size for a group of views that fits all their texts.
 */
public class GameReviewBaseDialog extends Dialog {
    private final GameReviewViewConfiguration configuration;

    public GameReviewBaseDialog(Activity activity, int themeResId, GameReviewViewConfiguration configuration) {
        super(activity, themeResId);
        this.configuration = configuration;
    }

    public GameReviewBaseDialog(Activity activity, int themeResId) {
        this(activity, themeResId, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is clear, so only the layout's own card draws over the game.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without a configuration, or when it does not ask for dim, the game behind is left
        // undimmed.
        if (configuration != null && configuration.isUseDim()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // This is on the scale from 0, no dim, to 1, opaque.
            getWindow().setDimAmount(0.6f);
        }
    }

    /**
     * Once the views are laid out, gives them all the largest size, from measureView's (the
     * layout's hidden "*_auto_size" view) down, at which each line of each raw text ("\n" written
     * as a backslash and n) fits its view's width. Without measureView the sizes stay.
     */
    protected void setAutoTextSize(final List<TextView> views, final List<String> rawTexts, final TextView measureView) {
        if (measureView == null || views.isEmpty()) {
            return;
        }
        // This is posted so the widths are read after layout. Before layout they are 0, and the
        // loop would skip every line.
        measureView.post(new Runnable() {
            @Override
            public void run() {
                // The size is in pixels, matching COMPLEX_UNIT_PX below.
                float size = measureView.getTextSize();
                Paint paint = new Paint(measureView.getPaint());
                // Views and texts pair by index. Extra views still get the size.
                for (int i = 0; i < views.size() && i < rawTexts.size(); i++) {
                    TextView view = views.get(i);
                    int width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
                    for (String line : rawTexts.get(i).split("\\\\n")) {
                        // size only falls, so the tightest line wins: if one view needs 30px and
                        // another 24px, all of them get 24px.
                        paint.setTextSize(size);
                        // A view of width 0 or less is skipped, and the size never goes below 1.
                        while (width > 0 && size > 1 && paint.measureText(line.trim()) > width) {
                            paint.setTextSize(--size);
                        }
                    }
                }
                for (TextView view : views) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }
}
