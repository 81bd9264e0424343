package com.galvetix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Utility methods using properties
 * <p>
 * All methods defined here are static.
 */
public class PropertiesUtil {
	
	//--------------------------------------------------------------------------
	// Properties file saver
	//--------------------------------------------------------------------------
	
	/**
	 * The interval to lock a files while writing
	 */
	public static long MODIFY_TIME = 400;
	
	/**
	 * Get a filename for backup
	 */
	public static String backupFileName ( String file_name ) {
		// Example: "conf.properties" gives "conf.properties.back". Savers and loaders must agree
		// on this name for locking and recovery to work.
		return ( file_name + ".back" );
	}
	
	/**
	 * Save a property safely
	 */
	public static void saveProperty ( String filename, String key, String value, String comments ) {
		//lock
		synchronized ( PropertiesUtil.class ) {
			//New backup file, claimed as saveProperties claims it, so a backup that another saver
			//still writes is not taken over; a lone backup is taken back first, and the lock is
			//let go while waiting for the other saver
			File backup_file = new File ( backupFileName ( filename ) );
			loadPropertiesNullIfNotExist ( filename );
			try {
				for ( int i = 0 ; ! backup_file.createNewFile () ; i ++ ) {
					if ( i == 4 ) {
						throw new IllegalStateException ( "Can not write a file:" + backup_file.getAbsolutePath () );
					}
					if ( backup_file.lastModified () < System.currentTimeMillis() - MODIFY_TIME ) {
						backup_file.delete ();
					}
					else {
						PropertiesUtil.class.wait ( 200 );
					}
				}
			}
			catch ( IOException | InterruptedException e ) {
				throw new IllegalStateException ( "Can not write a file:" + backup_file.getAbsolutePath (), e );
			}
			//create props
			Properties props = Util.loadPropertiesNullIfNotExist ( filename );
			if ( props == null ) {
				props = new Properties ();
			}
			props.setProperty ( key, value );
			//write properties to the backup file
			Util.saveProperties ( backup_file, props, comments );
			//delete the main file
			File main_file = new File (filename);
			// The main file must be gone before renameTo, because a rename onto an existing file
			// is not guaranteed to succeed on every platform. If the process stops here, only the
			// backup remains, and the loaders below restore it.
			main_file.delete ();
			//rename the backup to the main.
			backup_file.renameTo ( main_file );
		}
	}
	
	/**
	 * Save properties safely
	 * (It does NOT write new file if another saver for the same file is still unfinished)
	 */
	public static void saveProperties ( String filename, Properties props, String comments ) {
		
		// The backup file doubles as an exclusive lock between savers: createNewFile succeeds for
		// only one caller, and the winner alone writes and swaps. A second saver for the same file
		// has to wait or give up.
		File backup_file = new File ( backupFileName ( filename ) );
		boolean newbkfile = false;
		//try creating 1st
		try {
			newbkfile = backup_file.createNewFile ();
		}
		catch ( Exception e ) {}
		//if not, try again for several times
		if ( ! newbkfile ) {
			for ( int i = 0 ; i < 4 ; i ++ ) {
				//delete old file
				if ( backup_file.lastModified () < System.currentTimeMillis() - MODIFY_TIME ) {
					backup_file.delete ();
				}
				else { //wait for the file
					try { Thread.sleep ( 200 ); }
					catch ( Exception e ) {}
				}
				//try creating a new file
				try {
					newbkfile = backup_file.createNewFile ();
					if ( newbkfile ) {
						break;
					}
				}
				catch ( Exception e ) {}
			}
			//give up if the backup file still could not be created
			if ( ! newbkfile ) {
				// The properties are not written when the backup cannot be claimed, so callers
				// must handle this exception rather than assume the save happened.
				throw new IllegalStateException ( "Can not write a file:" + backup_file.getAbsolutePath () );
			}
		}
		
		//write properties to the backup file
		Util.saveProperties ( backup_file, props, comments );
		
		File target = new File (filename);
		//** NO locking should be made for writing a file!
		//   synchronized code must be used before swapping files!
		synchronized ( PropertiesUtil.class ) {
			//delete the main file
			target.delete ();
			//rename the backup to the main.
			backup_file.renameTo ( target );
		}
		
	}
	
