package com.galvetix.jdbc;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver
{
    /**
     * Maps pool id to ConnectionManager. This class never removes entries.
     */
    protected static HashMap hIdCman;
    public static final String URL_PREFIX = "jdbc:galvetix:connectionpool:";


    static {
	   hIdCman = new HashMap(4);

	    try {
		// Registers one instance when the class loads. A registration failure is ignored.
		java.sql.DriverManager.registerDriver(  new Driver() );
	    }
	    catch (SQLException ex) {
	    }

	    }

	/**
	 *  implement getMajorVersion method of java.sql.Driver.
	 *  @return Major Version.
	 */
	public int getMajorVersion( ) {
	    return 1;
	}

	/**
	 *  implement getMinorVersion method of java.sql.Driver.
	 *  @return Minor Version.
	 */
	public int getMinorVersion( ) {
	    return 0;
	}

	/**
	 * implement jdbcCompliant method of java.sql.Driver.
	 * @return true
	 */
	public boolean jdbcCompliant( ) {
	    return true;
	}

	public Driver( ) throws SQLException {
	}

	/**
	 * implement acceptsURL method of java.sql.Driver.
	 * @param url URL of Connection pool
	 * @return true if the URL starts with URL_PREFIX
	 */

	public boolean acceptsURL(String url) throws SQLException {
	    return url.startsWith(URL_PREFIX);
	}

	/**
	 *  implement connect method of java.sql.Driver.
	 *  @param url URL of Connection pool
	 *  @param props java.util.Properties(JDBC property)
	 *  @return a pooled connection, or null if the URL is not accepted
	 *  @exception SQLException when failed to access DB
	 */
	public Connection connect(String url, Properties props)
	    throws SQLException {

		// Per the java.sql.Driver contract, null lets DriverManager try other drivers for this
		// URL.
		if ( !acceptsURL(url) ) return null;

		// The pool id is the "poolid" property if given, otherwise the whole URL.
		String id = this.getPoolID(url, props);
		ConnectionManager cm;
		// The map is locked from lookup to put, so concurrent first connects make one manager.
		synchronized(hIdCman){
			cm = (ConnectionManager)hIdCman.get(id);
			// Only the first connect for an id configures the pool. Later calls with different props
			// reuse the existing manager. The clone keeps the caller's Properties unchanged.
			if(cm==null){
				props = (Properties)props.clone();
				// Strips the prefix: "jdbc:galvetix:connectionpool:jdbc:x:db" becomes "jdbc:x:db".
				props.setProperty("url", url.substring(URL_PREFIX.length()));
				props.setProperty("name",id);
				cm = new ConnectionManager(props);
				hIdCman.put(id, cm);
			}
		}

	    return cm.getConnection();
	}

	/**
	 *  implement getPropertyInfo method of java.sql.Driver.
	 *  @param url URL of Connection pool
	 *  @param props java.util.Properties(JDBC property)
	 *  @return the supported properties with their current values
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties props)
	    throws SQLException {

		// Eight entries, and only "driver" is required. props must not be null.
		DriverPropertyInfo pinfos[] = new DriverPropertyInfo[8];
		DriverPropertyInfo pinf;

		pinf = new DriverPropertyInfo("driver",null);
		pinf.value = props.getProperty("driver");
		pinf.required = true;
		pinfos[0] = pinf;

		pinf = new DriverPropertyInfo("user",null);
		pinf.value = props.getProperty("user");
		pinf.required = false;
		pinfos[1] = pinf;

		pinf = new DriverPropertyInfo("password",null);
		pinf.value = props.getProperty("password");
		pinf.required = false;
		pinfos[2] = pinf;

		pinf = new DriverPropertyInfo("poolid",null);
		pinf.value = props.getProperty("poolid");
		pinf.required = false;
		pinfos[3] = pinf;

		pinf = new DriverPropertyInfo("initialconnection",null);
		pinf.value = props.getProperty("initialconnection");
		pinf.required = false;
		pinfos[4] = pinf;

		pinf = new DriverPropertyInfo("maxpooledconnection",null);
		pinf.value = props.getProperty("maxpooledconnection");
		pinf.required = false;
		pinfos[5] = pinf;

		pinf = new DriverPropertyInfo("maxconnection",null);
		pinf.value = props.getProperty("maxconnection");
		pinf.required = false;
		pinfos[6] = pinf;

		pinf = new DriverPropertyInfo("autocommit",null);
		pinf.value = props.getProperty("autocommit");
		pinf.required = false;
		pinfos[7] = pinf;

	    return pinfos;
	}

	private String getPoolID(String url, Properties props){
		String poolid = url;
		if(props!=null){
			String id = props.getProperty("poolid");
			if(id!=null)	poolid = id;
		}
		return poolid;
	}


	public static void main(String [] args)
		throws Exception
	{
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		return null;
	}

}
