/*
 * A thread base class with an event queue guarded by evQueue's monitor. Events are posted to the
 * tail or the head, either directly or after a delay. A delay schedules a TimerTask on a Timer
 * created on demand and records the event in lstDelay. When the task fires, it posts the event
 * only if it can still remove that event from lstDelay, so removing the event from lstDelay
 * cancels the post. Consumers call waitEvent, which runs executable events itself and returns the
 * others, or waitSpecificEvent. The size limit counts queued and delayed events together. finish()
 * sets bFinish, cancels the Timer and wakes one waiter.
 */
package com.galvetix.util.event;

import com.galvetix.lite.Lst;
import com.galvetix.util.Util;

import java.util.Timer;
import java.util.TimerTask;

// イベントキューを持ち、ポストされたイベントを順に処理するスレッド
public abstract class SimpleEventThread extends Thread {

	/**
	 * イベントキュー
	 */
	public final Lst evQueue = new Lst();

	/** イベントキュー最大長 */
	protected int queueEventMax = 3000;

	/** エラー判定フラグ */
	protected boolean bError = false;

	/** 終了要求フラグ */
	public boolean bFinish = false;

	/** タイマー */
	private Timer timer = null;

	/** 遅延中イベントリスト */
	public Lst lstDelay = null;

	/**
	 * The last event taken from the queue by waitEvent or waitSpecificEvent.
	 */
	protected EventObj lastevent = null;

	/**
	 * 処理イベントキューの最大値を設定します。
	 * <p>
	 * 未処理イベント数(遅延中を含む)が上限値に達している場合、新たなイベントは
	 * 登録されずエラーとして記録されます。
	 * <p>
	 * 
	 * @param queueEventMax
	 *            イベントキュー最大長
	 */
	public void setQueueEventMax(int queueEventMax) {
		// Checked only when an event is posted. Lowering the limit does not drop events that are
		// already queued or delayed.
		this.queueEventMax = queueEventMax;
	}

	/**
	 * 処理イベントキューの最大値を返します。
	 * 
	 * @return イベントキュー最大長
	 */
	public int getQueueEventMax() {
		return this.queueEventMax;
	}

	/**
	 * Cancelling discards pending timer tasks, but their events stay in lstDelay and still count
	 * toward queueEventMax.
	 */
	public void resetTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * A scheduling failure is only logged, and the caller still records the event in lstDelay
	 * afterwards.
	 */
	private void schedule(TimerTask task, long delay) {
		try {
			this.getTimer().schedule(task, delay);
		} catch (Exception e) {
			Dump.out.error("", e);
		}
	}

	/**
	 * 終了要求
	 */
	public void finish() {
		// notify() wakes only one thread waiting on evQueue.
		synchronized (evQueue) {
			bFinish = true;
			resetTimer();
			evQueue.notify();
		}
	}
	
	public boolean isFinished() {
		return bFinish;
	}

	protected void overMaxQueueSize(EventObj ev) {
		try {
			// bError is never reset, so the memory and thread dumps happen only on the first
			// overflow. Every rejected event is still logged.
			if (!bError) {
				bError = true;
				Util.dumpMemoryInfo();
				Util.dumpThreadInfo();
			}
			Dump.out.error(ev.toString());
		} catch (Throwable t) {
			try {
				Dump.out.error("", t);
			} catch (Throwable tt) {
			}
		}
	}

	/**
	 * イベントキューの末尾にイベントを登録します。
	 * 
	 * @param ev
	 *            イベントオブジェクト
	 */
	public void postEvent(EventObj ev) {
		synchronized (evQueue) {
			// Example: with a limit of 3000, 2990 queued plus 10 delayed events makes 3000, so the
			// new event is rejected and dropped.
			int eventSize = countUnprocessedEvent();
		    if(eventSize >= queueEventMax) {
				Dump.out.error("Event queue is full : size=" + evQueue.size());
				Dump.out.error("class=" + getClass().getName());
				overMaxQueueSize(ev);
				return;
			} else {
				ev.posted();
				evQueue.add(ev);
				evQueue.notify();
			}
		}
	}

	/**
	 * 未処理のイベント数を取得します。
	 * 
	 * @return 未処理イベント数
	 */
	public int countUnprocessedEvent() {
		// evQueue's monitor is reentrant, so callers that already hold the lock can call this
		// method.
		synchronized (evQueue) {
			int cnt = evQueue.size();
			if (lstDelay != null) {
				cnt += lstDelay.size();
			}
			return cnt;
		}
	}

