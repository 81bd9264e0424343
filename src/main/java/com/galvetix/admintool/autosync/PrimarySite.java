/*
 * Background thread that appends update events posted through updatedNotify to hourly files named
 * yyyyMMddHH.upd. Each write batch starts with a "t,<millis>" header whose value strictly
 * increases within this instance. getList, called by the list bean, walks the hourly files from a
 * requested id and streams the newer headers and events, ending with "f" or, when the item cap is
 * reached, "c". The writer, getList and resetAllInfo coordinate through a lock file in the root
 * directory. Hourly cleanup deletes .upd files older than HOURS_KEEP_INFO hours.
 */
package com.galvetix.admintool.autosync;

import com.galvetix.util.DateUtil;
import com.galvetix.util.FileUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.SimpleFileLock;
import com.galvetix.util.event.EventObj;
import com.galvetix.util.event.SimpleEventThread;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class PrimarySite extends SimpleEventThread implements AutoSync, UpdateNotifier {
	
	public static boolean ENABLED = true;
	/**
	 * Retention in hours, 72 by default; it is used by both shouldKeep and getOldestId.
	 */
	public static int HOURS_KEEP_INFO = 3*24;
	
	public static int LOCK_TIMEOUT = 30000;
	/**
	 * Computed once at class load (20000 with the default timeout), so changing LOCK_TIMEOUT later
	 * does not update it.
	 */
	public static int LOCK_TIME_FILEREMOVE = LOCK_TIMEOUT - 10000;
	public static int CHECKINTERVAL = 500;
	
	public static String ENCODE = "UTF8";
	/**
	 * Pause after waking, so events posted in the meantime are drained into the same batch under
	 * one header.
	 */
	public static long SLEEP_BEFORE_WRITE = 200;
	
	/**
	 * Cap on event lines per getList call; because it is checked only at headers, a block is
	 * always sent whole.
	 */
	public static int MAX_LIST = 1000;
	
	protected final File fRootDir;
	protected final File fLock;
	protected final DateUtil du;
	
	/**
	 * Starting at 0 makes the first pass of run perform cleanup at once.
	 */
	protected long lastremoveold = 0;
	/**
	 * Seed for open, which keeps header times strictly increasing even if the clock stalls or
	 * steps back.
	 */
	protected long lasttime = System.currentTimeMillis();
	protected long currenttime;
	protected File currentFile;
	
	protected FileOutputStream fout;
	
	/**
	 * Static, so it is shared by all instances and both beans; while it is null every caller is
	 * rejected.
	 */
	public static Pattern ptnRemoteIPMirror = null;
	
	public int noifierPriority() {
		return NOTIFIER_PRIORITY;
	}
	public static int NOTIFIER_PRIORITY = 3;
	
	public PrimarySite(String filepath) {
		super();
		fRootDir = new File(filepath);
		if(!fRootDir.isDirectory()) {
			fRootDir.mkdirs();
		}
		// The lock file lives in the root directory, which is why resetAllInfo spares it by name.
		fLock = new File(filepath + "/lock.tmp");
		this.du = DateUtil.getInstance();
		
		// Registration happens before the thread starts, so the list bean can serve requests as
		// soon as this is built.
		PrimaryGetUpdatedListBean.setPrimarySite(this);
		start();
	}

	
	public void setRequesterPattern(Pattern ptn) {
		this.ptnRemoteIPMirror = ptn;
	}
	public static boolean matchClientIPMirror(String fromAddr){
		Pattern ptn = ptnRemoteIPMirror;
		if(ptn == null) {
			return false;
		}
		return ptn.matcher(fromAddr).matches();
	}
	
	/**
	 * Runs at most once an hour and is called only from the run loop, so cleanup happens only when
	 * that thread loops; files that shouldKeep accepts, including every non-.upd file, stay.
	 */
	public void removeOldInfo() {
		long now = System.currentTimeMillis();
		if(lastremoveold + 60*60*1000 > now){
			return;
		}
		File[] files = fRootDir.listFiles();
		if(files == null) {
			return;
		}
		for(int i = 0; i < files.length; i++) {
			if(!shouldKeep(files[i].getName())) {
				files[i].delete();
			}
		}
		lastremoveold = now;
	}
	/**
	 * Deletes every file and directory under the root except the lock file, while holding the lock
	 * so no writer or listing runs at the same time.
	 */
	public void resetAllInfo(){
		SimpleFileLock lock = new SimpleFileLock(fLock);
		try{
			if(!lock.waitLock(LOCK_TIMEOUT, LOCK_TIME_FILEREMOVE, CHECKINTERVAL)) {
				Dump.out.error("Could not lock the file." + fLock.getAbsolutePath());
				return;
			}
			// Everything but the lock file goes, so the lock holds until unlock.
			File[] files = fRootDir.listFiles();
			for(int i = 0; files != null && i < files.length; i++) {
				if(!files[i].getName().equals(fLock.getName())) {
					FileUtil.deleteDirOrFile(files[i]);
				}
			}
		}finally{
			if(lock != null) {
				lock.unlock();
			}
		}
	}
	
	@Override
	public void run() {
		while(true) {
			EventObj event = null;
			try {
				// Closing at the top of each pass means the file is never held open while waiting,
				// and each batch reopens it and writes its own header.
				close();
				removeOldInfo();
				event = waitEvent();
				if(Dump.DEBUG) Dump.out.debug("SourceSite RUN >>>>>>>>>>>>>> WAIT EVENT " + event);
				
				// no event means the thread is to stop
				if(event == null) {
					if(Dump.DEBUG) Dump.out.debug("SourceSite EXIT <<<<<<<<<<<<<<<<<<< ");
					return;
				}
				
				Thread.sleep(SLEEP_BEFORE_WRITE);
				
				SimpleFileLock lock = new SimpleFileLock(fLock);
				
				try {
					if(!lock.waitLock(LOCK_TIMEOUT, LOCK_TIME_FILEREMOVE, CHECKINTERVAL)) {
						Dump.out.error("Could not lock the file." + fLock.getAbsolutePath());
						// On a lock timeout the event is logged and then dropped, not retried.
						Dump.out.error((String)event.obj);
						continue;
					}
					if(!open()){
						Dump.out.error("SourceSite<<" + (String)event.obj);
						continue;
					}
					processEventString((String)event.obj);
					// This bounds one batch to 51 events; any still queued are written on the next
					// pass under a fresh header.
					int nLimms = 50;
					while(countUnprocessedEvent()>0){
						if(nLimms-- <= 0) {
							break;
						}
						event = removeFirstEvent();
						if(event == null) {
							break;
						}
						processEventString((String)event.obj);
					}
				}finally {
					if(lock != null) {
						lock.unlock();
					}
				}
				
			}catch(InterruptedException ex) {
				Dump.out.error("SourceSite Interrupted!! ", ex);
				close();
				if(Dump.DEBUG) Dump.out.debug("SourceSite EXIT <<<<<<<<<<<<<<<<<<< ");
				return;
			}catch(Exception ex) {
				if(event != null) {
					Dump.out.error("SourceSite<<" + (String)event.obj);
				}
				Dump.out.error("", ex);
				try {
					Thread.sleep(5*1000);
				}catch(Throwable ignored) {
				}
			}
		}
	}
	/**
	 * Each event becomes one line; readers skip lines shorter than two characters.
	 */
	protected void processEventString(String eventValue) throws IOException {
		fout.write(eventValue.getBytes(ENCODE));
		fout.write(CRLF);
	}
	/**
	 * Uses local time, so every millisecond value within one local clock hour maps to the same
	 * file.
	 */
	public String getUpdatedFileName(long millis) {
		String filename = new SimpleDateFormat("yyyyMMddHH").format(new Date(millis));
		return fRootDir.getAbsolutePath() + '/' + filename + ".upd";
	}
	/**
	 * Derived through DateUtil as HOURS_KEEP_INFO hours before now; getList raises any older start
	 * id to this value.
	 */
	public long getOldestId() {
		Date d = new Date();
		du.getHourOfDay(d);
		d = du.toDate(d);
		d = du.addHour(d, -HOURS_KEEP_INFO);
		return d.getTime();
	}
	
	/**
	 * Rounds down to a whole epoch hour and adds one; for example, 7,199,999 gives 7,200,000 and
	 * 7,200,000 gives 10,800,000.
	 */
	public long getSmallestIdOfNextFile(long id) {
		long r = id / (1000L*60*60);
		return (r + 1L) * (1000L*60*60);
	}

	/**
	 * A name that is not .upd, or that cannot be parsed (which is logged), is kept; an hour file H
	 * is kept while now <= H + HOURS_KEEP_INFO hours.
	 */
	public boolean shouldKeep(String updatedFileName) {
		if(!updatedFileName.endsWith(".upd")) {
			return true;
		}
		String hour = updatedFileName.substring(0, updatedFileName.length()-4);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
		try {
			Date d = df.parse(hour);
			long dms = du.addHour(d, HOURS_KEEP_INFO).getTime();
			if(System.currentTimeMillis() <= dms) {
				return true;
			}
			return false;
		} catch (ParseException e) {
			Dump.out.error("", e);
		}
		return true;
	}
	/**
	 * Opens the current hour's file in append mode, so one file holds many blocks. For example,
	 * with lasttime 1000 and the clock reading 1000, the header becomes t,1001. On failure fout is
	 * left null and false is returned.
	 */
	protected boolean open() {
		if(fout != null) close();
		currenttime = System.currentTimeMillis();
		if(lasttime >= currenttime) {
			currenttime = lasttime + 1;
		}
		lasttime = currenttime;
		String filepath = getUpdatedFileName(currenttime);
		
		try {
			fout = new FileOutputStream(filepath, true);
			fout.write(BA_TIME_HEADER);
			fout.write(String.valueOf(currenttime).getBytes(ENCODE));
			fout.write(CRLF);
			return true;
		}catch(IOException ex) {
			Dump.out.error("SourceSite. Could not open file:" + filepath);
			fout = null;
			return false;
		}
		
	}
	protected void close() {
		currenttime = 0;
		IOUtil.flushAndClose(fout);
		fout = null;
	}
	
	
	/**
	 * The filter is a regular expression, and an event line passes when any part of it matches.
	 * The thread runs at minimum priority while holding the lock, and the old priority is restored
	 * in finally.
	 */
	public boolean getList(long startid, String filter, OutputStream out) {
		Pattern ptnfilter = null;
		if(filter != null) {
			filter = filter.trim();
			if(filter.length()>0) {
				ptnfilter = Pattern.compile(filter);
			}
		}
		Thread cur = Thread.currentThread();
		int curp = cur.getPriority();
		long nextid = startid;
		long oldest = getOldestId();
		if(nextid < oldest) nextid = oldest;
		// The scan stops at the start of the hour after now, so the current hour's file is the
		// last one read.
		long smallestOfNextFile = getSmallestIdOfNextFile(System.currentTimeMillis());
		
		int nLimmit = MAX_LIST;
		SimpleFileLock lock = new SimpleFileLock(fLock);
		
		try{
			cur.setPriority(Thread.MIN_PRIORITY);
			if(!lock.waitLock(LOCK_TIMEOUT, LOCK_TIME_FILEREMOVE, CHECKINTERVAL)) {
				Dump.out.error("Could not lock the file." + fLock.getAbsolutePath());
				return false;
			}
			while(true) {
				// Every hour up to now has been read, so "f" marks the listing complete.
				if(nextid >= smallestOfNextFile) {
					out.write(BA_FIN);
					out.write(CRLF);
					return true;
				}
				String file = getUpdatedFileName(nextid);
				File f = new File(file);
				if(!f.isFile()) {
					// A missing hour file is skipped by jumping to the start of the next hour.
					nextid = getSmallestIdOfNextFile(nextid);
					continue;
				}else {
					// For the first file only blocks after startid are sent. For later files
					// nextid is the start of the hour, for example 7,250,000 is followed by
					// 10,800,000.
					nLimmit = readFileAndOutput(f, nextid, nLimmit, out, ptnfilter);
					if(nLimmit <= 0) break;
					nextid = getSmallestIdOfNextFile(nextid);
				}
			}
			// "c" tells the mirror to ask again at once from the last header it received.
			out.write(BA_CONT);
			out.write(CRLF);
			return true;
		}catch(Exception ex) {
			Dump.out.error("", ex);
			return false;
		}finally{
			if(lock != null) {
				lock.unlock();
			}
			cur.setPriority(curp);
		}
	}
	
	/**
	 * Skips blocks up to the first header newer than afterid, then copies headers and matching
	 * event lines. Only event lines count against nLimmit, and the limit is checked only at a
	 * header, so blocks are sent whole and the returned count can go below zero. Read errors are
	 * logged and thrown, so getList fails rather than report a complete listing.
	 */
	public int readFileAndOutput(File f, long afterid, int nLimmit, OutputStream out, Pattern ptnFilter) throws IOException {
		BufferedReader in = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			in = new BufferedReader(new InputStreamReader(fin, ENCODE));
			
			String line;
			// True while blocks are still being skipped; it turns false at the first header newer
			// than afterid.
			boolean matchfound = true;
			while((line = in.readLine()) != null) {
				if(line.length() < 2) continue;
				if(matchfound) {
					if(line.charAt(0) == TIME_HEADER 
							&& line.charAt(1) == ',') {
						String timeValue = line.substring(2);
						try {
							long mst = Long.parseLong(timeValue);
							if(afterid < mst) {
								matchfound = false;
								out.write(line.getBytes(PrimarySite.ENCODE));
								out.write(PrimarySite.CRLF);
							}
						}catch(NumberFormatException ex) {
							continue;
						}
					}
					continue;
				}else {
					if(line.charAt(0) == TIME_HEADER 
							&& line.charAt(1) == ',') {
						if(nLimmit <= 0) {
							break;
						}
						out.write(line.getBytes(PrimarySite.ENCODE));
						out.write(PrimarySite.CRLF);
					}else {
						// The filter is tested against the whole stored line, including any text
						// before the event body.
						if(ptnFilter != null) {
							if(ptnFilter.matcher(line).find()) {
								out.write(line.getBytes(PrimarySite.ENCODE));
								out.write(PrimarySite.CRLF);
								nLimmit--;
							}
						}else {
							out.write(line.getBytes(PrimarySite.ENCODE));
							out.write(PrimarySite.CRLF);
							nLimmit--;
						}
					}
				}
			}
		}catch(Exception ex){
			Dump.out.error("", ex);
			throw ex;
		}finally {
			IOUtil.close(fin);
			IOUtil.close(in);
		}
		return nLimmit;
	}
	
	
	/**
	 * While ENABLED is false, events are dropped; otherwise they are queued for the run loop, and
	 * this call does not wait for the write.
	 */
	public void updatedNotify(String eventValue) {
		if(!ENABLED) return;
		postEvent(new EventObj(0, eventValue));
	}
	
	
	public static void main4(String[] args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrimarySite ss = new PrimarySite("C:\\Users\\sampleuser\\Documents\\work\\temp\\test");
		ss.getList(0, "", out);
		out.flush();
		System.out.println(new String(out.toByteArray(), PrimarySite.ENCODE));
	}
	public static void main(String[] args) throws Exception {
		PrimarySite ss = new PrimarySite("C:\\Users\\sampleuser\\Documents\\work\\temp\\test");
		
		DateUtil du = DateUtil.getInstance();
		String expct = "2008-11-2 00:00:00.0";
		Date d = du.fromYYYY_MM_DD_HH_MM_SS_SSS(expct);
		
		long val = d.getTime();
		long nextval;
		while(true) {
			nextval = ss.getSmallestIdOfNextFile(val);
			if(nextval == val) {
				System.out.println("match:" + val);
			}else {
				System.out.println("unmatch:" + nextval + ";" + val);
			}
			val = nextval;
		}
	}
}
