/*
 * Holds one process-wide Properties table behind static accessors. setProperties merges into it
 * without clearing, and getProperties hands out a clone so callers cannot change the shared table.
 */
package com.galvetix.util;

import java.util.Properties;

public class Application {

    protected static Properties prop = new Properties();

    public static void setProperty(String key, String value){
	prop.setProperty(key, value);
    }

    public static void setProperties(Properties p){
		prop.putAll(p);
    }

    public static Properties getProperties(){
    	return (Properties)prop.clone();
    }

    public static String getProperty(String key){
		return prop.getProperty(key);
    }

    public static String getProperty(String key, String dflt){
		return prop.getProperty(key, dflt);
    }
}
