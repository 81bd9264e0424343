package com.galvetix.web;

import java.util.Hashtable;

/**
 * A ScopeBean whose pages also know the browser window they serve: the window's name comes in the
 * request parameter "_wn", and each window name has its own session table.
 */
public class WindowScopeBean extends ScopeBean {
	protected static final String WINDOW_SESSION_PREFIX = "~~~bre.WINDOW_SESSION~~~";

	/**
	 * The window name parameter "_wn", or null when the request has none.
	 */
	public String getWindowNameParam() {
		return getParam("_wn", null);
	}

	/**
	 * A window name is 1 to 64 ASCII letters, digits, '_' or '-'; null and "" are not.
	 */
	public boolean isWindowSessionNameString(String name) {
		if (name == null || name.length() == 0 || name.length() > 64) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == '-'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The session table of the named window; with create, a missing one is made.
	 */
	public Hashtable getWindowSession(String name, boolean create) {
		String key = WINDOW_SESSION_PREFIX + name;
		Hashtable ht = (Hashtable) getSessionValue(key);
		if (ht == null && create) {
			ht = new Hashtable();
			setSessionValue(key, ht);
		}
		return ht;
	}
}
