/*
 * Turns a document, its change type and two indexes into a result by delegating to a static helper
 * along with the captured snapshot. Mode 0 expects a QuerySnapshot and any other mode a
 * RealtimePipeline.Snapshot; all five arguments are cast without checks.
 */
package com.google.firebase.firestore;

import com.google.firebase.firestore.model.Document;

import se.ItemMapper;

public final /* synthetic */ class w implements ItemMapper {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;

    public /* synthetic */ w(Object target, int mode) {

        this.a = mode;
        this.b = target;
    }

    public final Object b(Object doc, Object type, Object primaryIndex, Object secondaryIndex) {
        switch (this.a) {
            case 0:
                return QuerySnapshot.a((QuerySnapshot) this.b, (Document) doc, (DocumentChange.Type) type, (Integer) primaryIndex, (Integer) secondaryIndex);
            default:
                return RealtimePipeline.Snapshot.a((RealtimePipeline.Snapshot) this.b, (Document) doc, (DocumentChange.Type) type, (Integer) primaryIndex, (Integer) secondaryIndex);
        }
    }
}
