/*
 * Keeps one process-wide stack of activities behind a lazily created singleton so that every
 * registered activity can be finished in one call; addActivity has to run first, because it is the
 * only place the stack is created.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

	private static Stack<Activity> activityStack;
	private static ActivityStack instance;

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}
	public void removeActivity(Activity activity) {		
		if (activity != null) {
			activityStack.remove(activity);
		}
	}

	// Finishes every activity on the stack.
	public void finishAllActivity() {
		// finish() here does not pop the entry; entries leave the stack only through
		// removeActivity.
		for (Activity activity : activityStack) {
			activity.finish();
		}
	}
}
