/*
 * Mirror side: on a shared Timer it polls the primary's list bean, sorts the returned event lines
 * into priority buckets, removes duplicates, and hands each line to the registered handlers. The
 * id of the last fully received header is saved to id.txt, so a restart resumes from it.
 * downloadFile fetches one item from the data bean into a temp file. close sets a flag that stops
 * further polling.
 */
package com.galvetix.admintool.autosync;

import com.galvetix.util.IOUtil;
import com.galvetix.util.NetUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SecondarySite implements AutoSync {
	
	protected final File fRootDir;
	protected final File fLogDl;
	protected final File fId;
	
	/**
	 * Delay before the next poll, in ms: interval after a normal run and interval_error after a
	 * failed one.
	 */
	public int interval = 5000;
	public int interval_error = 30000;
	
	protected String urlbase;
	protected String furlbase;
	
	protected boolean bStop = false;
	
	public static String ENCODE = "UTF8";
	
	protected long lastid = 0;
	protected String filter = "";
	
	/**
	 * One Timer thread shared by every instance, so polls of all instances run one after another.
	 */
	protected static Timer timer = null;
	protected final File tempdir;
	
	/**
	 * Static and shared by all instances; row i holds the commands with priority i, and lower rows
	 * are processed first.
	 */
	private static String[][] commandPriority = new String[][]{};
	
	public SecondarySite(String filepath, File tempDir) {
		super();
		fRootDir = new File(filepath);
		if(!fRootDir.isDirectory()) {
			fRootDir.mkdirs();
		}
		fLogDl = new File(filepath + "/udrecord.txt");
		fId = new File(filepath + "/id.txt");
		try {
			// If id.txt is missing or holds no number, lastid stays 0 and the primary replays its
			// whole retention window.
			lastid = Long.parseLong(IOUtil.readStringFromFile(fId, ENCODE));
		}catch(Exception ex) {
			
		}
		
		synchronized(SecondarySite.class){
			if(timer == null){
				timer = new Timer();
			}
		}
		this.tempdir = tempDir;
		// The first poll runs 2 × interval ms after construction, 10 s by default.
		timer.schedule(new BackupTimerTask(), interval * 2);
	}
	
	public void setPrimaryURL(String url) {
		if(url == null || url.length() == 0){
			return;
		}
		// A trailing slash is added if missing, so the "gate" path joins correctly.
		if(url.charAt(url.length()-1)!='/'){
			url += '/';
		}
		urlbase = url + "gate?bean=admintool.autosync.PrimaryGetUpdatedListBean";
		furlbase = url + "gate?bean=admintool.autosync.PrimaryGetDataBean";
	}
	public void setCommandPriority(String[][] priority){
		commandPriority = priority;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	
	/**
	 * Only sets the flag: a poll already running still schedules one more, which then returns
	 * without rescheduling.
	 */
	public void close() {
		bStop = true;
	}
	public class BackupTimerTask extends TimerTask {
		public void run() {
			try {
				runTimer();
			}catch(Throwable ex) {
				try {
					Dump.out.error("", ex);
				}catch(Throwable ignored) {
				}
			}
		}
	}
	
	/**
	 * Polls repeatedly while the primary answers "c". The return on a missing URL still passes
	 * through finally, so polling continues every interval until a URL is set. The local interval
	 * becomes interval_error only for the next run after a failure.
	 */
	public void runTimer() {
		if(bStop) {
			return;
		}
		InputStream in = null;
		List[] lists;
		int interval = this.interval;
		boolean bdontwait = false;
		try {
			do{
				interval = this.interval;
				String url = urlbase;
				if(url == null || url.length() == 0) {
					return;
				}
				// The primary sends only blocks whose header is greater than lastid.
				String fullurl = url + "&lastid=" + lastid + "&filter=" + NetUtil.encodeURLParam(filter, ENCODE);
				URLConnection conn = new URL(fullurl).openConnection();
				in = conn.getInputStream();
				// One bucket per row of the priority table, handled in index order, and a last one for
				// commands with no listed priority.
				lists = new List[commandPriority.length + 1];
				for(int i = 0; i < lists.length; i++) {
					lists[i] = new ArrayList(30);
				}
				
				bdontwait = readMirrorLog(in, lists);
				IOUtil.close(in);
				in = null;
				processUpdate(lists);
			}while(bdontwait);
		}catch(Exception ex){
			Dump.out.error("", ex);
			interval = interval_error;
		}finally{
			try {
				// Saved after every run, including failed ones.
				IOUtil.writeStringToFile(fId, String.valueOf(lastid), SecondarySite.ENCODE);
			}catch(Exception ex) {
				Dump.out.error("", ex);
			}
			timer.schedule(new BackupTimerTask(), interval);
			IOUtil.close(in);
		}
	}
	
	/**
	 * maxid takes a header's id only once the next header, "f" or "c" arrives. If the stream ends
	 * or fails early, the last block's id is not kept and that block is fetched again on the next
	 * poll. Returns true only when "c" ends the response.
	 */
	protected boolean readMirrorLog(InputStream in, List[] list) {
		BufferedReader bin = null;
		String line;
		long curid = 0;
		long maxid = 0;
		try {
			bin = new BufferedReader(new InputStreamReader(in, ENCODE));
			while((line = bin.readLine())!=null) {
				if(line.startsWith(STR_BA_TIME_HEADER)) {
					if(curid != 0) maxid = curid;
					curid = StringUtil.toLong(line.substring(STR_BA_TIME_HEADER.length()), 0L);
					continue;
				}else if(line.startsWith(STR_BA_FIN)) {
					if(curid != 0) maxid = curid;
					return false;
				}else if(line.startsWith(STR_BA_CONT)) {
					if(curid != 0) maxid = curid;
					return true;
				}else {
					// Lines of two characters or fewer are ignored.
					if(line.length() > 2) {
						insertList(line, list);
					}
				}
			}
			return false;
		}catch(Exception ex) {
			Dump.out.error("", ex);
			return false;
		}finally{
			IOUtil.close(bin);
			if(maxid != 0L) {
				lastid = maxid;
			}
		}
	}
	/**
	 * The first row whose entry Util.getArrayIndexOf finds wins; -1 means the command is not
	 * listed.
	 */
	public int getCommandPriority(String command) {
		String[][] priority = commandPriority;
		int len = priority.length;
		int ind;
		for(int i = 0; i < len; i++) {
			ind = Util.getArrayIndexOf(priority[i], command);
			if(ind >= 0) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * The body is the text after the first '-', and the command is taken from it up to ','. Lines
	 * without '-' are dropped. For example, with "1-upd,a" already in a bucket and "2-upd,a"
	 * arriving, only "2-upd,a" remains, now at the end.
	 */
	protected void insertList(String line, List[] list) {
		int ind = line.indexOf('-');
		if(ind < 0) return;
		String body = line.substring(ind+1);
		
		String command = StringUtil.getLeft(body, ","); 
		int priority = getCommandPriority(command);
		if(priority < 0) {
			priority = list.length-1;
		}
		// drop earlier entries with the same content so only the latest one stays
		List l = list[priority];
		for(int i = 0; i < l.size(); i++) {
			String t = (String)l.get(i);
			ind = t.indexOf('-');
			if(ind < 0) {
				continue;
			}
			t = t.substring(ind+1);
			if(body.equals(t)) {
				l.remove(i);
				i--;
			}
		}
		l.add(line);
	}
	/**
	 * Buckets are handled in index order and lines in insertion order; an exception stops the rest
	 * of this batch, and it is logged.
	 */
	protected void processUpdate(List[] list) {
		try {
			List l;
			for(int i = 0; i < list.length; i++) {
				l = list[i];
				for(int j = 0; j < l.size(); j++) {
					String line = (String)l.get(j);
					if(line.indexOf('-') < 0) {
						l.remove(j);
						j--;
						continue;
					}
					processEvent(line);
				}
			}
		}catch(Exception ex) {
			Dump.out.error("", ex);
		}
	}

	
	public File downloadFile(String udid, String type) throws IOException {
		// The temp file is returned to the caller, who then owns it.
		File f = File.createTempFile("mir", ".ror", tempdir);
		InputStream in = null;
		try {
			String url = furlbase;
			if(url == null || url.length() == 0) {
				throw new IOException("Primary URL is invalid.");
			}
			String fullurl = url + "&udid=" + NetUtil.encodeURLParam(udid, ENCODE) + "&type=" + NetUtil.encodeURLParam(type, ENCODE);
			URLConnection conn = new URL(fullurl).openConnection();
			in = conn.getInputStream();
			
			IOUtil.writeToFile(f, in);
		}catch(IOException ex) {
			throw ex;
		}finally {
			IOUtil.close(in);
		}		
		return f;	
	}

	
	public interface SecondaryUpdateInterface {
		public boolean primaryUpdated(String line);
	}
	/**
	 * Handlers run in registration order, and the first one returning true ends the search for
	 * that line.
	 */
	public ArrayList alSecondaryUpdate = new ArrayList();
	protected void processEvent(String line) {
		synchronized(alSecondaryUpdate){
			SecondaryUpdateInterface sui;
			for(int i = 0; i < alSecondaryUpdate.size(); i++) {
				sui = (SecondaryUpdateInterface)
					alSecondaryUpdate.get(i);
				if(sui.primaryUpdated(line)) {
					break;
				}
			}
		}
	}

	
	public void setSecondaryUpadteInterface(
			SecondaryUpdateInterface sui) {
		synchronized(alSecondaryUpdate){
			alSecondaryUpdate.add(sui);
		}
	}
	
}
