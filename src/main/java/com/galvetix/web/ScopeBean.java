/*
 * Adds session scopes and a sync token to Bean. Granted scopes are keys in a Hashtable stored in
 * the HTTP session under SCOPE_NAME; each bean instance lists the scopes it requires, and
 * checkAuth passes only when Bean's own check passes and every listed scope is granted.
 */
package com.galvetix.web;

import com.galvetix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

public class ScopeBean extends Bean {
	protected static final String SCOPE_NAME = "~~~bre.SCOPE_NAME~~~";
	protected static final String SCOPE_SYNC_TOKEN = "~~~bre.SCOPE_SYNC_TOKEN~~~";
	/**
	 * Scopes this bean requires, filled by setCheckScope; empty means none are required.
	 */
	protected final ArrayList setHasScope = new ArrayList();

	protected void login( String strScopeName) {
		Hashtable htScopes = getScopeSession();
		if ( htScopes == null ) {
			htScopes = new Hashtable();
			getHttpSession().setAttribute(SCOPE_NAME, htScopes);
		}
		// Only the key matters; presence is all that hasScope and checkScope test.
		htScopes.put(strScopeName,"");
	}
	
	protected void initSyncToken() {
		// Token is s, the session id's hash, s, then Util.getId(), kept in the session for
		// checkSyncToken to compare.
		setSessionValue(SCOPE_SYNC_TOKEN, "s"+getHttpSession().getId().hashCode()+"s"+Util.getId());
	}
	
	public String getSyncToken() {
		return (String)getSessionValue(SCOPE_SYNC_TOKEN);
	}
	
	public boolean checkSyncToken() throws IOException {
		String strSSTParam = getParam("sst", null);
		if ( strSSTParam != null && strSSTParam.equals(getSyncToken())) {
			return true;
		}
		// A missing or different sst parameter sends 403 and returns false.
		sendError(HttpServletResponse.SC_FORBIDDEN);//403
		return false;
	}

	protected void logoutAll() {
		Hashtable htScopes = getScopeSession();
		if ( htScopes != null) {
			htScopes.clear();
		}
	}
	protected void logout( String strScopeName) {
		Hashtable htScopes = getScopeSession();
		if ( htScopes == null ) {
			return;
		}
		logout(strScopeName, htScopes);
	}
	
	protected void logout( String strScopeName, Hashtable hScopes) {
		hScopes.remove(strScopeName);
	}

	protected void setCheckScope(String strScopeName)
	{
		setHasScope.add(strScopeName);
	}
	protected void setCheckScope(String[] arScopeName)
	{
		for(int i=0;i<arScopeName.length;i++)
		{
			setCheckScope(arScopeName[i]);
		}
	}
	protected boolean checkScope() {
		if (setHasScope.size() == 0) {
			if ( Dump.DEBUG ) Dump.out.debug("!!! scope size is 0.");
			return true;
		}

		Hashtable htScopes = getScopeSession();
		// No scope table in the session means nothing was granted, so any required scope fails.
		if (htScopes == null) {
			return false;
		}
		for ( int i = 0 ; i < setHasScope.size(); i++ ) {
			if(!htScopes.containsKey(setHasScope.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	protected Hashtable getScopeSession() {
		return (Hashtable)getHttpSession().getAttribute(SCOPE_NAME);
	}
	

	public boolean hasScope(String strScopeName) {
		Hashtable htScopes = getScopeSession();
		if ( htScopes != null) {
			return htScopes.containsKey(strScopeName);
		}
		return false;
	}
	public boolean checkAuth() throws IOException {
		if( ! super.checkAuth()) {
			return false;
		}
		return checkScope();
	}


}
