/*
 * Keeps one process-wide instance, created on the first getInstance call, mapping string tokens to
 * Activity objects; re-registering a token replaces its activity.
 */
package calsavo;

import android.app.Activity;

import java.util.HashMap;

public class ActivitiesManager {
	private static ActivitiesManager instance;

	private HashMap<String, Activity> activities = new HashMap<String, Activity>();

	private ActivitiesManager() {

	}

	public void registerActivity(String token, Activity activity) {
		activities.put(token, activity);
	}

	public static ActivitiesManager getInstance() {
		if (instance == null) {
			instance = new ActivitiesManager();
		}
		return instance;
	}
}
