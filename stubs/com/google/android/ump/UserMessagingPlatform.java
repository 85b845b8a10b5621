package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the consent platform, which is not served here: hands out one consent record per
 * process.
 */
public class UserMessagingPlatform {

	private static final ConsentInformation consentInformation = new ConsentInformation();

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}
}
