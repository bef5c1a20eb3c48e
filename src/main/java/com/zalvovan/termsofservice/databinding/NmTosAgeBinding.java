/*
 * Holds typed references to the views of the nm_tos_age layout: its root FrameLayout, a button, a
 * plain view, a progress bar and two text views. inflate creates the layout and passes it to bind,
 * which looks up each child by id once, so callers use these fields instead of calling
 * findViewById.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.termsofservice.R;

/**
 * The view binding of res/layout/nm_tos_age.xml (AgeDialog), written by hand as the view-binding
 * build step generates it for the module com.zalvovan.termsofservice.
 */
public final class NmTosAgeBinding {
    /**
     * getRoot returns this view, which the caller adds to a window or container.
     */
    private final FrameLayout rootView;
    public final Button nmTosAgeButton;
    public final View nmTosAgeLine;
    public final ProgressBar nmTosAgeProgress;
    public final TextView nmTosAgeText;
    public final TextView nmTosAgeTextSmall;

    private NmTosAgeBinding(FrameLayout rootView, Button nmTosAgeButton, View nmTosAgeLine, ProgressBar nmTosAgeProgress,
                            TextView nmTosAgeText, TextView nmTosAgeTextSmall) {
        this.rootView = rootView;
        this.nmTosAgeButton = nmTosAgeButton;
        this.nmTosAgeLine = nmTosAgeLine;
        this.nmTosAgeProgress = nmTosAgeProgress;
        this.nmTosAgeText = nmTosAgeText;
        this.nmTosAgeTextSmall = nmTosAgeTextSmall;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static NmTosAgeBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the view is attached to nothing, and the
        // root's layout params from XML, which need a parent, are not applied.
        return bind(inflater.inflate(R.layout.nm_tos_age, null, false));
    }

    public static NmTosAgeBinding bind(View rootView) {
        // The root must be a FrameLayout, or the cast throws ClassCastException. A child of the
        // wrong type also throws on its cast, and a missing id leaves its field null. The line is
        // not cast, so any View is accepted there.
        return new NmTosAgeBinding((FrameLayout) rootView,
                (Button) rootView.findViewById(R.id.nm_tos_age_button),
                rootView.findViewById(R.id.nm_tos_age_line),
                (ProgressBar) rootView.findViewById(R.id.nm_tos_age_progress),
                (TextView) rootView.findViewById(R.id.nm_tos_age_text),
                (TextView) rootView.findViewById(R.id.nm_tos_age_text_small));
    }
}
