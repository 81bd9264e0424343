/*
 * Finds a free UDP port p and builds a DatagramSocketCache over p to p + 4, which hands out
 * sockets two ports apart. The test checks that a returned socket is kept for reuse while a second
 * one is closed, that allocation wraps back to a freed port, that null comes back when every port
 * is taken, and that a closed socket is not kept.
 */
package com.galvetix.admintool.util;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class DatagramSocketCacheTest {
    @Test
    public void handsOutReusesAndWrapsOverItsPorts() throws Exception {
        // Binding port 0 and closing it picks a port with nothing bound for the range start.
        DatagramSocket probe = new DatagramSocket(0);
        int p = probe.getLocalPort();
        probe.close();
        DatagramSocketCache c = new DatagramSocketCache(p, p + 4, 1, 2);
        DatagramSocket a = c.getSocket(), b = c.getSocket();
        assertEquals(p, a.getLocalPort());
        assertEquals(p + 2, b.getLocalPort());
        // Sending from a to b shows both are bound and that the packet's source port is a's.
        a.send(new DatagramPacket(new byte[] {7, 8}, 2, InetAddress.getLoopbackAddress(), b.getLocalPort()));
        DatagramPacket in = new DatagramPacket(new byte[10], 10);
        b.setSoTimeout(5000);
        b.receive(in);
        assertEquals(2, in.getLength());
        assertEquals(p, in.getPort());

        c.closeSocket(a);
        c.closeSocket(b); // the cache keeps one: b is closed
        assertTrue(b.isClosed());
        assertSame(a, c.getSocket());
        DatagramSocket d = c.getSocket(), e = c.getSocket(); // p + 4, then wraps to the freed p + 2
        assertEquals(p + 4, d.getLocalPort());
        assertEquals(p + 2, e.getLocalPort());
        assertNull("every port is taken", c.getSocket());

        a.close();
        c.closeSocket(a); // a closed socket is not kept
        DatagramSocket f = c.getSocket();
        assertNotSame(a, f);
        assertEquals(p, f.getLocalPort());
        d.close();
        e.close();
        f.close();
    }
}
