package com.ixronix.surefirealarmlib;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: starts the app under Robolectric, its host here, and prints what the screen shows.
 * Its name doesn't match Surefire's includes, so plain `mvn test` skips it. Run with:
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		// The host's part: the media shadow is told that every source opens, and the app's clock
		// (Robolectric's, as robolectric.properties instruments the app's package) is set to now.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		dump(activity.getWindow().getDecorView());
	}

	private static void dump(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			String id = v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
			System.out.println(v.getClass().getSimpleName() + " #" + id + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i));
		}
	}
}
