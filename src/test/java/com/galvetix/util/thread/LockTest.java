/*
 * Checks that SimpleLocks sharing one LockObject exclude each other: one holds it at a time, a
 * SimpleLock cannot take it twice, and it frees only when its holder unlocks.
 */
package com.galvetix.util.thread;

import static org.junit.Assert.*;

import org.junit.Test;

public class LockTest {
    @Test
    public void oneSimpleLockAtATimeHoldsTheLockObject() {
        Lock.LockObject lo = new Lock.LockObject();
        Lock.SimpleLock a = new Lock.SimpleLock(lo), b = new Lock.SimpleLock(lo), c = new Lock.SimpleLock(lo);
        assertTrue("taking a free lock reports success", a.lock());
        assertFalse("the same SimpleLock is used once", a.lock());
        assertFalse(b.lock());
        b.unlock(); // b never held it: a still does
        assertFalse(c.lock());
        a.unlock();
        assertTrue(new Lock.SimpleLock(lo).lock());
    }
}
