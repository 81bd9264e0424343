/*
 * Drives SimpleEventThread, EventRunner, PostTimerTask and IntervalAndDailyEventScheduler through
 * their public calls and checks order, delays, timeouts and shutdown. Runner subclasses run on
 * EventThreadManager threads and use latches to hold one event while others pile up. Polling loops
 * sleep 10 ms up to 500 times, so each waits about five seconds at most before its assertion
 * decides.
 */
package com.galvetix.util.event;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventTest {

    /**
     * Takes events until waitEvent returns null and casts each one to ReturnEventObj, so a started
     * Queue must only be given ReturnEventObj.
     */
    static class Queue extends SimpleEventThread {
        /** answers each ReturnEventObj with its obj and "!" */
        public void run() {
            try {
                EventObj ev;
                while ((ev = waitEvent()) != null) {
                    ((ReturnEventObj) ev).setReturn(ev.obj + "!");
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void simpleEventThread() throws Exception {
        // Not started: the test thread calls waitEvent itself and reads the queue in order.
        Queue t = new Queue();
        EventObj a = new EventObj(1, "a"), b = new EventObj(2, "b"), c = new EventObj(3, "c");
        t.postEvent(a);
        t.postEvent(b);
        t.postFirstPriorityEvent(c);
        // The first-priority post jumps ahead of a and b, which were queued earlier.
        assertSame(c, t.waitEvent());
        // Takes the first event of type 2 out of the queue and leaves a where it was.
        assertSame(b, t.waitSpecificEvent(2, 1000));
        List<String> ran = new ArrayList<String>();
        // An executable event is never handed out by waitEvent: the next waits give a and then
        // null, yet execute has run.
        t.postEvent(new EventObj(4, "x") {
            public boolean isExecutable() {
                return true;
            }
            public void execute() {
                ran.add("x");
            }
        });
        t.postEvent(new EventObj(EventObj.TERMINATOR, null));
        assertSame(a, t.waitEvent());
        assertNull(t.waitEvent());
        assertEquals(List.of("x"), ran);

        EventObj d = new EventObj(5, "d");
        t.postEventDelay(d, 30);
        // The delayed event counts as unprocessed whether it is still waiting out its 30 ms or
        // already queued.
        assertEquals(1, t.countUnprocessedEvent());
        assertSame(d, t.waitSpecificEvent(5, 2000));
        // a type that is only delayed still times out on time
        t.postEventDelay(new EventObj(6, null), 3000);
        long t0 = System.currentTimeMillis();
        // The 3000 ms post of the same type must not stretch this 100 ms wait; the check below
        // allows up to one second.
        assertNull(t.waitSpecificEvent(6, 100));
        assertTrue(System.currentTimeMillis() - t0 < 1000);
        // removeEvent also finds an event still waiting out its delay, and afterwards
        // eventContains no longer sees it.
        assertEquals(6, t.removeEvent(6).type);
        assertFalse(t.eventContains(6));
        t.finish();
        assertNull(t.waitEvent());
    }

    @Test
    public void returnEventObj() throws Exception {
        Queue t = new Queue();
        t.start();
        ReturnEventObj r = new ReturnEventObj(1, "q");
        t.postEvent(r);
        assertEquals("q!", r.waitReturn(5000));
        // Nobody answers a request that was never posted, so waitReturn gives null once its 30 ms
        // run out.
        assertNull(new ReturnEventObj(1, "n").waitReturn(30));
        t.finish();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void finishDrainsAnEventPostedToAWaitingThread() throws Exception {
        Queue t = new Queue();
        t.start();
        // Waits until the thread is blocked inside waitEvent, so the post below has to wake it.
        for (int i = 0; i < 500 && t.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        ReturnEventObj r = new ReturnEventObj(1, "q");
        // Holding the queue's lock keeps the thread from waking between post and finish; the
        // request posted before finish must still be answered.
        synchronized (t.evQueue) {
            t.postEvent(r);
            t.finish();
        }
        assertEquals("q!", r.waitReturn(5000));
        t.join(5000);
        assertFalse(t.isAlive());
    }

    static class Runner extends EventRunner {
        final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        /**
         * busy opens when "a" starts, release lets "a" finish, and cleaned opens when
         * processCleanUp runs.
         */
        final CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1), cleaned = new CountDownLatch(1);

        public void processEvent(EventObj ev) {
            got.add(ev.obj);
            if ("a".equals(ev.obj)) {
                busy.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }

        public void processCleanUp() {
            cleaned.countDown();
        }
    }

    @Test
    public void eventRunnerAndTimerTasks() throws Exception {
        EventThreadManager m = new EventThreadManager();
        Runner r = new Runner(), r2 = new Runner();
        r.init(m);
        r2.init(m);
        r.setMaxQueueEvent(2);
        assertTrue(r.postEvent(new EventObj(1, "a")));
        assertTrue(r.busy.await(5, TimeUnit.SECONDS));
        // r is busy with "a" on a manager thread, so these stay queued
        assertTrue(r.postEvent(new EventObj(1, "b")));
        // Even with 0 ms this goes through a timer task in lstDelay; the loop below waits until
        // the task has fired and left the list.
        r.postFirstPriorityEventDelay(new EventObj(1, "c"), 0);
        for (int i = 0; i < 500 && r.lstDelay.size() > 0; i++) {
            Thread.sleep(10);
        }
        // Up to two events may wait: with "a" running, "b" and "c" fill the queue, so a third post
        // is refused with false.
        assertFalse(r.postEvent(new EventObj(1, "full")));
        // a task taken out of lstDelay before it fires posts nothing
        synchronized (r.evQueue) {
            r.postEventDelay(new EventObj(1, "dropped"), 10);
            r.lstDelay.removeFirst();
        }
        // a task moved to r2 posts there
        PostTimerTask moved;
        synchronized (r.evQueue) {
            r.postEventDelay(new EventObj(1, "moved"), 10);
            moved = (PostTimerTask) r.lstDelay.removeFirst();
            r2.lstDelay.add(moved);
            // The task is moved to r2's list and retargeted, so when it fires "moved" reaches r2
            // and not r.
            moved.switchRunner(r2);
        }
        r.release.countDown();
        for (int i = 0; i < 500 && (r2.got.isEmpty() || r.got.size() < 3); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("moved"), r2.got);
        // "c" comes before "b" through its first priority; "dropped" and "full" never arrive.
        assertEquals(List.of("a", "c", "b"), r.got);
        // After release the queue is empty, so the terminator is accepted, and processing it runs
        // processCleanUp.
        assertTrue(r.postEvent(new EventObj(EventObj.TERMINATOR, null)));
        assertTrue(r.cleaned.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void eventRunnerDelayedPosts() throws Exception {
        List<Long> at = Collections.synchronizedList(new ArrayList<Long>());
        Runner r = new Runner() {
            public void processEvent(EventObj ev) {
                at.add(System.currentTimeMillis());
                super.processEvent(ev);
            }
        };
        r.init(new EventThreadManager());
        long t0 = System.currentTimeMillis();
        r.postEvent(new EventObj(1, "direct"));
        r.postFirstPriorityEventDelay(new EventObj(1, "timed-1"), 200);
        r.postEventDelay(new EventObj(1, "timed-2"), 350);
        for (int i = 0; i < 500 && r.got.size() < 3; i++) {
            Thread.sleep(10);
        }
        // With no busy event in the way, the order follows the delays of 0, 200 and 350 ms.
        assertEquals(List.of("direct", "timed-1", "timed-2"), r.got);
        assertTrue(at.get(1) - t0 >= 200);
        assertTrue(at.get(2) - t0 >= 350);
    }

    @Test
    public void intervalAndDailyScheduler() throws Exception {
        List<Boolean> daily = Collections.synchronizedList(new ArrayList<Boolean>());
        Timer timer = new Timer(true);
        IntervalAndDailyEventScheduler s = new IntervalAndDailyEventScheduler(timer, TimeZone.getDefault(), null) {
            void event(long now, boolean bDailyEvent) {
                daily.add(bDailyEvent);
            }
        };
        s.setCheckInterval(10);
        s.setHourAndMinForDaily(0, 0);
        s.start();
        for (int i = 0; i < 500 && daily.size() < 4; i++) {
            Thread.sleep(10);
        }
        timer.cancel();
        // today's 0:00 has passed, so after the first tick the next daily event is tomorrow
        assertEquals(List.of(true, false, false), daily.subList(0, 3));
        // nextday holds the time of the next daily event, which now lies ahead.
        assertTrue(s.nextday > System.currentTimeMillis());
    }
}
