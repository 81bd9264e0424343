package com.galvetix.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The Class DebugUtil.
 */
public class DebugUtil
{
	/** The count by class. */
	private static HashMap countByClass=new HashMap(20);
	
	/** The cnt. */
	private static int cnt=0;

	/**
	 * Const called.
	 *
	 * @param x the x
	 */
	public synchronized static void constCalled(Object x)
	{
		cnt++;
		final Class c=x.getClass();
		final Integer n=(Integer)countByClass.get(c);
		if(n==null)
		{
			final Integer i=new Integer(1);
			countByClass.put(c,i);
		}
		else
		{
			final int q=n.intValue();
			final Integer i=new Integer(q+1);
			countByClass.put(c,i);
		}
	}

	/**
	 * Fin called.
	 *
	 * @param x the x
	 */
	public synchronized static void finCalled(Object x)
	{
		cnt--;
		final Class c=x.getClass();
		final Integer n=(Integer)countByClass.get(c);
		if(n==null)
		{
			Dump.out.error("%%%%%%%%%%%%%%%%%%%%"+c.getName());
			return;
		}
		final int q=n.intValue();
		final Integer i=new Integer(q-1);
		countByClass.put(c,i);
	}

	/**
	 * Dump.
	 */
	public static void dump()
	{
		System.gc();
		synchronized(DebugUtil.class)
		{
			Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			
			Dump.out.error(" ***********count ="+cnt+"********************");
			final Set<Map.Entry> s=countByClass.entrySet();
			for(Map.Entry e:s)
			{
				Dump.out.error(" "+((Class)e.getKey()).getName()+" = "+e.getValue());
			}
			
			Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		}
	}

	/**
	 * Run and dump error.
	 *
	 * @param cmd the cmd
	 * @param logger the logger
	 */
	public static void runAndDumpError(String cmd, Logger logger)
	{
		InputStream is=null;
		BufferedReader br=null;
		try
		{
			// Split as Runtime.exec(String) splits; standard error is discarded, so it cannot fill up.
			final Process p=new ProcessBuilder(Collections.list(new StringTokenizer(cmd)).toArray(new String[0]))
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			is=p.getInputStream();
			br=new BufferedReader(new InputStreamReader(is));

			final String line=br.readLine();
			if(line!=null&&logger.isDebugEnabled())
			{
				logger.debug("Command:"+cmd+"; return="+line);
			}
			// The rest of the output is read too, so the command does not block on a full pipe.
			br.transferTo(Writer.nullWriter());

			final int r=p.waitFor();
			if(r!=0)
			{
				logger.error("Command:"+cmd+"; r="+r);
			}
		}
		catch(Exception e)
		{
			logger.error("",e);
		}
		finally
		{
			IOUtil.close(br);
			IOUtil.close(is);
		}
	}

	/**
	 * The Main method.
	 *
	 * @param args the command-line arguments
	 */
	public static void main(String[] args)
	{
		Dump.initializeForConsole(true);
		final String cmd="cmd /C \"C:\\ymd\\work\\pbx\\work\\10_jstack_exec.bat\"";
		runAndDumpError(cmd,Dump.out);
		System.out.println("fin.");
		System.exit(0);
	}
}
