/*
 * Lets several SimpleLock instances compete for one shared LockObject flag, with every check made
 * while synchronized on that object. Each SimpleLock can claim the flag at most once, and unlock()
 * clears the flag only if this instance claimed it.
 */
package com.galvetix.util.thread;

public interface Lock {

    public static class SimpleLock {
        protected final LockObject lockObj;
        protected byte state = 0; //waiting to lock

        public SimpleLock(LockObject lo) {
            lockObj = lo;
        }

        public boolean lock() {
            synchronized (lockObj) {
                if (state != 0) { //waiting to lock
                    return false; //this lock has already been locked (or waiting)
                } else {
                    state = 1; //locking
                }

                // State stays 1 after a failed attempt, so this instance can never try again; a
                // new SimpleLock is needed to retry.
                if (lockObj.bLocked) {
                    return false;
                } else {
                    lockObj.bLocked = true;
                    state = 2; //locked
                    return true;
                }
            }

        }

        public void unlock() {
            synchronized (lockObj) {
                if (state == 2) { //locked
                    lockObj.bLocked = false;
                }
            }
        }
    }

    public static class LockObject {
        boolean bLocked = false;
    }
}
