package com.google.android.ump;

/**
 * Stand-in for the consent service, which is not served here: only the members the app calls.
 * With no consent server to ask, the status stays unknown until something sets it.
 */
public class ConsentInformation {

	public enum ConsentStatus { UNKNOWN, NOT_REQUIRED, OBTAINED }

	ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	public ConsentStatus getConsentStatus() {
		return consentStatus;
	}

	public void reset() {
		consentStatus = ConsentStatus.UNKNOWN;
	}
}
