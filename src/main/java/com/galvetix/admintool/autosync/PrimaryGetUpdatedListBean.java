/*
 * Web bean that streams the primary's update listing to a mirror: it checks the caller's address,
 * then has the registered PrimarySite write blocks newer than lastid to the response.
 */
package com.galvetix.admintool.autosync;

import com.galvetix.util.IOUtil;
import com.galvetix.web.Bean;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class PrimaryGetUpdatedListBean extends Bean {
	
	/**
	 * Set by the PrimarySite constructor, so it is the most recently built instance.
	 */
	public static PrimarySite primarysite = null;

	public static void setPrimarySite(PrimarySite ps) {
		primarysite = ps;
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	protected boolean exec() throws IOException {
		// Long.parseLong throws on a non-numeric lastid, before the address check runs.
		long lastid = Long.parseLong(getParam("lastid"));
		String filter = getParam("filter", "");
		
		if(!PrimarySite.matchClientIPMirror(getRequest().getRemoteAddr())) {
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;
		}
		
		OutputStream out = getOutputStream();
		try {
			// False means the lock timed out or writing failed.
			if(primarysite.getList(lastid, filter, out)) {
				return false;
			}
			sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return false;
		}finally {
			IOUtil.flushAndClose(out);
		}
	}
}
