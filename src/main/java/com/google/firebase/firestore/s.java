/*
 * Supplies a value on demand by delegating to a static helper picked by the mode. Modes 0 to 2
 * expect a ListenerRegistration as the captured target, and any other mode expects a
 * RealtimePipeline.
 */
package com.google.firebase.firestore;

import se.ValueProvider;

public final /* synthetic */ class s implements ValueProvider {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;

    public /* synthetic */ s(Object target, int mode) {

        this.a = mode;
        this.b = target;
    }

    public final Object invoke() {
        switch (this.a) {
            case 0:
                return FirestoreKt$snapshots$1.d((ListenerRegistration) this.b);
            case 1:
                return FirestoreKt$snapshots$2.e((ListenerRegistration) this.b);
            case 2:
                return RealtimePipeline$snapshots$1.d((ListenerRegistration) this.b);
            default:
                return RealtimePipeline.c((RealtimePipeline) this.b);
        }
    }
}
