package com.galvetix.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * The Class Dump.
 */
public class Dump
{
	/** The logger. */
	static Logger out=Logger.getLogger(Dump.class); 

	/** The log properties. */
	private static Properties propLog;
	
	/** The configured. */
	private static boolean configured=false;

	/**
	 * Initialize for console.
	 *
	 * @param isDebug the is debug
	 */
	public static void initializeForConsole(final boolean isDebug)
	{
		final Properties props=new Properties();
		if(isDebug)
		{
			props.setProperty("log4j.logger.com.galvetix.util.Dump","DEBUG,stdout");
		}
		else
		{
			props.setProperty("log4j.logger.com.galvetix.util.Dump","ERROR,stdout");
		}
		props.setProperty("log4j.appender.stdout","org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.stdout.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern","%d [%t] %-5p (%F:%L) - %m%n");
		PropertyConfigurator.configure(props);
		configured=true;
	}
	
	/**
	 * Gets the logger.
	 *
	 * @return the logger
	 */
	public static Logger getLogger()
	{
		return out;
	}
	
	/**
	 * Gets the prop.
	 *
	 * @return the prop
	 */
	public static Properties getProp()
	{
		return propLog;
	}
	
	/**
	 * Configured.
	 *
	 * @return true, if successful
	 */
	public static boolean configured()
	{
		return configured;
	}
	
	/**
	 * Load.
	 *
	 * @param props the props
	 * @param aLoader the a loader
	 */
	public static void load(final Properties props, final ClassLoader aLoader)
	{
		try
		{
			for(Map.Entry entry:props.entrySet())
			{
				final String label=(String)entry.getKey();
				try
				{
					if(label.startsWith("log4j.appender.")&&label.endsWith(".File"))
					{
						final String fileName=(String)entry.getValue();
						final String slashedFileName=StringUtil.replace(fileName,"\\","/");
						final int i=slashedFileName.lastIndexOf('/');
						if(i>0)
						{
							final String path=slashedFileName.substring(0,i);
							final File dir=new File(path);
							if(!dir.isDirectory())
							{
								dir.delete();
								dir.mkdirs();
							}
						}
					}
				}
				catch(Exception ee)
				{
				}
			}
			propLog=props;
			PropertyConfigurator.configure(props);
			out=Dump.out;
			configured=true;
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			return;
		}

		final Class[] setLoggerParams={ Logger.class };
		
		// Hand each configured logger to its class via a static setLogger(Logger), if present
		for(Map.Entry entry:props.entrySet())
		{
			final String label=(String)entry.getKey();
			if(label.startsWith("log4j.logger."))
			{
				final String loggerClassName=label.substring("log4j.logger.".length());
				try
				{
					final Class<?> clz=Class.forName(loggerClassName,false,aLoader);
					final Method m=clz.getMethod("setLogger",setLoggerParams);
					final Logger l=Logger.getLogger(loggerClassName);
					m.invoke(null,l);
				}
				catch(Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Update debug level and file size.
	 *
	 * @param isDebug the is debug
	 * @param intFileSize_MByte the int file size_ m byte
	 * @param pkgs the pkgs
	 */
	public static void updateDebugLevelAndFileSize(boolean isDebug, int intFileSize_MByte, String[] pkgs)
	{
		final Level level=(isDebug)?Level.ALL:Level.INFO;
		
		for(int i=0;i<pkgs.length;i++)
		{
			// Set DebugLevel
			final Logger l=LogManager.getLogger(pkgs[i]);
			l.getName();
			l.setLevel(level);

			// set MaxFileSize
			final Enumeration apps=l.getAllAppenders();
			while(apps.hasMoreElements())
			{
				final Appender a=(Appender)apps.nextElement();
				if(a instanceof RollingFileAppender)
				{
					final RollingFileAppender ra=(RollingFileAppender)a;
					final int intBackupIndex=ra.getMaxBackupIndex();
					final int intFileSize=intFileSize_MByte/(intBackupIndex+1);
					ra.setMaxFileSize(String.valueOf(intFileSize)+"MB");
				}
			}
		}
	}
}