	/**
	 * イベントキューの先頭にイベントを追加します。
	 * <p>
	 * 指定のイベントオブジェクトを処理イベントキューの先頭にポストします。
	 * <p>
	 * 
	 * @param ev
	 *            イベントオブジェクト
	 */
	public void postFirstPriorityEvent(EventObj ev) {
		synchronized (evQueue) {
			if (!(countUnprocessedEvent() < queueEventMax)) {
				overMaxQueueSize(ev);
				Dump.out.error("Event queue is full : size=" + evQueue.size());
				return;
			} else {
				ev.posted();
				evQueue.addFirst(ev);
				evQueue.notify();
			}
		}
	}

	/**
	 * 指定された時間だけ、イベントの処理を遅延します。
	 * <p>
	 * 指定のイベントオブジェクトのポストをdly間保留します。
	 * <p>
	 * 
	 * @param ev
	 *            イベントオブジェクト
	 * @param dly
	 *            遅延時間(ミリ秒)
	 */
	public void postEventDelay(EventObj ev, long dly) {
		synchronized (evQueue) {
			// A negative delay is clamped to 0 because Timer.schedule rejects negative delays. The
			// task cannot check lstDelay until this block releases evQueue, so the event is
			// already listed when the task runs.
			if (dly < 0) {
				dly = 0;
			}
			schedule(new PostTimerTask(ev), dly);
			if (lstDelay == null) {
				lstDelay = new Lst(4);
			}
			lstDelay.add(ev);
		}
	}

	/**
	 * 指定された時間だけ、イベントの処理を遅延します。
	 * <p>
	 * 遅延されたイベントはイベントキューの先頭にポストされます。
	 * <p>
	 * 
	 * @param ev
	 *            イベントオブジェクト
	 * @param dly
	 *            遅延時間(ミリ秒)
	 */
	public void postFirstPriorityEventDelay(EventObj ev, long dly) {
		synchronized (evQueue) {
			TimerTask task = new PostFirstPriorityTimerTask(ev);
			if (dly < 0) {
				dly = 0;
			}
			schedule(task, dly);
			if (lstDelay == null) {
				lstDelay = new Lst(4);
			}
			lstDelay.add(ev);
		}
	}

	/**
	 * キュー先頭のイベントを取り出さずに返します。キューが空の場合はnullを返します。
	 */
	protected EventObj getFirstEvent() {
		synchronized (evQueue) {
			if (evQueue.size() == 0) {
				return null;
			}
			return (EventObj) evQueue.get(0);
		}
	}

	/**
	 * キュー先頭のイベントを取り外して返します。キューが空の場合はnullを返します。
	 */
	public EventObj removeFirstEvent() {
		synchronized (evQueue) {
			if (evQueue.size() > 0) {
				return (EventObj) evQueue.removeFirst();
			} else {
				return null;
			}
		}
	}

	/**
	 * 自動的にイベントを処理し、処理の必要なイベントを返します。
	 */
	public EventObj waitEvent() throws InterruptedException {
		// Executable events run on the calling thread outside the lock, so posters are not blocked
		// meanwhile. Events already queued when finish() is called are still drained before null
		// is returned. A terminator is taken off the queue and ends the wait with null.
		while (true) {
			EventObj ev = null;
			synchronized (evQueue) {
				for (;;) {
					if (evQueue.size() == 0) {
						if (bFinish) {
							return null;
						}
						// After waking, the loop checks the queue size again, so a spurious wakeup
						// just waits again.
						evQueue.wait();
						if (bFinish && evQueue.size() == 0) {
							return null;
						}
					} else {
						ev = (EventObj) evQueue.removeFirst();
						lastevent = ev;
						if (ev.isTerminator()) {
							return null;
						}
						break;
					}
				}
			}
			ev.beforeExecute();
			if (ev.isExecutable()) {
				ev.execute();
			} else {
				return ev;
			}
		}
	}

	/**
	 * 指定の種別のイベントを待ち、キューから取り出して返します。
	 * 終了要求、終端イベント、タイムアウトの場合はnullを返します。
	 */
	public EventObj waitSpecificEvent(int type, int timeout)
			throws InterruptedException {
		// Example: with a timeout of 0, wait(0) has no limit, but the deadline equals the start
		// time, so the call returns null after the first wakeup unless a match is found before
		// waiting.
		long timeouttime = System.currentTimeMillis() + timeout;
		while (true) {
			EventObj ev = null;
			synchronized (evQueue) {
				for (;;) {
					// Scanning stops at the first terminator ahead of a match and returns null,
					// leaving the terminator queued.
					if (eventContains(type)) {
						for (int i = 0; i < evQueue.size(); i++) {
							ev = (EventObj) evQueue.get(i);
							if (ev.isTerminator()) {
								return null;
							}
							if (ev.type == type) {
								lastevent = ev;
								evQueue.remove(ev);
								return ev;
							}
						}
						// 遅延中のみの場合は、タイマーがポストするか時間切れまで待つ
						evQueue.wait(timeout);
						if (bFinish || System.currentTimeMillis() >= timeouttime) {
							return null;
						}
					} else {
						if (bFinish) {
							return null;
						}
						// Each wait gets the full timeout, and the overall deadline is checked
						// after waking.
						evQueue.wait(timeout);
						if (bFinish) {
							return null;
						}
						if (System.currentTimeMillis() >= timeouttime) {
							return null;
						}
					}
				}
			}
		}
	}

