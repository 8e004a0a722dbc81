/*
 * Gathers eleven unrelated no-argument actions behind one ValueProvider. The constructor stores a
 * target and an index, and invoke switches on that index and casts the target to the type that
 * branch needs. Each branch either returns a computed value or acts for its side effects and
 * returns Unit.INSTANCE. The actions include enqueueing a work chain, rescheduling system jobs,
 * completing an in-app update, building a share-provider authority and creating a SQLite open
 * helper.
 */
package com.google.firebase.firestore.pipeline;

import activity.CallbackWrapper;
import activity.LifecycleCallback;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.impl.WorkDatabase;

import appupdate.UpdateManager;
import appupdate.UpdateService;
import appupdate.UpdateTask;

import callbacks.RefHolder;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallException;

import database.RetryHelper;

import functions.ValueProvider;

import inappupdate.InAppUpdateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import jobs.JobSchedulers;
import jobs.SystemJobs;

import lang.Unit;

import share.ShareHost;

import sqlitehelper.OpenHelper;
import sqlitehelper.OpenHelperSpec;

import state.StateFlags;
import state.StateHolder;

import text.LogHelper;

import updateservice.ServiceConnector;
import updateservice.UpdateLogger;

import work.Schedulers;
import work.WorkChain;
import work.WorkManagerCore;

import workdata.WorkConfiguration;

import workdb.QueryFunction;

import workutil.ContinuationProcessor;
import workutil.EnqueueHelper;

public final class a implements ValueProvider {

  /**
   * Selects the branch of invoke: 0 to 9 each have a case, and any other value, negatives
   * included, falls to the default branch that builds an OpenHelper.
   */
  public final int a;

  /**
   * The object the chosen branch acts on; its required type depends on a, and a mismatch shows up
   * as a ClassCastException only when invoke runs, not at construction.
   */
  public final Object b;

  public a(Object target, int index) {
    this.a = index;
    this.b = target;
  }

