package com.galvetix.util.event;

// EventThreadManagerのスレッドで実行される処理
public abstract class EventRunnerBase {

    /**
     * EventThreadManager.postRunner()で登録されると、マネージャのスレッドから一度呼ばれます。
     * 例外はマネージャが記録します。
     */
    public abstract void processEvent() throws Exception;
}