	/**
	 * Load properties safely
	 */
	public static Properties loadProperties ( String filename ) throws IllegalStateException {
		Properties props;
		synchronized ( PropertiesUtil.class ) {
			// A missing main file with a backup present is the state left when a save stopped
			// between delete and rename. Renaming the backup back recovers the last fully written
			// content.
			props = Util.loadPropertiesNullIfNotExist ( filename );
			//if file does not exist, try loading backup.
			if ( props == null ) {
				//re-try backup file
				File newmain = new File ( backupFileName ( filename ) );
				//swap back the backup file to the main
				newmain.renameTo ( new File (filename) );
				props = Util.loadProperties (filename);
			}
		}
		return ( props );
	}
	
	/**
	 * Load properties safely
	 */
	public static Properties loadPropertiesNullIfNotExist ( String filename ) {
		Properties props;
		//read in synchronized
		synchronized ( PropertiesUtil.class ) {
			// Same recovery as loadProperties. The result stays null only when neither the main
			// file nor the backup exists.
			props = Util.loadPropertiesNullIfNotExist ( filename );
			//if file does not exist, try loading backup.
			if ( props == null ) {
				//re-try backup file
				File newmain = new File ( backupFileName ( filename ) );
				//swap back the backup file to the main
				newmain.renameTo ( new File (filename) );
				props = Util.loadPropertiesNullIfNotExist (filename);
			}
		}
		return ( props );
	}
	
	/**
	 * Parse properties stream text
	 */
	public static Properties parse ( String entries ) {
		Properties pp = new Properties ();
		// Null or empty input yields an empty Properties object. A load error is ignored, leaving
		// whatever entries were read before it.
		if ( entries == null || entries.length () == 0 ) {
			return ( pp );
		}
		StringReader stream = new StringReader ( entries );
		try { pp.load ( stream ); }
		catch ( Exception e ){}
		return ( pp );
	}
	
	/**
	 * Copy entries in the source properties to the target properties.
	 * @param target a target properties
	 * @param source a source properties
	 * @param key_prefix to choose entry keys which start with this hash key
	 * @param strip_prefix if true, the prefix is removed from entry keys 
	 */
	public static void putPrefixEntries ( Properties target, Properties source, String key_prefix, boolean strip_prefix ) {
		putPrefixEntries ( target, source, key_prefix, strip_prefix, true );
	}
	
