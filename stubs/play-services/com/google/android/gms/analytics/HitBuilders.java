/*
 * Stand-in for Google Analytics' HitBuilders (Google Play services is not served here): each
 * builder makes the hit as a plain map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public AppViewBuilder setCustomDimension(int index, String value) {
			hit.put("cd" + index, value);
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
