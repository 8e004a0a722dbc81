/*
 * Wraps a deferred computation as a Callable so it can be handed to an executor. The constructor
 * fixes the mode and up to three captured objects, and call casts them to the types that mode
 * expects before delegating. Modes 0 and 1 pass transaction work to FirebaseFirestore and
 * FirestoreClient, mode 2 reads work records, and any other mode joins three strings.
 */
package com.google.firebase.firestore;

import androidx.work.impl.WorkDatabase;

import bf.TaskFactory;

import k5.WorkerContext;

import r5.WorkDao;

import tc.RetryHelper;

import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.util.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import x9.StringJoiner;

public final /* synthetic */ class k implements Callable {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;
    public final /* synthetic */ Object c;
    public final /* synthetic */ Object d;

    public /* synthetic */ k(Object target, Object argument, Object extra, int mode) {

        this.a = mode;
        this.b = target;
        this.c = argument;
        this.d = extra;
    }

    public final Object call() {
        switch (this.a) {
            case 0:
                return FirebaseFirestore.j((FirebaseFirestore) this.b, (Transaction.Function) this.c, (com.google.firebase.firestore.core.Transaction) this.d);
            case 1:
                FirestoreClient self = (FirestoreClient) this.b;
                // The captured client goes last here, after the options and the function.
                return FirestoreClient.b((TransactionOptions) this.c, (Function) this.d, self);
            case 2:
                WorkerContext workerContext = (WorkerContext) this.b;
                ArrayList tracked = (ArrayList) this.c;
                String name = (String) this.d;

                WorkDatabase workDatabase = workerContext.workDatabase;
                WorkDao workSpecRawQueryDao = workDatabase.w();
                // getClass, here and on the next line, throws NullPointerException early if the
                // DAO or the name is null, before the query runs.
                workSpecRawQueryDao.getClass();
                name.getClass();
                // The query results are appended to the caller's list, so that list is filled as a
                // side effect on top of the returned value.
                tracked.addAll((List) RetryHelper.runQuery(workSpecRawQueryDao.database, true, false, new TaskFactory(name, 20)));
                return workDatabase.v().b(name);
            default:
                return StringJoiner.join((String) this.b, (String) this.c, (String) this.d);
        }
    }
}
