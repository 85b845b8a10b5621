/*
 * Turns a touch down/up pair into left or right swipe callbacks. The down point is stored, and on
 * release a mostly horizontal move longer than a third of the given width fires swipeRight or
 * swipeLeft and returns true.
 */
package com.ixronix.surefirealarmlib;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
	private float downX = -1, downY = -1, upX, upY;
	float swipeMinDistance, swipeMaxOffPath, swipeThresholdVelocity;
	SwipeCallbacks swipeCallbacks;

	interface SwipeCallbacks {
		void swipeRight ();
		void swipeLeft ();
	}
	
	SwipeDetector (int widthPhysMinPixels, SwipeCallbacks swipeCallbacks) {
	    // For example, 900 px gives a minimum travel of 300 px and a vertical tolerance of 200 px.
	    swipeMinDistance = widthPhysMinPixels/3f;
	    swipeMaxOffPath = swipeMinDistance*2/3;
	    swipeThresholdVelocity = widthPhysMinPixels*2;
	    this.swipeCallbacks = swipeCallbacks;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TimerLog.add(TimerLog.SD);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("on DOWN!!!!!!!!!!!!!!!!!!!!!");
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_UP:
			System.out.println("on UP!!!!!!!!!!!!!!!!!!!!!");
			// -1 marks no stored down point, so an up without a preceding down is ignored.
			if (downX == -1) return false; 

			upX = event.getX();
			upY = event.getY();

			float deltaX = downX - upX;

			// swipe horizontal?
			if (Math.abs(downY - upY) < swipeMaxOffPath && Math.abs(deltaX) > swipeMinDistance) {
				// deltaX is down minus up, so a negative value means the finger moved right.
				if (deltaX < 0) {
					swipeCallbacks.swipeRight();
					return true;
				}
				if (deltaX > 0) {
					swipeCallbacks.swipeLeft();
					return true;
				}
			}

			// A release that wasn't a swipe clears the stored point.
			downX = -1;
			downY = -1;
			return false;
		}
		return false;
	}

}
