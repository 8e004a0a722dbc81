/*
 * Sets up an SDM location manager. It gets or lazily creates the shared SdmLocationAlgoWrapper
 * with double-checked locking, then builds its handlers once. Handler b targets the given looper.
 * Without one it uses the caller's looper, or the main looper when the caller has none. Handler d
 * runs on a background HandlerThread, c, which this object owns.
 */
package com.huawei.location;

import android.content.Context;
import android.os.Looper;

import com.huawei.riemann.common.api.location.CityTileCallback;
import com.huawei.riemann.location.SdmLocationAlgoWrapper;

import java.util.ArrayList;

public final class f {
    public final Context a;
    public final ArrayList e = new ArrayList<>();
    public boolean f = false;
    public c c;
    public d_2 d;
    public d_2 b;
    public SdmLocationAlgoWrapper g = null;
    public e_2 h = null;
    public CityTileCallback i = null;
    public volatile boolean j = false;

    public f(final Context context, final Looper looper, final String s) {
        this.a = context;
        if (SdmLocationAlgoWrapper.b == null) {
            synchronized (SdmLocationAlgoWrapper.c) {
                if (SdmLocationAlgoWrapper.b == null) {
                    SdmLocationAlgoWrapper.b = new SdmLocationAlgoWrapper(context, s);
                }
            }
        }
        this.g = SdmLocationAlgoWrapper.b;
        this.a(looper);
        // Reading a.a makes sure its static initializer has run.
        final int chipsetFlag = a.a;
    }

    public final void a(final Looper looper) {
        if (!this.f) {
            if (looper == null) {
                d_2 mainHandler;
                // A thread without a looper cannot host a handler, so the app's main looper is
                // used in that case.
                if (Looper.myLooper() == null) {
                    mainHandler = new d_2(this, this.a.getMainLooper(), 1);
                } else {
                    mainHandler = new d_2(this);
                }
                this.b = mainHandler;
            } else {
                this.b = new d_2(this, looper, 1);
            }
            this.c = new c("SdmLocationManagerThread", 0);
            // The owner is set before start() so that onLooperPrepared, which runs on the new
            // thread, does not see null.
            this.c.b = this;
            this.c.start();
            // getLooper() blocks until the started thread has prepared its looper, so it must come
            // after start().
            this.d = new d_2(this, this.c.getLooper(), 0);
        }
        // Once f is true, later calls build no new handlers or threads.
        this.f = true;
    }
}
