/*
 * Keeps the most recent integer codes in a fixed, static 1000-slot ring buffer and renders it as
 * text for inspection. add writes a code at the shared write index and advances it, wrapping to 0,
 * while a separate counter records how many codes were added in total. get turns the counter, the
 * write index and every slot into a multi-line string, and reset zeroes the counter and index.
 */
package com.ixronix.surefirealarmlib;

public class TimerLog {

	/**
	 * Fixed code values 1–56 and 67–72; they are public and not final, so any class can reassign
	 * them.
	 */
	static public int MM_H = 1;
	static public int AA_CB = 2;
	static public int AAH_U = 3;
	static public int AAH_UV = 4;
	static public int AAH_OSC = 5;
	static public int AO_CB = 6;
	static public int AR = 7;
	static public int AS_OT = 8;
	static public int AS_OR = 9;
	static public int AS_FT = 10;
	static public int AS_FR = 11;
	static public int AS_SV = 12;
	static public int AS_OT2 = 13;
	static public int AS_OR2 = 14;
	static public int AS_FT2 = 15;
	static public int AS_FR2 = 16;
	static public int AS_SV2 = 17;
	static public int AS_ST = 18;
	static public int ALA_EO = 19;
	static public int ALA_TR = 20;
	static public int ALA_QA = 21;
	static public int ALA_ONR = 22;
	static public int AP_ST = 23;
	static public int CA_TA = 24;
	static public int CA_TA2 = 25;
	static public int CA_SS = 26;
	static public int CA_IP = 27;
	static public int CA_YL = 28;
	static public int CA_LV = 29;
	static public int CA_RA = 30;
	static public int CA_PR = 31;
	static public int CA_PR2 = 32;
	static public int CA_PR3 = 33;
	static public int CA_PR4 = 34;
	static public int CA_PS = 35;
	static public int CA_PS2 = 36;
	
	static public int IA_EO = 37;
	static public int IA_DD = 38;
	static public int IA_A = 39;
	static public int IA_D = 40;
	static public int IA_E = 41;
	static public int LS_FP = 42;
	
	static public int LS_R = 43;
	static public int NR = 44;
	static public int OR = 45;
	static public int PA_R = 46;
	static public int S_R = 47;
	static public int S_R2 = 48;
	static public int S_R3 = 49;
	static public int S_UV = 50;
	static public int S_UV2 = 51;
	static public int SD = 52;
	static public int MM_TT = 53;
	static public int DR = 54;
	static public int AS_NA = 55;
	static public int AS_NA2 = 56;

	static public int OU = 67;
	static public int AAH_DH = 68;

	static public int ALA_PR = 69;
	static public int ALA_SR = 70;
	static public int CWR = 71;
	static public int AS_BA = 72;
	
	/**
	 * Counts every add since the last reset and never wraps, so it can exceed the buffer size of
	 * 1000.
	 */
	static public long timerCount = 0;
	
	static public int timerCurrCode = 0;
	/**
	 * Slots that were never written read 0.
	 */
	static public int[] timerCodes = new int[1000];
	
	static public void add(int code) {
		
		timerCount++;
		
		// Keeps the write inside the array even if the public index was set to the length or
		// beyond from outside.
		if (timerCurrCode >= timerCodes.length)   // if array full
			timerCurrCode = 0;                    // wrap around
		
		timerCodes[timerCurrCode] = code;
		
		timerCurrCode++;
		
		// Wrapping right after the advance keeps the index in 0–999, so after the 1000th add the
		// next add overwrites slot 0, the oldest entry.
		if (timerCurrCode >= timerCodes.length)   // if array full
			timerCurrCode = 0;                    // wrap around
		
	}
	
	static public String get() {
		
		String s = "";
		
		s += "timerCount: " + timerCount;
		s += "\ntimerNextCode: " + timerCurrCode;
		s += "\ntimerCodes[]: ";
		
		boolean isMarkerPrinted = false;
		
		for (int i=0; i<timerCodes.length; i++) {
			// True only for multiples of 5, so each output row holds five slots prefixed by the
			// index of its first slot.
			if (i / 5 * 5 == i) {

				// The marker goes before the first row whose start is at or past the next write
				// slot; with index 7 it appears before row 10, just after the row holding slot 7.
				if (i >= timerCurrCode && ! isMarkerPrinted) {
					s += "\n^-- ENDS HERE ****";
					isMarkerPrinted = true;
				}
					
				
				s += "\n"+i+": ";
			}
			
			s += ", " + timerCodes[i];
		}
		
		// With an index of 996–999 no row start reaches it, so the marker is appended after the
		// last row.
		if (! isMarkerPrinted)   // next write slot in the last row
			s += "\n^-- ENDS HERE ****";
		
		return s;
		
	}
	
	/**
	 * Old codes stay in the array, so get still lists them after a reset.
	 */
	static public void reset() {
		
		timerCount = 0;
		timerCurrCode = 0;
		
	}
	
}
