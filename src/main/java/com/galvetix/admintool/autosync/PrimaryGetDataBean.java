/*
 * Web bean that serves item data to a mirror. Callers whose address fails the mirror pattern get
 * 404. Otherwise udid and type are offered to the registered handlers in order, and the handler
 * that accepts writes the response through this bean.
 */
package com.galvetix.admintool.autosync;

import com.galvetix.web.Bean;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PrimaryGetDataBean extends Bean implements AutoSync{

	public static String ENCODE = "UTF8";
	
	@Override
	public void init() {
		super.init();
	}
	
	/**
	 * Static and shared by every request; handlers are only ever added, and the list is locked
	 * while adding and while iterating.
	 */
	public static ArrayList alReturnData = new ArrayList();
	public static void setReturnDataInterface(
			PrimaryReturnDataInterface prdi) {
		synchronized (alReturnData) {
			alReturnData.add(prdi);
		}
	}
	
	@Override
	protected boolean exec() throws IOException {
		String udid = getParam("udid");
		String type = getParam("type", "");
		if (!PrimarySite.matchClientIPMirror(getRequest().getRemoteAddr())) {
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;
		}
		returnData(udid, type);
		return false;
	}
	protected void returnData(String udid, String type) throws IOException{
		synchronized (alReturnData) {
			for(int i = 0; i < alReturnData.size(); i++) {
				PrimaryReturnDataInterface prdi = (PrimaryReturnDataInterface)
					alReturnData.get(i);
				// The first handler returning true ends the search; if none does, nothing is
				// written here.
				if(prdi.returnData(udid, type, this)) {
					break;
				}
			}
		}
	}
	
	
	public interface PrimaryReturnDataInterface {
		public boolean returnData(String udid, String type, PrimaryGetDataBean bean) throws IOException;
	}

}
