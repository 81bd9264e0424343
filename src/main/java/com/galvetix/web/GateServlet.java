/*
 * Front servlet: its first init runs Bean's static setup and an optional initializer class, and
 * every GET or POST is passed to Bean.startBean.
 */
package com.galvetix.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GateServlet extends HttpServlet
{
	public static boolean bInit = false;
	public void init() throws ServletException
	{
		super.init();
		synchronized(GateServlet.class)
		{
			// bInit is static, so a second instance of this servlet skips all setup.
			if(bInit)
			{
				return;
			}
			bInit = true;
			Bean.initStatic(this);
			// The initializer parameter names a class with a public static initialize(GateServlet)
			// method, called reflectively; any failure is printed and swallowed, so init still
			// succeeds.
			String strStartClass = getInitParameter("initializer");
			if(strStartClass!=null && strStartClass.length()>0)
			{
				try
				{
					Class clazz = this.getClass().getClassLoader().loadClass(strStartClass);
					Method method = clazz.getMethod("initialize", new Class[]{GateServlet.class});
					method.invoke(null, new Object[]{this});
				}
				catch(Throwable e)
				{
					System.err.println("initialize error!!!!!!!!! " + strStartClass);
					e.printStackTrace();
					// An exception thrown inside initialize arrives wrapped, so its cause is
					// printed too.
					if(e instanceof InvocationTargetException)
					{
						Throwable cause = ((InvocationTargetException)e).getCause();
						if(cause!=null)
						{
							cause.printStackTrace();
						}
					}
				}
			}
		}
	}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        performTask(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        performTask(request, response);
    }

    protected final void performTask(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	Bean.startBean(this, request, response);
    }
    
    public void destroy()
    {
		// Bean cleanup runs before the container's own destroy.
		Bean.cleanUp();
		super.destroy();
    }
}
