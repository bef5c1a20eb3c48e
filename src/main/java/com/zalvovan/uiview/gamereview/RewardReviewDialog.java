/*
 * Shows reward text in the nm_gamereview_view layout, filled from a GameReview.ReviewInformation.
 * onCreate sets the layout and then runs five init steps in order. Each step finds its view by
 * resource name through Utils and logs and returns if the view is absent, so the remaining steps
 * still run. The title and description move to right-aligned placement when the locale's language
 * is "ar". Literal backslash-n sequences in the texts become line breaks, and setAutoTextSize from
 * the base dialog sizes each text with its own auto-size view. The ask row is hidden, so a single
 * confirm button closes the dialog.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

import java.util.Collections;

public class RewardReviewDialog extends GameReviewBaseDialog {
    private static final String TAG = RewardReviewDialog.class.getName();

    /**
     * Used only to reach the application context for resource lookups. dismiss sets it to null, so
     * the init methods cannot run after dismiss.
     */
    private Activity activity;

    /**
     * Every init step reads this without a null check, so it must be non-null when onCreate runs.
     */
    GameReview.ReviewInformation reviewInfo;

    public RewardReviewDialog(Activity activity, int themeResId, GameReview.ReviewInformation info) {
        super(activity, themeResId);
        this.activity = activity;
        this.reviewInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }

    @Override
    public void dismiss() {
        // Clears the Activity reference before the base dismiss, so the dialog no longer holds the
        // activity once closed.
        activity = null;
        super.dismiss();
    }

    private void initRoundLayout() {
        // Only verifies that the container exists and warns if it does not; nothing on it is
        // changed.
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));

        if (roundLayout == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
        }
    }

    private void initImageView() {
        ImageView imageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));

        if (imageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // With no bitmap, the image view keeps whatever image the layout defines.
        if (reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    private void initTitleView() {
        Context context = activity.getApplicationContext();
        TextView textView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));

        if (textView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // An empty or null title keeps the layout's text and also skips the locale-based placement
        // below.
        if (TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(TAG, "rewardTitle is null");
            return;
        }

        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            // "ar_SA" and "ar-SA" both become "ar-SA", and the part before the first hyphen is
            // "ar". A bare "ar" splits to just ["ar"]. The check ignores case, so "AR" matches
            // too.
            locale = locale.replace("_", "-");
            String[] languageCountry = locale.split("-");
            String language = languageCountry[0];

            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
                float newRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

                // Moves the title to the bottom right. The left margin is zeroed, the right margin
                // comes from a dimen resource truncated to int, and bottom and right parent
                // alignment are added to the existing rules. The cast assumes the parent is a
                // RelativeLayout.
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) newRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
        }

        String rewardTitle = reviewInfo.rewardTitle;
        // Turns the two characters backslash and n into the platform line separator, then trims
        // surrounding whitespace.
        rewardTitle = rewardTitle.replace("\\n", System.getProperty("line.separator"));
        rewardTitle = rewardTitle.trim();
        textView.setText(rewardTitle);

        // Sizing is given the raw rewardTitle, not the converted and trimmed string that is
        // displayed.
        setAutoTextSize(Collections.singletonList(textView)
                , Collections.singletonList(reviewInfo.rewardTitle)
                , (TextView) findViewById(com.zalvovan.gamereview.R.id.nm_gamereview_title_auto_size));
    }

    private void initDescriptionView() {
        Context context = activity.getApplicationContext();
        TextView textView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));

        if (textView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
            String[] languageCountry = locale.split("-");
            String language = languageCountry[0];

            // Same language check as the title, but the description keeps its vertical position:
            // only right alignment and right gravity are applied.
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
                float newRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) newRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.RIGHT);
            }
        }

        String rewardDesc = reviewInfo.rewardDesc;
        rewardDesc = rewardDesc.replace("\\n", System.getProperty("line.separator"));
        rewardDesc = rewardDesc.trim();
        textView.setText(rewardDesc);

        setAutoTextSize(Collections.singletonList(textView)
                , Collections.singletonList(reviewInfo.rewardDesc)
                , (TextView) findViewById(com.zalvovan.gamereview.R.id.nm_gamereview_description_auto_size));
    }

    private void initButtons() {
        Context context = activity.getApplicationContext();
        LinearLayout linearLayout = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));

        if (linearLayout == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // The ask row is hidden before the confirm button is looked up, so a missing confirm
        // button leaves no buttons visible.
        linearLayout.setVisibility(View.GONE);

        Button buttonConfirm = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));

        if (buttonConfirm == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        buttonConfirm.setVisibility(View.VISIBLE);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel runs first, then the overridden dismiss clears activity.
                RewardReviewDialog.this.cancel();
                RewardReviewDialog.this.dismiss();
            }
        });

        // Without buttonClose, the confirm button keeps its layout text and no sizing runs.
        if (TextUtils.isEmpty(reviewInfo.buttonClose)) {
            Log.d(TAG, "buttonClose is null");
            return;
        }

        // Unlike the title and description, sizing runs before setText here, again with the raw,
        // unconverted label.
        setAutoTextSize(Collections.singletonList(buttonConfirm)
                , Collections.singletonList(reviewInfo.buttonClose)
                , (TextView)findViewById(com.zalvovan.gamereview.R.id.nm_gamereview_confirm_button_auto_size));

        String buttonClose = reviewInfo.buttonClose;
        buttonClose = buttonClose.replace("\\n", System.getProperty("line.separator"));
        buttonClose = buttonClose.trim();
        buttonConfirm.setText(buttonClose);
    }
}
