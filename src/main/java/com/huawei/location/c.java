package com.huawei.location;

import android.os.HandlerThread;
import android.util.Log;

public final class c extends HandlerThread {
    /**
     * Kind 0 expects b to hold an f; any other kind expects a LogPersistenceManager.
     */
    public final int a;
    public Object b;

    public c(final String s, final int kind) {
        super(s);
        this.a = kind;
    }

    @Override
    public final void onLooperPrepared() {
        switch (this.a) {
            case 0:
                super.onLooperPrepared();
                // A null owner is only logged.
                if (this.b == null) {
                    Log.i("SdmLocationManager", "slmgr null");
                }
                return;
            default:
                super.onLooperPrepared();
                if (this.b == null) {
                    Log.i("LogPersistenceManager", "log persistence manager null");
                    return;
                }
                return;
        }
    }
}
