/*
 * A TimerTask that, when it fires, moves one delayed event into its EventRunner's queue. The
 * runner's lstDelay holds the task itself, and removing the task from that list makes the later
 * run post nothing. switchRunner retargets the task under the old runner's evQueue lock, and run()
 * rechecks the runner after taking the lock.
 */
package com.galvetix.util.event;

import java.util.TimerTask;

public class PostTimerTask extends TimerTask {
    
    public final EventObj ev;
    protected EventRunner evrun;
    
    public PostTimerTask(final EventRunner evrun, final EventObj ev) {
        this.ev = ev;
        this.evrun = evrun;
    }
    
    /**
     * 処理待の指定時間を置いて登録されているTimerTaskを別のEventRunnerに変更します。
     * @param evrun 移動先
     */
    public void switchRunner(final EventRunner evrun) {
    	synchronized (this.evrun.evQueue) {
    		this.evrun = evrun;
    	}
    }
    
    public void run() {
        try {
            EventRunner r = evrun;
            for (;;) {
                synchronized (r.evQueue) {
                    // switchRunner may have moved this task while it waited for the old lock.
                    if (r != evrun) {
                        r = evrun;
                        continue;
                    }
                    // Posts only if the task was still in the delay list, so a task removed
                    // earlier is skipped.
                    if (r.lstDelay.remove(this)) {
                        r.postEvent(ev);
                    }
                }
                break;
            }
        } catch (Throwable t) {
            try { Dump.out.error("", t); } catch (Throwable tt) {}
        }
    }
    
}
