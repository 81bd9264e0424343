package com.galvetix.util.event;

// Eventの優先度が高い

class PostFirstPriorityTimerTask extends PostTimerTask {

    
    public PostFirstPriorityTimerTask(final EventRunner evrun, final EventObj ev) {
        super(evrun, ev);
    }

    public void run() {
        if (Dump.DEBUG) Dump.out.debug(this + " << " + ev);
        synchronized (evrun.evQueue) {
            // Posts only if this task is still in lstDelay. If it was taken out before the timer
            // fired, the event is dropped.
            if (evrun.lstDelay.remove(this)) {
                evrun.postFirstPriorityEvent(ev);
            }
        }
    }
}
