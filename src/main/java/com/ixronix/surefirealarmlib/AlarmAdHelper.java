package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad helper of the alarm and challenge screens. Ads are not rebuilt: it shows no
 * ad, so the square ad view stays gone and the ad is never shown.
 */
public class AlarmAdHelper {

	enum AdStateT { none, shown }

	Activity activity;
	boolean canPressBack;
	View squareAd;
	AdStateT adState = AdStateT.none;

	void initAd(boolean isAdScreen, boolean personalized) {
		squareAd = new View(activity);
		squareAd.setVisibility(View.GONE);
	}

	// With no ad there is nothing to draw, lay out, pause, resume or destroy.

	void setDigitsToNow() {}

	void setLayout() {}

	void adPause() {}

	void adResume() {}

	void adDestroy() {}
}
