/*
 * Calls event() on a shared Timer every check interval and marks a tick as daily once the
 * configured time of day has passed. handler() keeps the next daily time in nextday. Because
 * nextday starts at 0, the first tick is always flagged daily. Setters should be called before
 * start(), because start() reads checkInterval only once when it schedules the task.
 */
package com.galvetix.util.event;

import com.galvetix.util.DateUtil;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

// 一定間隔でevent()を呼び出し、1日に一回の指定時刻を過ぎた時は日次イベントとして通知する
public abstract class IntervalAndDailyEventScheduler {

    /**
     * Default period in milliseconds (30 seconds). It is copied into checkInterval as each
     * instance is built, so changing it later affects only instances created afterwards.
     */
    public static long CHECK_INTERVAL = 30 * 1000;
    
    protected final Timer timer;
    protected final DateUtil du;
    protected long checkInterval = CHECK_INTERVAL;
    protected boolean bRunning = false;
    protected boolean bClosed = false;
    
    /**
     * Epoch milliseconds of the next daily trigger; 0 means it has not been computed yet.
     */
    protected long nextday = 0;
    
    private int hourForDaily = 1;
    private int minForDaily = 30;
    
    private final Category log;

    public IntervalAndDailyEventScheduler(Timer timer, TimeZone timezone, Category log) {
        this.timer = timer;
        this.du = DateUtil.getInstance(null, timezone);
        this.log = log;
    }
    
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }
    
    public void setHourAndMinForDaily(int hourForDaily, int minForDaily) {
        this.hourForDaily = hourForDaily;
        this.minForDaily = minForDaily;
    }

    /**
     * A second call throws, because bRunning stays true. The delay and the period both come from
     * checkInterval as it is at this moment.
     */
    public synchronized void start() {
        if (bClosed || bRunning) {
            throw new IllegalStateException("NotificationScheduler.start() closed=" + bClosed + ";running=" + bRunning);
        }
        bRunning = true;
        timer.schedule(new TimerTask() {
            public void run() {
                handler();
            }
        }, checkInterval, checkInterval);
    }
    
    /**
     * Runs on the Timer thread. Every Throwable is caught so that an exception cannot end the
     * Timer thread and stop later ticks.
     */
    void handler() {
        final long now = System.currentTimeMillis();
        try {
            
            boolean bDailyEvent = false;
            
            // Example: with a daily time of 01:30 and a first tick at 10:00, nextday becomes today
            // 01:30 and the tick is flagged. The next check then finds that time already past and
            // moves nextday to tomorrow 01:30.
            if (nextday == 0) {
                nextday = du.getTimeOfToday(now, hourForDaily, minForDaily);
                bDailyEvent = true;
            }
            
            // Once the stored daily time has passed, this tick is flagged daily and the next one is
            // set to tomorrow's. The hour and minute set by setHourAndMinForDaily take effect at
            // this point.
            if (nextday < now) {
                nextday = du.getTimeOfTodayPlusDays(now, 1, hourForDaily, minForDaily);
                bDailyEvent = true;
            }
            
            event(now, bDailyEvent);
        } catch (Throwable t) {
            try{ if (log!=null) log.error("NotificationScheduler.handler() "+now, t); } catch (Throwable tt) {}
        }
    }
    
    abstract void event(long now, boolean bDailyEvent);
}
