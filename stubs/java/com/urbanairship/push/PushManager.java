// Stand-in for the push service's SDK, which no registry serves: keeps the tags and the alias
// that the app sets for this device.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

	private Set<String> tags = new HashSet<String>();
	private String alias;

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = new HashSet<String>(tags);
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
