/*
 * Carries an event type and argument through an event queue, with hooks called when it is posted
 * and just before it is processed. A subclass returning true from isExecutable runs its own
 * execute instead of going to a processor. The terminator type ends the processing loop.
 */
package com.galvetix.util.event;

// イベントキューに登録されるイベント。種別と任意のオブジェクトを持つ
public class EventObj {

    /** 終端イベントの種別。これを受け取ったスレッド、EventRunnerは処理を終える */
    public static final int TERMINATOR = -1;

    /** イベント種別 */
    public int type;

    /** イベントの引数 */
    public Object obj;

    public EventObj(int type, Object obj) {
        this.type = type;
        this.obj = obj;
    }

    public boolean isTerminator() {
        return type == TERMINATOR;
    }

    /**
     * キューに登録された時に呼ばれます。
     */
    public void posted() {
    }

    /**
     * キューから取り出され、処理される直前に呼ばれます。
     */
    public void beforeExecute() {
    }

    /**
     * trueの場合、SimpleEventThread.waitEvent()はイベントを返さずにexecute()を呼びます。
     */
    public boolean isExecutable() {
        return false;
    }

    public void execute() {
    }

    /**
     * 制御イベントはSimpleEventThread.removeNonControlEvent()で削除されません。
     * 終端イベントは制御イベントです。
     */
    public boolean controlEvent() {
        // A terminator counts as a control event unless a subclass overrides this.
        return isTerminator();
    }

    public String toString() {
        return getClass().getName() + ":type=" + type + ",obj=" + obj;
    }
}
