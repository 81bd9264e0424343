/*
 * Runs each posted runner once on a pool of daemon threads sharing one pending list, which also
 * serves as the lock for the thread and idle counts.
 */
package com.galvetix.util.event;

import com.galvetix.lite.Lst;

/**
 * ポストされたEventRunnerBaseを自身のスレッドで順に実行します。
 * 待っている処理がスレッドより多ければMAX_THREADSまでスレッドを増やし、
 * IDLE_TIMEOUTの間仕事のないスレッドは終了します。スレッドはデーモンスレッドです。
 */
public class EventThreadManager {

    public static int MAX_THREADS = 8;
    public static long IDLE_TIMEOUT = 60 * 1000;

    /** 実行待ちのEventRunnerBase。スレッド数のロックを兼ねる */
    private final Lst runners = new Lst();
    private int threads = 0;
    private int idle = 0;
    private int serial = 0;

    public void postRunner(EventRunnerBase runner) {
        synchronized (runners) {
            runners.add(runner);
            // A new thread starts only when pending runners outnumber idle threads and the cap
            // allows it; otherwise one waiting thread is woken. For example, 3 queued runners and
            // 2 idle threads start a third thread.
            if (runners.size() > idle && threads < MAX_THREADS) {
                ++threads;
                Thread th = new Thread(this::work, "EventThreadManager-" + (++serial));
                th.setDaemon(true);
                th.start();
            } else {
                runners.notify();
            }
        }
    }

    private void work() {
        while (true) {
            EventRunnerBase runner;
            synchronized (runners) {
                if (runners.size() == 0) {
                    ++idle;
                    try {
                        // This is a timed wait. After a timeout, notify or interrupt, a thread
                        // that still finds the list empty decrements threads and exits.
                        runners.wait(IDLE_TIMEOUT);
                    } catch (InterruptedException e) {
                    } finally {
                        --idle;
                    }
                    if (runners.size() == 0) {
                        --threads;
                        return;
                    }
                }
                runner = (EventRunnerBase) runners.removeFirst();
            }
            try {
                runner.processEvent();
            } catch (Throwable t) {
                try { Dump.out.error(runner, t); } catch (Throwable tt) {}
            }
        }
    }
}
