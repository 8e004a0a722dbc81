/*
 * Applies one of three actions to the FirestoreClient given to accept. The mode fixed at
 * construction picks between two PersistentCacheIndexManager helpers or, for any other mode, calls
 * deleteAllFieldIndexes on the client itself.
 */
package com.google.firebase.firestore;

import com.google.firebase.firestore.core.FirestoreClient;

import i0.ConsumerCallback;

public final /* synthetic */ class u implements ConsumerCallback {
    public final /* synthetic */ int a;

    public /* synthetic */ u(int mode) {

        this.a = mode;
    }

    public final void accept(Object obj) {
        switch (this.a) {
            case 0:
                PersistentCacheIndexManager.b((FirestoreClient) obj);
                return;
            case 1:
                PersistentCacheIndexManager.a((FirestoreClient) obj);
                return;
            default:
                ((FirestoreClient) obj).deleteAllFieldIndexes();
                return;
        }
    }
}
