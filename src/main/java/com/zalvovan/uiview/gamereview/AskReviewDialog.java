/*
 * Shows a review prompt built from a GameReview.ReviewInformation and records which of its three
 * buttons the user pressed. The caller must set the review information and pin id through the
 * setters before the dialog is first shown, because onCreate reads both while it inflates the
 * layout and fills the image, title, description and button texts. Each button handler acts only
 * while all three click flags are false, then dismisses, and the owner can read the flags
 * afterwards through the getters. The later button and the back gesture both raise the stored
 * review status for this pin and version by one, capped at 2, through GameReviewDataManager.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.zalvovan.Log;
import com.zalvovan.gamereview.R;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AskReviewDialog extends GameReviewBaseDialog
{
	private static final String TAG = AskReviewDialog.class.getName();
	/**
	 * Used to resolve resources, read and write the review status, and launch the market intent.
	 * dismiss clears it, which is why the later handler checks it for null.
	 */
	private Activity activity;
	private GameReview.ReviewInformation reviewInfo; // 해당 정보를 받아서 Dialog를 구성하고 버튼 클릭 했을 때 해당 유저가 어떤 버튼을 선택했는지 정보 전달
	/**
	 * Together with reviewInfo.version, this is the key under which GameReviewDataManager stores
	 * the review status.
	 */
	private String pinId;
	/**
	 * At most one of the three flags ever becomes true, because every handler sets its own flag
	 * only while all three are still false. The market flag stays false when the market URL cannot
	 * be opened, even though that press still closes the dialog.
	 */
	private boolean isUserClickMarket = false;
	private boolean isUserClickReview = false;
	private boolean isUserClickLater = false;

	public AskReviewDialog(Activity activity, int theme, GameReviewViewConfiguration gameReviewViewConfiguration)
	{
		super(activity, theme, gameReviewViewConfiguration);
		this.activity = activity;
	}

	public boolean getIsUserClickMarket() {
		return isUserClickMarket;
	}

	public boolean getIsUserClickLater() {
		return isUserClickLater;
	}

	public boolean getIsUserClickReview() {
		return isUserClickReview;
	}

	public void setReviewInformation(GameReview.ReviewInformation reviewInfo) { this.reviewInfo = reviewInfo; }

	public void setPinId(String pinId) { this.pinId = pinId; }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is looked up by name at run time, so every findViewById call in the init
		// steps below depends on this call coming first.
		setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_gamereview_view"));

		this.initBackPressed();

		this.initRoundLayout();

		this.initImageView();

		this.initTitleView();

		this.initDescriptionView();

		this.initButtons();
	}

	private void initBackPressed()
	{
		// From API 33 the back gesture goes through this dispatcher callback. Older versions reach
		// the same onBackInvoked through the onBackPressed override further down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_OVERLAY,
					new OnBackInvokedCallback() {
						@Override
						public void onBackInvoked() {
							com.zalvovan.Log.d(TAG, "onBackInvoked");
							AskReviewDialog.this.onBackInvoked();
						}
					}
			);
		}
	}

	private void initRoundLayout()
	{
		// This step only checks that the rounded container exists and logs if it is absent.
		// Nothing on the container is changed.
		View roundLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_gamereview_round_layout"));

		if (roundLayout == null)
		{
			Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
		}
	}

	private void initImageView()
	{
		ImageView backgroundImageView = (ImageView) findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_gamereview_background"));

		if (backgroundImageView == null)
		{
			Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		// The bitmap is shown only when bgImgUrl is non-empty and bgImgBitmap is already loaded.
		// The URL itself is never fetched here, so otherwise the layout's own image stays.
		if (this.reviewInfo == null || TextUtils.isEmpty(this.reviewInfo.bgImgUrl))
		{
			Log.d(TAG, "reviewInfo or bgImgUrl is null.");
			return;
		}

		if (this.reviewInfo.bgImgBitmap != null)
		{
			backgroundImageView.setImageBitmap(this.reviewInfo.bgImgBitmap);
		}
	}

	private void initTitleView()
	{
		Context context = this.activity.getApplicationContext();
		TextView titleTextView = (TextView) findViewById(
				Utils.getResourceId(context, "id", "nm_gamereview_title"));

		if (titleTextView == null)
		{
			Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		if (this.reviewInfo == null || TextUtils.isEmpty(this.reviewInfo.title))
		{
			Log.d(TAG, "reviewInfo or title is null");
			return;
		}

		if (!TextUtils.isEmpty(this.reviewInfo.locale))
		{
			// Keeps only the language part of the locale. For example, ar_SA becomes ar-SA and
			// then ar, and a plain en stays en.
			String language = this.reviewInfo.locale.replace("_", "-").split("-")[0];
			// For Arabic, the title is pinned to the bottom-right corner. It gets a zero left
			// margin and the right-margin dimension, so the text sits on the right side.
			if(!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar"))
			{
				Resources resources = context.getResources();
				float titleRightMargin = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = (int) titleRightMargin;
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				titleTextView.setLayoutParams(params);
				titleTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		}

		// Each literal backslash followed by n in the server text becomes a real line break, so a
		// title such as Like it? backslash-n Rate us shows on two lines. Leading and trailing
		// whitespace is then trimmed.
		titleTextView.setText(this.reviewInfo.title.replace("\\n", System.getProperty("line.separator")).trim());
		final List<TextView> textViews = Collections.singletonList(titleTextView);
		// setAutoTextSize receives the raw title rather than the line-broken text, together with
		// the hidden measuring view.
		final List<String> texts = Collections.singletonList(this.reviewInfo.title);
		final TextView textMeasureView = (TextView) findViewById(R.id.nm_gamereview_title_auto_size);
		setAutoTextSize(textViews, texts, textMeasureView);
	}

	private void initDescriptionView()
	{
		Context context = this.activity.getApplicationContext();
		TextView descriptionTextView = (TextView) findViewById(
				Utils.getResourceId(context, "id", "nm_gamereview_description"));

		if (descriptionTextView == null)
		{
			Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		if (this.reviewInfo == null || TextUtils.isEmpty(this.reviewInfo.description))
		{
			Log.d(TAG, "reviewInfo or description is null");
			return;
		}

		if (!TextUtils.isEmpty(this.reviewInfo.locale))
		{
			// This uses the same language check as the title. Here only right alignment and the
			// right margin are applied, with no bottom alignment.
			String language = this.reviewInfo.locale.replace("_", "-").split("-")[0];
			if(!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar"))
			{
				Resources resources = context.getResources();
				float descriptionRightMargin = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = (int) descriptionRightMargin;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				descriptionTextView.setLayoutParams(params);
				descriptionTextView.setGravity(Gravity.RIGHT);
			}
		}

		descriptionTextView.setText(this.reviewInfo.description.replace("\\n", System.getProperty("line.separator")).trim());
		final List<TextView> textViews = Collections.singletonList(descriptionTextView);
		final List<String> texts = Collections.singletonList(this.reviewInfo.description);
		final TextView textMeasureView = (TextView) findViewById(R.id.nm_gamereview_description_auto_size);
		setAutoTextSize(textViews, texts, textMeasureView);
	}

	private void initButtons()
	{
		final Context context = this.activity.getApplicationContext();
		LinearLayout askButtonLayout = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));

		// Each missing view ends setup at that point. Every button after it then gets neither a
		// listener nor its text.
		if (askButtonLayout == null)
		{
			Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		askButtonLayout.setVisibility(View.VISIBLE);

		// Customer Support에서 사용하던 확인 버튼을 비활성화로 처리.
		Button confirmButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
		if (confirmButton == null)
		{
			Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		confirmButton.setVisibility(View.GONE);

		Button marketButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));
		if (marketButton == null)
		{
			Log.w(TAG, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		marketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "User Clicked : market Button");
				// Only the first press of any button is handled. Any further press before the
				// dialog closes only writes a log line.
				if (!isUserClickMarket && !isUserClickReview && !isUserClickLater)
				{
					// If no activity can handle marketUrl, nothing is launched and the market flag
					// stays false. The click is still logged as 1 and the dialog still closes.
					if (Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
						// The intent is started for a result, so the hosting activity receives the
						// outcome under GameReview.GAME_REVIEW_REQUEST_CODE.
						AskReviewDialog.this.activity.startActivityForResult(intent, GameReview.GAME_REVIEW_REQUEST_CODE);
						isUserClickMarket = true;
					} else {
						Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
					}
					GameReviewLog.clickReviewButton(1);
					AskReviewDialog.this.dismiss();
				} else {
					Log.i(TAG, "Processing now... You already touch the button.");
				}
			}
		});

		Button opinionButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));
		if (opinionButton == null)
		{
			Log.w(TAG, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		opinionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "User clicked : opinion Button");
				if (!isUserClickMarket && !isUserClickReview && !isUserClickLater)
				{
					// The opinion press only sets its flag, logs 2 and closes. Any follow-up is
					// left to whoever reads getIsUserClickReview.
					isUserClickReview = true;
					GameReviewLog.clickReviewButton(2);
					AskReviewDialog.this.dismiss();
				} else {
					Log.i(TAG, "Processing now... You already touch the button.");
				}
			}
		});

		Button laterButton = (Button) findViewById(Utils.getResourceId(this.activity.getApplicationContext(), "id", "nm_gamereview_later"));
		if (laterButton == null)
		{
			Log.w(TAG, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "User Clicked : later Button");
				if (!isUserClickMarket && !isUserClickReview && !isUserClickLater)
				{
					if (activity == null)
					{
						Log.e(TAG, "activity is null");
					} else {
						// The status rises by one and stops at 2. A stored 0 becomes 1, a 1
						// becomes 2, and a stored 2 is left as it is, with nothing written.
						int currentReviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
						if (currentReviewStatus < 2) {
							currentReviewStatus += 1;
							GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, currentReviewStatus);
						}
					}
					// The flag, the log code 3 and the dismissal happen even when activity was
					// null and no status was saved.
					isUserClickLater = true;
					GameReviewLog.clickReviewButton(3);
					AskReviewDialog.this.dismiss();
				} else {
					Log.i(TAG, "Processing now... You already touch the button.");
				}
			}
		});

		// The listeners are already attached at this point. Without review information, the
		// buttons keep the texts defined in the layout.
		if (this.reviewInfo == null)
		{
			Log.d(TAG, "reviewInfo is null");
			return;
		}
		// A missing or empty button text falls back to an empty string, so that button shows blank
		// rather than the layout's default text.
		String marketText = "";
		String opinionText = "";
		String laterText = "";
		if (!TextUtils.isEmpty(this.reviewInfo.buttonMarket))
			marketText = this.reviewInfo.buttonMarket;
		if (!TextUtils.isEmpty(this.reviewInfo.buttonOpinion))
			opinionText = this.reviewInfo.buttonOpinion;
		if (!TextUtils.isEmpty(this.reviewInfo.buttonLater1))
			laterText = this.reviewInfo.buttonLater1;
		marketButton.setText(marketText.replace("\\n", System.getProperty("line.separator")).trim());
		opinionButton.setText(opinionText.replace("\\n", System.getProperty("line.separator")).trim());
		laterButton.setText(laterText.replace("\\n", System.getProperty("line.separator")).trim());
		final List<TextView> textViews = new ArrayList<TextView>();
		textViews.add(marketButton);
		textViews.add(opinionButton);
		textViews.add(laterButton);
		// The raw texts are added in the same order as the buttons, so entry i of texts belongs to
		// entry i of textViews.
		final List<String> texts = new ArrayList<String>();
		texts.add(marketText);
		texts.add(opinionText);
		texts.add(laterText);
		final TextView textMeasureView = (TextView) findViewById(R.id.nm_gamereview_ask_button_auto_size);
		setAutoTextSize(textViews, texts, textMeasureView);
	}

	@Override
	public void dismiss()
	{
		// Release the activity reference so it is not kept alive by the dialog
		this.activity = null;
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		com.zalvovan.Log.d(TAG, "onBackPressed");
		AskReviewDialog.this.onBackInvoked();
	}

	private void onBackInvoked()
	{
		// This applies the same capped increment as the later button, so leaving by back counts
		// like a later press. Unlike the button, it sets no click flag and sends no click log.
		int currentReviewStatus = GameReviewDataManager.loadReviewStatus(
				activity.getApplicationContext(), pinId, reviewInfo.version);
		if (currentReviewStatus < 2)
		{
			++currentReviewStatus;
			GameReviewDataManager.saveReviewStatus(
					activity.getApplicationContext(), pinId, reviewInfo.version, currentReviewStatus);
		}
		// cancel is used rather than dismiss, so any registered cancel listener is notified. The
		// dialog then still closes through the overridden dismiss.
		cancel();
	}

}