  // Runs the action selected by the index this instance was created with.
  @Override
  public final Object invoke() {
    int index = this.a;
    Unit unit = Unit.INSTANCE;
    Object target = this.b;
    switch (index) {
      case 0:
        return DocumentsSource.a((DocumentsSource) target);
      case 1:
        return new CallbackWrapper((LifecycleCallback) target);
      case 2:
        StateFlags flags = ((StateHolder) target).state;
        // False only for an enabled state that is not overridden; a disabled state or an
        // overridden one gives true.
        return Boolean.valueOf(!flags.isEnabled() || flags.isOverridden());
      case 3:
        return ((Worker) target).a();
      case 4:
        WorkChain continuation = (WorkChain) target;
        String tag = ContinuationProcessor.TAG;
        WorkManagerCore workManager = continuation.workManager;
        WorkDatabase workDatabase = workManager.workDatabase;
        HashSet hashSet = new HashSet();
        hashSet.addAll(continuation.ids);
        HashSet prerequisites = WorkChain.prerequisitesFor(continuation);
        // Throws if any id of this chain is also one of its own prerequisites; for example, ids
        // {A} with prerequisites {A, B} counts as a cycle, while ids {A} with prerequisites {B}
        // passes.
        Iterator it = hashSet.iterator();
        boolean hasCycles = false;
        while (true) {
          if (!it.hasNext()) {
            hashSet.removeAll(continuation.ids);
            break;
          }
          if (prerequisites.contains((String) it.next())) {
            hasCycles = true;
            break;
          }
        }
        if (hasCycles) {
          throw new IllegalStateException("WorkContinuation has cycles (" + continuation + ")");
        }
        WorkConfiguration configuration = workManager.configuration;
        // Enqueueing and processing run between b() and o(), and l() sits in the finally block, so
        // it is reached even when enqueue or process throws.
        workDatabase.b();
        boolean processed;
        try {
          EnqueueHelper.enqueue(workDatabase, configuration, continuation);
          processed = ContinuationProcessor.process(continuation);
          workDatabase.o();
        } finally {
          workDatabase.l();
        }
        // Schedulers run only when process returned true, and only after the finally block has
        // finished.
        if (processed) {
          Schedulers.schedule(configuration, workDatabase, workManager.schedulers);
        }
        return unit;
      case 5:
        WorkManagerCore manager = (WorkManagerCore) target;
        WorkDatabase workDb = manager.workDatabase;
        Context appContext = manager.context;
        String jobsTag = SystemJobs.TAG;
        // From SDK level 34 up, every job of JobSchedulers.forContext is cancelled first; on all
        // levels the pending jobs listed by SystemJobs are then cancelled one by one by id, and a
        // null or empty list skips that loop.
        if (Build.VERSION.SDK_INT >= 34) {
          JobSchedulers.forContext(appContext).cancelAll();
        }
        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService("jobscheduler");
        ArrayList pendingJobs = SystemJobs.getPendingJobs(appContext, jobScheduler);
        if (pendingJobs != null && !pendingJobs.isEmpty()) {
          Iterator jobIterator = pendingJobs.iterator();
          while (jobIterator.hasNext()) {
            SystemJobs.cancelJob(jobScheduler, ((JobInfo) jobIterator.next()).getId());
          }
        }
        ((Number) RetryHelper.perform(workDb.v().a, false, true, new QueryFunction(8))).intValue();
        Schedulers.schedule(manager.configuration, workDb, manager.schedulers);
        return unit;
      case 6:
        UpdateManager updateManager = ((InAppUpdateHandler) target).updateManager;
        if (updateManager != null) {
          UpdateService service = updateManager.service;
          String packageName = updateManager.context.getPackageName();
          ServiceConnector connector = service.connector;
          Object[] args = {-9};
          UpdateLogger logger = UpdateService.LOGGER;
          // A missing update manager makes this branch do nothing. Without a connector, the error
          // is logged only when PlayCore logging is enabled at Log.ERROR, and a failed task
          // carrying InstallException(-9) is created. With a connector, the completion request is
          // posted to the connector's handler and runs there, not on the caller's thread.
          if (connector == null) {
            if (Log.isLoggable("PlayCore", 6)) {
              Log.e("PlayCore", UpdateLogger.format(logger.tag, "onError(%d)", args));
            }
            Tasks.forException(new InstallException(-9));
          } else {
            logger.info("completeUpdate(%s)", packageName);
            TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
            connector.getHandler().post(new UpdateTask(connector, taskCompletionSource, taskCompletionSource, new UpdateTask(service, taskCompletionSource, taskCompletionSource, packageName, 1), 2));
            taskCompletionSource.getTask();
          }
        }
        return unit;
      case 7:
        return ((com.huawei.location.e_2) target).e(":memory:");
      case 8:
        ((ValueProvider) target).invoke();
        return unit;
      case 9:
        ShareHost shareHost = (ShareHost) target;
        // The activity is preferred, and the stored context is used only when no activity is
        // attached; for package x.y the result is x.y.flutter.share_provider.
        Object hostContext = (Activity) shareHost.activity;
        if (hostContext == null) {
          hostContext = shareHost.context;
        }
        return LogHelper.concat(((Context) hostContext).getPackageName(), ".flutter.share_provider");
      default:
        OpenHelperSpec spec = (OpenHelperSpec) target;
        String name = spec.name;
        // A null name or a false useNoBackupDirectory keeps the name as given. Otherwise the name
        // becomes an absolute path under getNoBackupFilesDir, so name db under /data/nb gives
        // /data/nb/db, and a null directory throws NullPointerException.
        SQLiteOpenHelper openHelper = (name == null || !spec.useNoBackupDirectory) ? 
                new OpenHelper(spec.context, name, new RefHolder(11), spec.callback, spec.allowDataLossOnRecovery) :
                new OpenHelper(spec.context, new File(Objects.requireNonNull(spec.context.getNoBackupFilesDir()), name).getAbsolutePath(), new RefHolder(11), spec.callback, spec.allowDataLossOnRecovery);
        openHelper.setWriteAheadLoggingEnabled(spec.writeAheadLoggingEnabled);
        return openHelper;
    }
  }
}
