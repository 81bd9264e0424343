package com.galvetix.jdbc;

import com.galvetix.rdb.RdbException;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;

/**
 * rdb.ConnectionManager for Driver: it reads the unprefixed keys that Driver passes (url, name,
 * driver, user, password, initialconnection, maxpooledconnection, maxconnection, autocommit) and
 * hands out jdbc.ConnectionWrapper. Pooling and limits are rdb.ConnectionManager's.
 */
public class ConnectionManager extends com.galvetix.rdb.ConnectionManager
{
    public ConnectionManager(Properties props) throws RdbException
    {
        super(props.getProperty("name"), prefixed(props));
    }

    /**
     * The keys again under "<name>.", the form rdb.ConnectionManager reads.
     */
    private static Properties prefixed(Properties props)
    {
        String prefix = props.getProperty("name") + ".";
        Properties p = new Properties();
        for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
            String key = (String)it.next();
            p.setProperty(prefix + key, props.getProperty(key));
        }
        return p;
    }

    public synchronized Connection getConnection(boolean bAutoCommit) throws RdbException
    {
        ConnectionWrapper cw = new ConnectionWrapper(this);
        cw.bAutoCommit = bAutoCommit;
        getConnection(cw);
        return cw;
    }

    /**
     * Sets cw.con and counts cw as active, for a new wrapper and for a wrapper's retry, which has
     * released it through close().
     */
    public synchronized void getConnection(ConnectionWrapper cw) throws RdbException
    {
        cw.con = takeConnection(cw.bAutoCommit);
        vecConw.add(cw);
    }
}
