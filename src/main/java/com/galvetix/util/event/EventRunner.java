/*
 * Queues events per runner and borrows an EventThreadManager thread to drain them, so the runner
 * holds no thread of its own. Only the post that sets bPosted hands the runner over, and later
 * posts just enqueue until processEvent clears bPosted on an empty queue or a terminator. Delayed
 * posts share one daemon Timer. init must run before the first post, since post calls
 * er.postRunner.
 */
package com.galvetix.util.event;

import java.util.Timer;

import com.galvetix.lite.Lst;

/**
 * イベントキューを持ち、イベントがポストされると自身をEventThreadManagerに渡して
 * マネージャのスレッドでキューを処理します。スレッドを占有しないので、多数のキューを
 * 少数のスレッドで処理できます。
 */
public abstract class EventRunner extends EventRunnerBase {

    /** イベントキュー。キューと遅延中リストのロックを兼ねる */
    final Lst evQueue = new Lst();

    /** 遅延中のPostTimerTask */
    final Lst lstDelay = new Lst(4);

    /** 遅延ポスト用のタイマー(デーモン)。最初の遅延ポストで作られます */
    private static Timer timer = null;

    /** このキューを処理するマネージャ */
    protected EventThreadManager er;

    /** イベントキュー最大長 */
    protected int maxQueueEvent = 3000;

    /** マネージャに渡されてから、キューが空になるか終端イベントを処理するまでtrue */
    private boolean bPosted = false;

    public void init(EventThreadManager er) {
        this.er = er;
    }

    public void setMaxQueueEvent(int maxQueueEvent) {
        this.maxQueueEvent = maxQueueEvent;
    }

    /**
     * イベントキューの末尾にイベントを登録します。
     * @return キューが一杯で登録できなかった場合false
     */
    public boolean postEvent(EventObj ev) {
        return post(ev, false);
    }

    /**
     * イベントキューの先頭にイベントを登録します。
     * @return キューが一杯で登録できなかった場合false
     */
    public boolean postFirstPriorityEvent(EventObj ev) {
        return post(ev, true);
    }

    /**
     * 指定時間(ミリ秒)の後、イベントキューの末尾にイベントを登録します。
     */
    public void postEventDelay(EventObj ev, long dly) {
        postDelay(new PostTimerTask(this, ev), dly);
    }

    /**
     * 指定時間(ミリ秒)の後、イベントキューの先頭にイベントを登録します。
     */
    public void postFirstPriorityEventDelay(EventObj ev, long dly) {
        postDelay(new PostFirstPriorityTimerTask(this, ev), dly);
    }

    private void postDelay(PostTimerTask task, long dly) {
        synchronized (evQueue) {
            lstDelay.add(task);
            // Negative delays are clamped to 0 because Timer.schedule throws
            // IllegalArgumentException for a negative delay.
            getTimer().schedule(task, Math.max(dly, 0));
        }
    }

    /**
     * Synchronized on the class so that concurrent first delayed posts create only one Timer. It
     * is a daemon, so it does not keep the JVM alive.
     */
    private static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("EventRunner-delay", true);
        }
        return timer;
    }

    private boolean post(EventObj ev, boolean first) {
        synchronized (evQueue) {
            // With the default maxQueueEvent of 3000, a post made while 3000 events are pending is
            // refused and logged, and the caller gets false.
            if (evQueue.size() >= maxQueueEvent) {
                Dump.out.error("Event queue is full : size=" + evQueue.size() + ";class=" + getClass().getName());
                return false;
            }
            ev.posted();
            if (first) {
                evQueue.addFirst(ev);
            } else {
                evQueue.add(ev);
            }
            // Only the post that flips bPosted from false to true hands the runner to the manager.
            // postRunner is then called outside the lock.
            if (bPosted) {
                return true;
            }
            bPosted = true;
        }
        er.postRunner(this);
        return true;
    }

    /**
     * キュー先頭のイベントを待たずに取り出します。キューが空の場合はnullを返します。
     */
    public EventObj getEvent() {
        synchronized (evQueue) {
            if (evQueue.size() == 0) {
                return null;
            }
            return (EventObj) evQueue.removeFirst();
        }
    }

    /**
     * マネージャのスレッドから呼ばれ、キューが空になるまでイベントを順に処理します。
     * 終端イベントを取り出すとprocessCleanUp()を呼んで終わります。終端の後に残ったイベントは
     * 次のポストで処理されます。
     */
    public void processEvent() throws Exception {
        while (true) {
            EventObj ev;
            synchronized (evQueue) {
                if (evQueue.size() == 0) {
                    // bPosted is cleared under the same lock that post uses. An event posted right
                    // after this return therefore sees false and schedules a new drain, so it is
                    // not stranded.
                    bPosted = false;
                    return;
                }
                ev = (EventObj) evQueue.removeFirst();
                if (ev.isTerminator()) {
                    bPosted = false;
                }
            }
            if (ev.isTerminator()) {
                processCleanUp();
                return;
            }
            try {
                // as in SimpleEventThread.waitEvent(), an executable event runs itself
                ev.beforeExecute();
                if (ev.isExecutable()) {
                    ev.execute();
                } else {
                    processEvent(ev);
                }
            } catch (Throwable t) {
                // A failing event is logged and the loop moves on, so one bad event does not stop
                // the rest of the queue.
                Dump.out.error(ev, t);
            }
        }
    }

    /** キューから取り出したイベントを処理します */
    public abstract void processEvent(EventObj ev);

    /** 終端イベントを受け取った時に呼ばれます */
    public abstract void processCleanUp();
}