	// 非制御イベントをキューから削除します。
	protected void removeNonControlEvent() {
		synchronized (evQueue) {
			// Stepping i back after a removal re-examines the element that shifted into slot i.
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj ev = (EventObj) evQueue.get(i);
				if (!ev.controlEvent()) {
					evQueue.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * 指定の種別を持っている最初のイベントを処理待ちまたは遅延中リストから取り出します。
	 * 
	 * @param type
	 *            取り出すイベントの種別を指定します。
	 * @return 取り出したイベント。見つからない場合はnull
	 */
	public EventObj removeEvent(int type) {
		// The queue is searched from its head and lstDelay from its newest entry. An event taken
		// from lstDelay is not posted when its timer fires.
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj ev = (EventObj) evQueue.get(i);
				if (ev.type == type) {
					return ((EventObj) evQueue.remove(i));
				}
			}
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj ev = (EventObj) lstDelay.get(i);
					if (ev.type == type) {
						return ((EventObj) lstDelay.remove(i));
					}
				}
			} else {
				return null;
			}
			return null;
		}
	}

	/**
	 * 指定の種別を持っている処理イベントを処理待リストから削除して処理しません。
	 * 
	 * @param type
	 *            取り出すイベントの種別の指定をします。
	 */
	public void removeAllEventsFromCurrentQueue(int type) {
		synchronized (evQueue) {
			// The removed events are discarded without being executed.
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj ev = (EventObj) evQueue.get(i);
				if (ev.type == type) {
					evQueue.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * 指定の種別で同じオブジェクト(objを==で比較)を持つイベントを
	 * 処理待リストと遅延中リストから削除します。
	 * 
	 * @param type
	 * @param obj
	 */
	public void removeAllSameObjectEvents(int type, Object obj) {
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj ev = (EventObj) evQueue.get(i);
				if (ev.type == type && ev.obj == obj) {
					evQueue.remove(i);
					i--;
				}
			}
			// Removing an entry here makes its timer task post nothing.
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj ev = (EventObj) lstDelay.get(i);
					if (ev.type == type && ev.obj == obj) {
						lstDelay.remove(i);
					}
				}
			}
		}
	}
	
	/** 指定の種別を持っている処理イベントを処理待ちリストに含むかどうか */
	public boolean eventContains(int type) {
		// Also true when a matching event is only waiting in lstDelay.
		synchronized (evQueue) {
			for (int i = evQueue.size() - 1; i >= 0; i--) {
				EventObj ev = (EventObj) evQueue.get(i);
				if (ev.type == type) {
					return true;
				}
			}
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj ev = (EventObj) lstDelay.get(i);
					if (ev.type == type) {
						return true;
					}
				}
			} else {
				return false;
			}
			return false;
		}
	}

	public String toString() {
		return getClass().getName() + ":" + super.toString();
	}

	/**
	 * Removing the event from lstDelay before posting it keeps the unprocessed count the same
	 * across the move, so the size check does not count the event twice.
	 */
	class PostFirstPriorityTimerTask extends TimerTask {
		private EventObj ev;

		public PostFirstPriorityTimerTask(EventObj ev) {
			this.ev = ev;
		}

		public void run() {
			try {
				if (Dump.DEBUG)
					Dump.out.debug(this + " << " + ev);
				synchronized (evQueue) {
					// lstDelay is non-null here, because the delayed-post method created it under
					// the same lock before this task could run.
					if (lstDelay.remove(ev)) {
						postFirstPriorityEvent(ev);
					}
				}
			} catch (Throwable t) {
				try {
					Dump.out.error("", t);
				} catch (Throwable tt) {
				}
			}
		}
	}

	class PostTimerTask extends TimerTask {
		private EventObj ev;

		public PostTimerTask(EventObj ev) {
			this.ev = ev;
		}

		/**
		 * Works like the high-priority task above, but appends the event to the tail of the queue.
		 */
		public void run() {
			try {
				synchronized (evQueue) {
					if (lstDelay.remove(ev)) {
						postEvent(ev);
					}
				}
			} catch (Throwable t) {
				try {
					Dump.out.error("", t);
				} catch (Throwable tt) {
				}
			}
		}
	}
}
