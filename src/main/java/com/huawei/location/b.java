/*
 * Connects a location component to two process-wide singletons: the VDR algorithm wrapper and the
 * log persistence manager. Each one is created lazily with double-checked locking on its class's
 * lock object. The log manager is marked not running, g is initialized and then init() runs, all
 * before the manager is published, so the instance field is only set once init() returns.
 */
package com.huawei.location;

import android.content.Context;

import com.huawei.riemann.gnsslocation.core.VdrLocationAlgoWrapper;

import logs.LogPersistenceManager;

public final class b {
    public static VdrLocationAlgoWrapper e;
    public volatile boolean b = false;
    public int c = 0;
    public int d = 0;
    public final LogPersistenceManager a;

    public b(final Context context, final String s) {
        if (VdrLocationAlgoWrapper.a == null) {
            synchronized (VdrLocationAlgoWrapper.b) {
                if (VdrLocationAlgoWrapper.a == null) {
                    VdrLocationAlgoWrapper.a = new VdrLocationAlgoWrapper(context, s);
                }
            }
        }
        // e is static, so every new b stores the same shared wrapper again; once the wrapper
        // exists, the context and s of later calls have no effect on it.
        b.e = VdrLocationAlgoWrapper.a;
        if (LogPersistenceManager.instance == null) {
            synchronized (LogPersistenceManager.lock) {
                if (LogPersistenceManager.instance == null) {
                    final LogPersistenceManager manager = new LogPersistenceManager();
                    manager.running = false;
                    // Reading g.a makes sure its static initializer has run.
                    final int chipsetFlag = g.a;
                    manager.init();
                    LogPersistenceManager.instance = manager;
                }
            }
        }
        this.a = LogPersistenceManager.instance;
    }
}
