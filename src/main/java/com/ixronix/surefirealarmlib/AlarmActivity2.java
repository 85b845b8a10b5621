package com.ixronix.surefirealarmlib;

/**
 * The main alarm screen's second class; see AlarmActivity1.
 */
public class AlarmActivity2 extends PreAlarmActivity {
}
