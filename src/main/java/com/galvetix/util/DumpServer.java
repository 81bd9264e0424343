package com.galvetix.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The Class DumpServer.
 */
public class DumpServer extends Thread 
{
	/** The out. */
	final Logger out;

	/** The server socket. */
	public final ServerSocket serverSocket;
	
  /**
   * Instantiates a new dump server.
   *
   * @param port the port
   * @param logger the logger
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public DumpServer (final int port, final Logger logger) throws IOException
  {
  	this.out=logger;
    serverSocket=new ServerSocket(port);
    Dump.out.info("Listening on port " + port);
    this.start();
  }

  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public void run () 
  {
    try
    {
      while (true)
      {
        try
        {
          Dump.out.info("Waiting to accept a new client.");
          final Socket socket = serverSocket.accept();
          
          final InetSocketAddress inetAddr=(InetSocketAddress)socket.getRemoteSocketAddress();
          Dump.out.info("Connected to client at " + inetAddr);
          
          Dump.out.info("Starting new socket node.");
          if(inetAddr==null||!inetAddr.getAddress().isLoopbackAddress())
          {
          	socket.close();
          	continue;
          }

          // The stream header is read on the node's own thread, so a client that sends none
          // does not hold up the next accept.
          new Thread (() -> {
            try
            {
              new SimpleSocketNode(socket).run();
            }
            catch(Exception e)
            {
            	Dump.out.error("",e);
            }
          }).start();
        }
        catch(Exception e)
        {
        	Dump.out.error("",e);
        }
      }
      
    }
    catch(Exception e)
    {
    	Dump.out.error("",e);
      return;
    }
    
  }
  
  /**
   * Log event.
   *
   * @param event the event
   */
  public void logEvent (LoggingEvent event) 
  {
    out.callAppenders (event);
  }

  /**
   * The Class SimpleSocketNode.
   */
  class SimpleSocketNode implements Runnable 
  {
  	
  	/** The socket. */
  	final Socket socket;
  	
  	/** The ois. */
  	final ObjectInputStream ois;

    /**
     * Instantiates a new simple socket node.
     *
     * @param socket the socket
     * @throws Exception the exception
     */
    public SimpleSocketNode (final Socket socket) throws Exception 
    {
    	this.socket=socket;
      try
      {
        ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        // Only what a log4j SocketAppender sends is read: the event, its location and throwable
        // text, and its MDC table; any other class is refused before it is built.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("org.apache.log4j.spi.LoggingEvent;"
          + "org.apache.log4j.spi.LocationInfo;org.apache.log4j.spi.ThrowableInformation;java.util.Hashtable;"
          + "java.util.Map$Entry;java.lang.String;!*"));
      }
      catch (Exception e)
      {
      	Dump.out.error("Could not open ObjectInputStream to " + socket,e);
        throw e;
      }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run ()
    {
      LoggingEvent event;
      try
      {
        while(true)
        {
          event=(LoggingEvent)ois.readObject();
          logEvent (event);
        }
      }
      catch(EOFException e)
      {
      	Dump.out.info("Caught java.io.EOFException closing connection.");
      }
      catch(SocketException e)
      {
      	Dump.out.info("Caught java.net.SocketException closing connection.");
      }
      catch(java.io.IOException e)
      {
      	Dump.out.info("Caught java.io.IOException: " + e);
      	Dump.out.info("Closing connection.");
      }
      catch(Exception e)
      {
      	Dump.out.error("Unexpected exception. Closing connection.",e);
      }
      finally
      {
        try
        {
          ois.close();
        }
        catch(Exception e)
        {
        	Dump.out.info("Could not close connection.", e);
        }
      }
    }

  } // end inner class SimpleSocketNode
}
