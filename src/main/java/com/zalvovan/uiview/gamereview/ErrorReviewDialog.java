/*
 * Shows a fixed error dialog inflated from the nm_gamereview_error layout. It takes no review
 * information, and its only action is a confirm button that closes it.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class ErrorReviewDialog extends GameReviewBaseDialog
{
	private static final String TAG = ErrorReviewDialog.class.getName();
	
	private Activity activity;

	public ErrorReviewDialog(Activity activity, int theme)
	{
		super(activity, theme);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is resolved by name at run time and must be set before the view lookups in
		// the two init steps.
		setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_gamereview_error"));

		this.initRoundLayout();

		this.initCloseButton();
	}

	private void initRoundLayout()
	{
		// This only checks that the container exists and logs when it is absent.
		View roundLayout = findViewById(Utils.getViewId(this.activity.getApplicationContext(), "nm_gamereview_error_round_layout"));

		if (roundLayout == null)
		{
			Log.w(TAG, "nm_gamereview_error_round_layout is not found. nm_gamereview_error.xml is modified?");
		}
	}

	private void initCloseButton()
	{
		Button closeButton = (Button) findViewById(Utils.getResourceId(this.activity.getApplicationContext(), "id", "nm_gamereview_error_confirm"));

		if (closeButton == null)
		{
			Log.w(TAG, "nm_gamereview_error_confirm is not found. nm_gamereview_error.xml is modified?");
			return;
		}

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// cancel notifies any cancel listener and closes the dialog, which runs the
				// overridden dismiss that clears the activity reference.
				ErrorReviewDialog.this.cancel();
				ErrorReviewDialog.this.dismiss();
			}
		});
	}

	@Override
	public void dismiss()
	{
		// Release the activity reference so it is not kept alive by the dialog
		this.activity = null;
		super.dismiss();
	}
}