	/**
	 * Copy entries in the source properties to the target properties.
	 * @param target a target properties
	 * @param source a source properties
	 * @param key_prefix to choose entry keys which start with this hash key
	 * @param strip_prefix if true, the prefix is removed from entry keys 
	 * @param overwrite if true, values in the target will be overwritten by the value in the source
	 */
	public static void putPrefixEntries ( Properties target, Properties source, String key_prefix, boolean strip_prefix, boolean overwrite ) {
		
		Iterator keys = source.entrySet ().iterator ();
		Map.Entry entry;
		String key, value;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			// An empty prefix matches every key.
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			if ( strip_prefix ) {
				key = key.substring ( key_prefix.length () );
			}
			//if overwrite is false, will be copied when no same name entry exists.
			if ( ! overwrite && target.getProperty ( key ) != null ) {
				continue;
			}
			//add an entry
			value = (String)entry.getValue ();
			target.setProperty ( key, value );
		}
		
	}
	
	/**
	 * Copy entries in the source properties to the target properties.
	 * The prefix of a key is replaced.
	 * @param target a target properties
	 * @param source a source properties
	 * @param replace_with the prefix put in place of replace_target
	 * @param replace_target to choose entry keys which start with this hash key
	 */
	public static void putPrefixEntries ( Properties target, Properties source, String replace_with, String replace_target ) {
		
		Iterator keys = source.entrySet ().iterator ();
		Map.Entry entry;
		String key, value;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( replace_target ) ) {
				continue;
			}
			key = replace_with + key.substring ( replace_target.length () );
			//add an entry
			value = (String)entry.getValue ();
			target.setProperty ( key, value );
		}
		
	}

	/**
	 * Copy entries in the source properties to the target properties.
	 * The key of source is added with the prefix in the target.
	 * @param target a target properties
	 * @param source a source properties
	 * @param added_prefix the prefix added to every key
	 */
	public static void putEntriesWithAddingPrefix ( Properties target, Properties source, String added_prefix ) {
		
		Iterator keys = source.entrySet ().iterator ();
		Map.Entry entry;
		String key, value;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();

			key = added_prefix + key;
			//add an entry
			value = (String)entry.getValue ();
			target.setProperty ( key, value );
		}
		
	}
	
	/**
	 * Copy entries starting with the prefix in the source properties to the returning properties.
	 * @param source a source properties
	 * @param key_prefix to choose entry keys which start with this hash key
	 * @param remove_from_source if true, the copied entries are removed from the source
	 * @param strip_prefix if true, the prefix is removed from entry keys 
	 */
	public static Properties pulloutPrefixEntries ( Properties source, String key_prefix, boolean remove_from_source, boolean strip_prefix ) {
		Properties pulled_out = new Properties ();
		Iterator keys = source.entrySet ().iterator ();
		Map.Entry entry;
		String key, value;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			value = (String)entry.getValue ();
			//remove
			if ( remove_from_source ) {
				// Entries are removed through the iterator, since removing them from the map
				// directly while iterating is not allowed.
				keys.remove ();
			}
			//strip
			if ( strip_prefix ) {
				pulled_out.setProperty ( key.substring ( key_prefix.length () ), value );
			}
			else {
				pulled_out.setProperty ( key, value );
			}
		}
		return ( pulled_out );
	}
	
	/**
	 * remove entries starting with the prefix in the properties
	 * @param properties a target properties
	 * @param key_prefix to choose entry keys which start with this hash key
	 */
	public static void removePrefixEntries ( Properties properties, String key_prefix ) {
		Iterator keys = properties.entrySet ().iterator ();
		Map.Entry entry;
		String key;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( key.startsWith ( key_prefix ) ) {
				//remove
				keys.remove ();
			}
		}
	}
	
	/**
	 * @param properties properties
	 * @param prefix example: option.
	 * @param suffix example: .Name
	 * @param startNum example: 0
	 * @return next number of last number entry option.N.Name
	 */
	public static int getNextOfLastNumberEntries ( Properties properties, String prefix, String suffix, int startNum ) {
		
		// Counting stops at the first missing index. Example: entries 0, 1 and 3 with startNum 0
		// give 2, and entry 3 is ignored.
		int n = startNum;
		while (true) {
			String s = properties.getProperty ( prefix + n + suffix );
			if ( s == null ) {
				break;
			}
			n ++;
		}
		return n;
	}

	/**
	 * Return an index of a target number entries
	 * @param properties a properties
	 * @param key_prefix to choose entry keys which start with this hash key
	 * @param key_postfix examples: .Name
	 * @param targetValue the value to look for
	 * @param startNumber an example: 0
	 * @return number of the entry Option.*.Name whose value equals targetValue, or -1
	 */
	public static int lookupNumberEntries ( Properties properties, String key_prefix, String key_postfix, String targetValue, int startNumber ) {
		
		// Like the counter above, the search ends at the first missing index, so entries after a
		// gap are never found.
		int n = startNumber;
		while (true) {
			String s = properties.getProperty ( key_prefix + n + key_postfix );
			if ( s == null ) {
				break;
			}
			if ( targetValue.equals ( s ) ) {
				return n;
			}
			n ++;
		}
		return -1;
	}

	/**
	 * Return an index of a target number entries
	 * @param properties a properties
	 * @param prefix example: option.
	 * @param suffix example: .Name
	 * @param targetValue the value to look for
	 * @param startNumber an example: 0
	 * @param exceptNumber an example: 1 (except this)
	 * @return number of the entry option.*.Name whose value equals targetValue, or -1
	 */
	public static int lookupNumberEntries ( Properties properties, String prefix, String suffix, String targetValue, int startNumber, int exceptNumber ) {
		
		for ( int n = startNumber ; true ; n ++ ) {
			// The excepted index is skipped without checking for it, so a missing entry at
			// exceptNumber does not end the scan. Example: except 1 with entries 0 and 2 still
			// reaches 2.
			if (exceptNumber == n) {
				continue;
			}
			
			String s = properties.getProperty ( prefix + n + suffix );
			if ( s == null ) {
				break;
			}
			if ( targetValue.equals ( s ) ) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * Replace entry Option.idxA to be Option.idxB, if properties has Option.idxB as well, this will be Option.idxA too.
	 * @param properties properties
	 * @param key_prefix Option.
	 * @param idxA 1
	 * @param idxB 0
	 * @param suffix .Name
	 */
	public static void swapNumberEntries ( Properties properties, String key_prefix, int idxA, int idxB, String suffix ) {
		// Both index groups are removed first and written back only afterwards. Rewriting in place
		// would let the renamed idxA entries overwrite the idxB entries before they were moved.
		// Example with prefix "Option.", suffix ".Name", idxA 1, idxB 0: "Option.1.Name" becomes
		// "Option.0.Name" and the reverse.
		Properties tmpProperties = new Properties ();
		Iterator keys = properties.entrySet ().iterator ();
		Map.Entry entry;
		String key, value;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			// The index is the text between the prefix and the first occurrence of the suffix
			// after it. key.substring(pos) keeps the suffix and anything after it, so
			// "Option.1.Name.x" moves along with "Option.1.Name".
			int pos = key.indexOf ( suffix, key_prefix.length () );
			if (0 < pos) {
				String idxStr = key.substring ( key_prefix.length (), pos );
				try {
					int idx = Integer.parseInt ( idxStr );
					if (idx == idxA || idx == idxB) {
						//add an entry
						value = (String)entry.getValue ();
						//remove
						keys.remove ();
						//add
						tmpProperties.setProperty ( key, value );
					}
					else {
						continue;
					}
				}
				catch (NumberFormatException e) {}
			}
		}
		
		keys = tmpProperties.entrySet ().iterator ();
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			int pos = key.indexOf ( suffix, key_prefix.length () );
			if (pos < 0) {
				continue;
			}
			String idxStr = key.substring ( key_prefix.length (), pos );
			try {
				int idx = Integer.parseInt ( idxStr );
				if (idxA == idx) {
					properties.setProperty ( key_prefix + idxB + key.substring ( pos ), (String)entry.getValue () );
				}
				else if (idxB == idx) {
					properties.setProperty ( key_prefix + idxA + key.substring ( pos ), (String)entry.getValue () );
				}
			}
			catch (NumberFormatException e) {}
		}
	}
	
	/**
	 * Remove entry Option.number, and shift the number of Option.number+x entry to Option.number+x-1
	 * @param properties properties
	 * @param key_prefix Option.
	 * @param number 1
	 * @param suffix .Name
	 * @return removed backup properties
	 */
	public static Properties pullAndShiftNumberEntries ( Properties properties, String key_prefix, int number, String suffix ) {
		// Shifted entries are staged and merged after the loop. Adding to the map while iterating
		// it is not allowed, and staging also keeps "Option.3" from overwriting "Option.2" before
		// that entry has moved. Example with number 1 and entries 0..3: 1 is removed, 2 becomes 1,
		// and 3 becomes 2.
		Properties swap_properties = new Properties ();
		Properties removed = new Properties ();
		Iterator keys = properties.entrySet ().iterator ();
		Map.Entry entry;
		String key;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			int pos = key.indexOf ( suffix, key_prefix.length () );
			if (0 < pos) {
				String idxStr = key.substring ( key_prefix.length (), pos );
				try {
					int idx = StringUtil.parseInt ( idxStr );
					if (idx > number) {
						//move
						swap_properties.setProperty ( key_prefix + (idx - 1) + key.substring ( pos ), (String)entry.getValue () );
						keys.remove ();
					}
					else if (idx == number) {
						// Removed entries keep their original keys, so the caller can restore
						// them.
						removed.setProperty ( key, (String)entry.getValue () );
						keys.remove ();
					}
					else {
						continue;
					}
				}
				catch (NumberFormatException e) {}
			}
		}
		properties.putAll ( swap_properties );
		return removed;
	}
	
	/**
	 * Remove entry Option.number, and shift the number of Option.number+x entry to Option.number+x-1
	 * @param properties properties
	 * @param key_prefix Option.
	 * @param number 1
	 * @param suffix .Name
	 */
	public static void removeAndShiftNumberEntries ( Properties properties, String key_prefix, int number, String suffix ) {
		Properties swap_properties = new Properties ();
		Iterator keys = properties.entrySet ().iterator ();
		Map.Entry entry;
		String key;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			int pos = key.indexOf ( suffix, key_prefix.length () );
			if (0 < pos) {
				String idxStr = key.substring ( key_prefix.length (), pos );
				try {
					int idx = StringUtil.parseInt ( idxStr );
					if (idx > number) {
						//move
						swap_properties.setProperty ( key_prefix + (idx - 1) + key.substring ( pos ), (String)entry.getValue () );
						keys.remove ();
					}
					else if (idx == number) {
						keys.remove ();
					}
					else {
						continue;
					}
				}
				catch (NumberFormatException e) {}
			}
		}
		properties.putAll ( swap_properties );
	}
	
	/**
	 * Shift the number of Option.number+x entry to Option.number+x+shiftNum
	 * @param properties properties
	 * @param key_prefix Option.
	 * @param startNum 1
	 * @param suffix .Name
	 * @param shiftNum -1 or 1
	 */
	public static void shiftLargerOrEqualNumberEntries ( Properties properties, String key_prefix, int startNum, String suffix, int shiftNum ) {
		
		// Example with startNum 2 and shiftNum 1: 2 becomes 3 and 3 becomes 4. Staging prevents
		// the old 3 from being overwritten before it moves. A shiftNum of -1 at startNum 1 can
		// overwrite an existing entry 0.
		Properties swap_properties = new Properties ();
		Iterator keys = properties.entrySet ().iterator ();
		Map.Entry entry;
		String key;
		for ( ; keys.hasNext () ; ) {
			entry = (Map.Entry)keys.next ();
			key = (String)entry.getKey ();
			if ( ! key.startsWith ( key_prefix ) ) {
				continue;
			}
			int pos = key.indexOf ( suffix, key_prefix.length () );
			if (0 < pos) {
				String idxStr = key.substring ( key_prefix.length (), pos );
				try {
					int idx = StringUtil.parseInt ( idxStr );
					if (idx >= startNum) {
						//move
						swap_properties.setProperty ( key_prefix + (idx + shiftNum) + key.substring ( pos ), (String)entry.getValue () );
						keys.remove ();
					}
				}
				catch (NumberFormatException e) {}
			}
		}
		properties.putAll ( swap_properties );
	}
	
	/**
	 * Check if keys of pp and compare are the same
	 * @param pp properties
	 * @param compare properties to be compared
	 * @return "1:key" or "2:key"
	 */
	public static String findDifferentKey ( Properties pp, Properties compare ) {
		
		Iterator i = pp.keySet ().iterator ();
		for ( ; i.hasNext () ; ) {
			String key = (String)i.next ();
			if ( compare.getProperty ( key ) == null ) {
				// "1:" marks a key present in pp but missing from compare. "2:" marks the reverse.
				return "1:" + key;
			}
		}
		// Once every key of pp exists in compare, the key sets can differ only if compare is
		// larger. With equal sizes they are identical, and null is returned.
		if ( compare.size () > pp.size () ) {
			for ( i = compare.keySet ().iterator () ; i.hasNext () ; ) {
				String key = (String)i.next ();
				if ( pp.getProperty ( key ) == null ) {
					return "2:" + key;
				}
			}
		}
		
		return null;
	}

	//--------------------------------------------------------------------------
	// Write properties.
	//--------------------------------------------------------------------------
	
	/**
	 * Write one property
	 */
	public static void writeLine ( BufferedWriter bw, String key, String value ) 
			throws IOException {
		// Example: key "a b" is written as "a\ b", while value " x" is written as "\ x".
		key = saveConvert ( key, true );
		value = saveConvert ( value, false );
		bw.write ( key + "=" + value );
		bw.newLine ();
	}

	//--------------------------------------------------------------------------
	// Loader
	//--------------------------------------------------------------------------
	
	/**
	 * Get values of specified keys
	 */
	public static String[] getValues ( InputStream in, String[] keys ) 
			throws IOException {
		
		String[] values = new String[ keys.length ];
		BufferedReader bufr = new BufferedReader( new InputStreamReader ( in, "8859_1" ) );
		String line = null;
		while (true) {
			line = bufr.readLine ();
			if ( line == null ) {
				break;
			}
			if ( line.length () <= 0) {
				continue;
			}

			char firstChar = line.charAt ( 0 );
			// Only column 0 marks a comment. The test runs before leading whitespace is skipped.
			if ( firstChar == '#' || firstChar == '!') {
				continue;
			}

			// An odd run of trailing backslashes means the line continues. Its last backslash is
			// dropped, and leading whitespace of the next line is dropped too. At end of input the
			// next line counts as empty, so a folded line never ends in a lone backslash.
			while ( continueLine ( line ) ) {
				String nextLine = bufr.readLine ();
				if ( nextLine == null ) {
					nextLine = "";
				}
				String loppedLine = line.substring ( 0, line.length () - 1 );

				// Advance beyond whitespace on new line
				int startIndex = 0;
				for ( ; startIndex < nextLine.length () ; startIndex ++ ) {
					if ( whiteSpaceChars.indexOf ( nextLine.charAt ( startIndex ) ) == -1 ) {
						break;
					}
				}
				nextLine = nextLine.substring ( startIndex, nextLine.length () );
				line = new String ( loppedLine + nextLine );
			}

			// Find start of key
			int len = line.length ();
			int keyStart = 0;
			for ( ; keyStart < len ; keyStart ++ ) {
				if ( whiteSpaceChars.indexOf ( line.charAt ( keyStart ) ) == -1 ) {
					break;
				}
			}

			// Blank lines are ignored
			if ( keyStart == len ) {
				continue;
			}

			// Find the end of the key, skipping escaped characters
			char c = 0;

			int separatorIndex = keyStart;
			for ( ; separatorIndex < len ; separatorIndex ++ ) {
				c = line.charAt ( separatorIndex );
				// A backslash also skips the character after it, so an escaped "=", ":" or space
				// stays part of the key.
				if ( c == '\\' ) {
					separatorIndex ++;
				}
				else if ( keyValueSeparators.indexOf ( c ) != -1 ) {
					break;
				}
			}
			int valueIndex = separatorIndex;
			for ( ; valueIndex < len ; valueIndex ++ ) {
				if ( whiteSpaceChars.indexOf ( line.charAt ( valueIndex ) ) == -1 ) {
					break;
				}
			}

			// At most one "=" or ":" is consumed, with whitespace allowed on both sides. Example:
			// "a = b" and "a b" both give key "a" and value "b".
			if ( valueIndex < len ) {
				if ( strictKeyValueSeparators.indexOf ( line.charAt ( valueIndex ) ) != -1 ) {
					valueIndex ++;
				}
			}
			for ( ; valueIndex < len ; valueIndex ++ ) {
				if ( whiteSpaceChars.indexOf ( line.charAt ( valueIndex ) ) == -1 ) {
					break;
				}
			}

			String key = loadConvert ( line.substring ( keyStart, separatorIndex ) );
			// Keys that were not requested are skipped. A repeated key keeps its last value, and
			// requested keys that never appear stay null.
			int pos = Util.getArrayIndexOf ( keys, key );
			if ( pos < 0 ) {
				continue;
			}
			String value = separatorIndex < len ? line.substring ( valueIndex, len ) : "";
			value = loadConvert ( value );
			values[pos] = value;
			
		}
		return ( values );
	}

	private static boolean continueLine ( String line ) {
		int slashCount = 0;
		int index = line.length () - 1;
		// Example: "a\\" has two trailing backslashes, an escaped backslash, and does not
		// continue. "a\\\" has three and does continue.
		while ( index >= 0 && line.charAt (index--) == '\\') {
			slashCount ++;
		}
		return ( slashCount % 2 == 1 );
	}
	
	private static final String keyValueSeparators = "=: \t\r\n\f";
	private static final String strictKeyValueSeparators = "=:";
	private static final String specialSaveChars = "=: \t\r\n\f#!";
	private static final String whiteSpaceChars = " \t\r\n\f";

	private static String loadConvert ( String theString ) {
		char aChar;
		int len = theString.length ();
		StringBuilder outBuffer = new StringBuilder ( len + 20 );
	
		synchronized ( outBuffer ) {
			outBuffer.setLength ( 0 );
			int x = 0;
			while ( x < len ) {
				aChar = theString.charAt ( x++ );
				if ( aChar == '\\' ) {
					aChar = theString.charAt ( x++ );
					if ( aChar == 'u' ) {
						// Read the xxxx
						int value = 0;
						for ( int i = 0; i < 4 ; i ++ ) {
							aChar = theString.charAt ( x++ );
							switch ( aChar ) {
								case '0': case '1': case '2': case '3': case '4':
								case '5': case '6': case '7': case '8': case '9':
									value = ( value << 4 ) + aChar - '0';
									break;
								case 'a': case 'b': case 'c':
								case 'd': case 'e': case 'f':
									value = ( value << 4 ) + 10 + aChar - 'a';
									break;
								case 'A': case 'B': case 'C':
								case 'D': case 'E': case 'F':
									value = ( value << 4 ) + 10 + aChar - 'A';
									break;
								default:
									throw new IllegalArgumentException ( 
											"Malformed \\uxxxx encoding." );
							}
						}
						outBuffer.append ( (char)value );
					}
					else {
						if ( aChar == 't' ) {
							aChar = '\t';
						}
						else if ( aChar == 'r' ) {
							aChar = '\r';
						}
						else if ( aChar == 'n' ) {
							aChar = '\n';
						}
						else if ( aChar == 'f' ) {
							aChar = '\f';
						}
						// Any other escaped character is kept literally. Example: "\=" gives "="
						// and "\\" gives "\".
						outBuffer.append ( aChar );
					}
				}
				else {
					outBuffer.append ( aChar );
				}
			}
			return ( outBuffer.toString () );
		}
	}

	private static String saveConvert ( String theString, boolean escapeSpace ) {
	
		int len = theString.length ();
		StringBuilder outBuffer = new StringBuilder ( len + 20 );
	
		synchronized ( outBuffer ) {
			outBuffer.setLength ( 0 );
			for ( int x = 0; x < len ; x ++ ) {
				char aChar = theString.charAt ( x );
				switch ( aChar ) {
					case ' ':
						// Spaces are escaped everywhere in keys, but only at the start of values,
						// because a loader strips leading value whitespace and ends a key at a
						// space.
						if ( x == 0 || escapeSpace ) {
							outBuffer.append ( '\\' );
						}
						outBuffer.append ( ' ' );
						break;
					case '\\':
						outBuffer.append ( '\\' );
						outBuffer.append ( '\\' );
						break;
					case '\t':
						outBuffer.append ( '\\' );
						outBuffer.append ( 't' );
						break;
					case '\n':
						outBuffer.append ( '\\' );
						outBuffer.append ( 'n' );
						break;
					case '\r':
						outBuffer.append ( '\\' );
						outBuffer.append ( 'r' );
						break;
					case '\f':
						outBuffer.append ( '\\' );
						outBuffer.append ( 'f' );
						break;
				default:
					if ( aChar >= ' ' && aChar <= '~' ) {
						// "=", ":", "#" and "!" are escaped so they are not read as a separator or
						// a comment marker.
						if ( specialSaveChars.indexOf ( aChar ) != -1 ) {
							outBuffer.append ( '\\' );
						}
						outBuffer.append ( aChar );
					}
					else {
						outBuffer.append ( '\\' );
						outBuffer.append ( 'u' );
						outBuffer.append ( toHex ( ( aChar >> 12 ) & 0xF ) );
						outBuffer.append ( toHex ( ( aChar >> 8 ) & 0xF ) );
						outBuffer.append ( toHex ( ( aChar >> 4 ) & 0xF ) );
						outBuffer.append ( toHex ( aChar & 0xF ) );
					}
				}
			}
			return outBuffer.toString ();
		}
	}

	private static char toHex ( int nibble ) {
		return hexDigit [ ( nibble & 0xF ) ];
	}

	private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	
	
	public static void main ( String[] args ) {
		System.out.println ( saveConvert ( "解除分配", false ) );

		System.out.println ( "fin." );
		System.exit (0);
	}
	
}
