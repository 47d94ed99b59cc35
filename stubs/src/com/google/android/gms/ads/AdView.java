/*
 * Stand-in for the ad service's banner view: the ad service can't be had here. It is a plain empty
 * view, and loadAd loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads and shows nothing, unlike the real view.
	 */
	public void loadAd(AdRequest request) {
	}
}
