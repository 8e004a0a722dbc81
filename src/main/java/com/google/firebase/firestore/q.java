/*
 * Routes snapshot events to their handlers. The mode set at construction picks which static
 * handler receives three things: the captured target, the delivered value cast to that mode's
 * snapshot type, and the exception, which is passed through unchanged.
 */
package com.google.firebase.firestore;

import ff.SnapshotCallback;

public final /* synthetic */ class q implements EventListener {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;

    public /* synthetic */ q(Object target, int mode) {

        this.a = mode;
        this.b = target;
    }

    public final void onEvent(Object obj, FirebaseFirestoreException exception) {
        switch (this.a) {
            case 0:
                FirestoreKt$snapshots$1.e((SnapshotCallback) this.b, (DocumentSnapshot) obj, exception);
                return;
            case 1:
                FirestoreKt$snapshots$2.d((SnapshotCallback) this.b, (QuerySnapshot) obj, exception);
                return;
            case 2:
                RealtimePipeline$snapshots$1.e((SnapshotCallback) this.b, (RealtimePipeline.Snapshot) obj, exception);
                return;
            default:
                // The fallback mode treats the captured target as a Runnable and the delivered
                // value as Void.
                FirebaseFirestore.h((Runnable) this.b, (Void) obj, exception);
                return;
        }
    }
}
