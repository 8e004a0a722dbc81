/*
 * Defers work until a FirestoreClient is available. The constructor captures a mode and two
 * objects, and apply receives the client and passes it last, after the captured pair, to a
 * Pipeline or FirebaseFirestore helper chosen by the mode.
 */
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.firebase.firestore.core.AsyncEventListener;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.util.Function;

import w8.PipelineSource;

public final /* synthetic */ class v implements Function {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;
    public final /* synthetic */ Object c;

    /**
     * Unlike the neighbouring adapters, this constructor takes the mode first in its argument
     * list.
     */
    public /* synthetic */ v(int mode, Object first, Object second) {

        this.a = mode;
        this.b = first;
        this.c = second;
    }

    public final Object apply(Object obj) {
        switch (this.a) {
            case 0:
                return Pipeline.a((PipelineSource) this.b, (Pipeline.ObserverSnapshotTask) this.c, (FirestoreClient) obj);
            case 1:
                return FirebaseFirestore.e((TransactionOptions) this.b, (o_2) this.c, (FirestoreClient) obj);
            default:
                return FirebaseFirestore.g((AsyncEventListener) this.b, (Activity) this.c, (FirestoreClient) obj);
        }
    }
}
