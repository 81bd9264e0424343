package com.galvetix.util.event;

// Eventの優先度が高い

class PostFirstPriorityTimerTask extends PostTimerTask {

    
    public PostFirstPriorityTimerTask(final EventRunner evrun, final EventObj ev) {
        super(evrun, ev);
    }

    public void run() {
        if (Dump.DEBUG) Dump.out.debug(this + " << " + ev);
        EventRunner r = evrun;
        for (;;) {
            synchronized (r.evQueue) {
                // switchRunner may have moved this task while it waited for the old lock.
                if (r != evrun) {
                    r = evrun;
                    continue;
                }
                // Posts only if this task is still in lstDelay. If it was taken out before the timer
                // fired, the event is dropped.
                if (r.lstDelay.remove(this)) {
                    r.postFirstPriorityEvent(ev);
                }
            }
            break;
        }
    }
}
