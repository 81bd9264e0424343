package com.galvetix.util.event;

public class ReturnEventObj extends EventObj {

    /**
     * A non-null marker, so an error result still makes hasReturn() true.
     */
    public static final Object ERROR = ReturnEventObj.class;
    protected Object returnObj = null;
    
    public ReturnEventObj(int type, Object obj) {
        super(type, obj);
    }
    
    /**
     * 上位に結果を通知します。イベントをポストしたスレッドがwaitReturn()メソッドコールを
     * 通して結果を取得することができます。
     * @param returnObj 上位に戻す結果
     */
    public void setReturn(Object returnObj) {
        synchronized(this) {
            this.returnObj = returnObj;
            notifyAll();
        }
    }
    
    /**
     * setReturn(null) leaves this false, and waiters see no result.
     */
    public boolean hasReturn() {
        return returnObj != null;
    }
    
    /**
     * Waits at most once and returns null if no result came. Object.wait(0) waits with no limit,
     * so timeout 0 blocks until setReturn. An interrupt also returns null, and the thread's
     * interrupt status is set again.
     */
    public Object waitReturn(int timeout) {
        try {
            synchronized(this) {
                if (returnObj == null) {
                    this.wait(timeout);                    
                }
            }
        } catch (Exception e) {
            Dump.out.error("", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        return returnObj;
    }
}
