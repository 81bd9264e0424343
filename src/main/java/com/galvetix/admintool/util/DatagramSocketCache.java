/*
 * Hands out UDP sockets bound to ports in a configured range, and reuses sockets given back
 * through closeSocket. Sockets that are given back wait in a list guarded by its own lock. New
 * sockets are bound by scanning ports from portNext, which moves past each port that gets bound,
 * so later scans spread over the range.
 */
package com.galvetix.admintool.util;

import com.galvetix.lite.Lst;

import java.net.DatagramSocket;

public class DatagramSocketCache {

    private final Lst lst;
    /**
     * Port where the next bind scan starts; after each bind it moves on by skip and wraps to
     * portStart once past portEnd.
     */
    private int portNext;
    private int portStart;
    private int portEnd;
    private int maxCache;
    private int skip;

    /**
     * Ports firstPort to lastPort inclusive are tried in steps of skip, and skip must be positive or
     * a failing scan never ends. Up to maxCached released sockets are kept for reuse.
     */
    public DatagramSocketCache(int firstPort, int lastPort, int maxCached, int skip) {
        portStart = firstPort;
        portEnd = lastPort;
        maxCache = maxCached;
        this.skip = skip;
        portNext = portStart;
        lst = new Lst(lastPort - firstPort + 1);
    }

    /**
     * @return null if no port could be bound.
     */
    public DatagramSocket getSocket() {
        // Cached sockets are tried first, and closed ones are dropped. Then ports are scanned from
        // portNext to portEnd and from portStart up to portNext, so each port in the step pattern
        // is tried once. Example: range 5000-5010, skip 2, portNext 5004 tries 5004, 5006, 5008,
        // 5010, 5000, 5002.
        DatagramSocket dsock = null;
        synchronized (lst) {
            while (lst.size() > 0) {
                dsock = (DatagramSocket) lst.removeFirst();
                if (!dsock.isClosed()) {
                    return dsock;
                }
            }
        }
        for (int p = portNext; p <= portEnd; p += skip) {
            try {
                dsock = new DatagramSocket(p);
            } catch (Exception ex) {
                dsock = null;
            }
            if (dsock != null) {
                // Binding 5010 in that example gives 5012, past the end, so the next scan starts
                // at 5000.
                portNext = p + skip;
                if (portNext > portEnd) {
                    portNext = portStart;
                }
                return dsock;
            }
        }
        for (int p = portStart; p < portNext; p += skip) {
            try {
                dsock = new DatagramSocket(p);
            } catch (Exception ex) {
                dsock = null;
            }
            if (dsock != null) {
                portNext = p + skip;
                if (portNext > portEnd) {
                    portNext = portStart;
                }
                return dsock;
            }
        }
        return null;
    }

    /**
     * Gives a socket back for reuse. Null is ignored. When the cache already holds maxCache
     * sockets, the socket is closed instead. A socket that is already closed is not kept.
     */
    public void closeSocket(DatagramSocket dsock) {
        if (dsock == null) {
            return;
        }
        synchronized (lst) {
            if (lst.size() >= maxCache) {
                try {
                    dsock.close();
                } catch (Exception ex) {
                }
                return;
            }
            if (dsock.isClosed()) {
                return;
            }
            lst.add(dsock);
        }
    }

    /**
     * Closes only the sockets waiting in the cache; sockets that were handed out are left to their
     * holders.
     */
    protected void closeAll() {
        DatagramSocket s;
        synchronized (lst) {
            while (lst.size() > 0) {
                try {
                    s = (DatagramSocket) lst.removeFirst();
                    s.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void main(String args[]) {
    }
}
