// Stand-in for the push service's SDK, which no registry serves: only what the app calls,
// the shared instance and its push manager.
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static final UAirship instance = new UAirship();
	private final PushManager pushManager = new PushManager();

	public static UAirship shared() {
		return instance;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
