package com.ixronix.surefirealarmlib;

/**
 * The main alarm screen. It is the same screen as PreAlarmActivity; it comes in two classes,
 * AlarmActivity1 and AlarmActivity2, so that the off screen can open the one that isn't running.
 */
public class AlarmActivity1 extends PreAlarmActivity {
}
