/*
 * Implements a one-argument ValueTransform whose behaviour is picked by an index given at
 * construction, together with two captured objects. invoke casts those objects and its argument to
 * the types the chosen case needs. The cases pass a field, context and document to Field.a, remove
 * a pending handler callback, start or describe an in-app update for a Flutter MethodChannel,
 * forward constraint state to a sink and report share failures. They also do database work on a
 * DbConnection: DAO inserts and two UPDATE statements on workspec. Every throwable raised inside
 * invoke is rethrown unchanged through sneakyThrow, so checked exceptions escape without being
 * declared.
 */
package com.google.firebase.firestore.pipeline;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import appupdate.UpdateInfo;
import appupdate.UpdateManager;
import appupdate.UpdateOptions;

import channels.Sink;
import channels.SinkImpl;

import collections.Iterables;
import collections.Lists;
import collections.Maps;

import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.pipeline.evaluation.EvaluationContext;

import constraints.ConstraintsState;

import converters.ArrayEncoder;

import coroutines.Cancellable;
import coroutines.CancellableJob;

import dispatch.HandlerDispatcher;

import functions.ValueTransform;

import inappupdate.InAppUpdateHandler;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;

import lang.FastingTitlePair;
import lang.Outcome;
import lang.Unit;

import serial.DataSerializer;

import sharing.ShareHandler;
import sharing.ShareResultHolder;

import sqlitedb.DbConnection;
import sqlitedb.DbStatement;

import sqlutil.Changes;

import app.core.DispatchTask;

import workdata.WorkData;
import workdata.WorkState;

import workdb.Dependency;
import workdb.DependencyDao;
import workdb.Preference;
import workdb.PreferenceDao;
import workdb.SystemId;
import workdb.SystemIdDao;
import workdb.WorkDao;
import workdb.WorkName;
import workdb.WorkNameDao;
import workdb.WorkProgress;
import workdb.WorkProgressDao;
import workdb.WorkSpec;
import workdb.WorkSpecDao;
import workdb.WorkTag;

public final class b implements ValueTransform {

  /**
   * Chooses the case in invoke; 0 to 13 are handled explicitly, and any other value runs the
   * default WorkTag insert.
   */
  public final int a;

  /**
   * First captured object, cast per case, such as a DAO for the insert cases or the WorkState for
   * case 11.
   */
  public final Object b;

  /**
   * Second captured object, usually the row or key the case acts on; the obj passed to invoke
   * supplies the third input.
   */
  public final Object c;

  public b(int index, Object first, Object second) {
    this.a = index;
    this.b = first;
    this.c = second;
  }

  // Runs the action selected by the index this instance was created with.
  @Override
  public final Object invoke(Object obj) {
    // Catching Throwable here covers every case, so database and Android errors leave invoke
    // unchanged through sneakyThrow.
    try {
      int index = this.a;
      Unit unit = Unit.INSTANCE;
      Object second = this.c;
      Object first = this.b;
      switch (index) {
        case 0:
          return Field.a((Field) first, (EvaluationContext) second, (MutableDocument) obj);
        case 1:
          HandlerDispatcher dispatcher = (HandlerDispatcher) first;
          DispatchTask dispatchTask = (DispatchTask) second;
          // Only the pending posts of this DispatchTask are removed from the handler; obj is
          // ignored.
          dispatcher.handler.removeCallbacks(dispatchTask);
          return unit;
        case 2:
          InAppUpdateHandler handler = (InAppUpdateHandler) first;
          Activity activity = (Activity) second;
          UpdateInfo updateInfo = (UpdateInfo) obj;
          // The flow starts only when availability equals 3, the handler's updateType is 1 and an
          // update manager exists; in any other case nothing happens and Unit is returned.
          if (updateInfo.updateAvailability == 3 && handler.updateType != null && handler.updateType.intValue() == 1) {
            try {
              // Lets the checked exception of startUpdateFlow reach the catch below.
              if (false) {
                throw (IntentSender.SendIntentException) null;
              }
              if (handler.updateManager != null) {
                UpdateManager.startUpdateFlow(updateInfo, activity, UpdateOptions.of(1));
              }
            } catch (IntentSender.SendIntentException e4) {
              // A failed launch is logged, not propagated, so the caller still gets Unit.
              Log.e("in_app_update", "Could not start update flow", e4);
            }
          }
          return unit;
        case 3:
          InAppUpdateHandler updateHandler = (InAppUpdateHandler) first;
          MethodChannel.Result result = (MethodChannel.Result) second;
          UpdateInfo info = (UpdateInfo) obj;
          updateHandler.updateInfo = info;
          FastingTitlePair availabilityPair = new FastingTitlePair("updateAvailability", info.updateAvailability);
          // Each allowed flag is true exactly when getUpdateIntent returns non-null for that
          // option; option 1 feeds the immediate keys and option 0 the flexible keys.
          Boolean immediateAllowed = Boolean.valueOf(info.getUpdateIntent(UpdateOptions.of(1)) != null);
          FastingTitlePair immediateAllowedPair = new FastingTitlePair("immediateAllowed", immediateAllowed);
          Iterable iterable = (Iterable) info.getFailedPreconditions(UpdateOptions.of(1));
          ArrayList arrayList = new ArrayList(Iterables.sizeOrDefault(iterable, 10));
          Iterator it = iterable.iterator();
          while (it.hasNext()) {
            // Failed preconditions are copied into a new list, so the reply carries plain Integer
            // lists rather than the Iterable that was returned.
            arrayList.add((Integer) ((Integer) it.next()));
          }
          FastingTitlePair immediatePreconditionsPair = new FastingTitlePair("immediateAllowedPreconditions", Lists.toList(arrayList));
          Boolean flexibleAllowed = Boolean.valueOf(info.getUpdateIntent(UpdateOptions.of(0)) != null);
          FastingTitlePair flexibleAllowedPair = new FastingTitlePair("flexibleAllowed", flexibleAllowed);
          Iterable iterable2 = (Iterable) info.getFailedPreconditions(UpdateOptions.of(0));
          ArrayList arrayList2 = new ArrayList(Iterables.sizeOrDefault(iterable2, 10));
          Iterator it2 = iterable2.iterator();
          while (it2.hasNext()) {
            arrayList2.add((Integer) ((Integer) it2.next()));
          }
          // The reply is one map of ten entries, sent through success whatever the availability
          // value is.
          result.success(Maps.of(availabilityPair, immediateAllowedPair, immediatePreconditionsPair, flexibleAllowedPair, new FastingTitlePair("flexibleAllowedPreconditions", Lists.toList(arrayList2)), new FastingTitlePair("availableVersionCode", info.availableVersionCode), new FastingTitlePair("installStatus", info.installStatus), new FastingTitlePair("packageName", info.packageName), new FastingTitlePair("clientVersionStalenessDays", info.clientVersionStalenessDays), new FastingTitlePair("updatePriority", info.updatePriority)));
          return unit;
        case 4:
          Cancellable job = (CancellableJob) first;
          Sink sink = (Sink) second;
          ConstraintsState constraintsState = (ConstraintsState) obj;
          // The job is cancelled before the state goes to the sink; the sink must be a SinkImpl or
          // the cast fails.
          job.cancel(null);
          ((SinkImpl) sink).send(constraintsState);
          return unit;
        case 5:
          ShareHandler shareHandler = (ShareHandler) first;
          MethodChannel.Result shareResult = (MethodChannel.Result) second;
          Outcome outcome = (Outcome) obj;
          Object value = outcome.value;
          Throwable error = Outcome.exceptionOf(value);
          // Only a failure does anything here: the holder is marked called and its stored result
          // cleared before the error reaches Flutter, while a successful outcome leaves both
          // untouched.
          if (error != null) {
            ShareResultHolder resultHolder = shareHandler.resultHolder;
            resultHolder.called.set(true);
            resultHolder.result = null;
            shareResult.error("Share failed", error.getMessage(), error);
          }
          return unit;
        case 6:
          // Cases 6 to 10, case 13 and the default share one pattern: the captured DAO's
          // insertAdapter writes the captured entity on the connection passed as obj, and Unit is
          // returned.
          DependencyDao dependencyDao = (DependencyDao) first;
          Dependency dependency = (Dependency) second;
          DbConnection dependencyDb = (DbConnection) obj;
          dependencyDao.insertAdapter.insert(dependencyDb, dependency);
          return unit;
        case 7:
          PreferenceDao preferenceDao = (PreferenceDao) first;
          Preference preference = (Preference) second;
          DbConnection preferenceDb = (DbConnection) obj;
          preferenceDao.insertAdapter.insert(preferenceDb, preference);
          return unit;
        case 8:
          SystemIdDao systemIdDao = (SystemIdDao) first;
          SystemId systemId = (SystemId) second;
          DbConnection systemIdDb = (DbConnection) obj;
          systemIdDao.insertAdapter.insert(systemIdDb, systemId);
          return unit;
        case 9:
          WorkNameDao workNameDao = (WorkNameDao) first;
          WorkName workName = (WorkName) second;
          DbConnection workNameDb = (DbConnection) obj;
          workNameDao.insertAdapter.insert(workNameDb, workName);
          return unit;
        case 10:
          WorkProgressDao progressDao = (WorkProgressDao) first;
          WorkProgress progress = (WorkProgress) second;
          DbConnection progressDb = (DbConnection) obj;
          progressDao.insertAdapter.insert(progressDb, progress);
          return unit;
        case 11:
          WorkState workState = (WorkState) first;
          String stateId = (String) second;
          DbConnection stateDb = (DbConnection) obj;
          // The statement is closed in finally, so it is released even if binding or stepping
          // throws; the returned Integer is the count from Changes.count, read before closing.
          DbStatement stateStatement = stateDb.prepare("UPDATE workspec SET state=? WHERE id=?");
          int changes;
          try {
            stateStatement.bindLong(1, ArrayEncoder.encodeState(workState));
            stateStatement.bindText(2, stateId);
            stateStatement.step();
            changes = Changes.count(stateDb);
          } finally {
            stateStatement.close();
          }
          return Integer.valueOf(changes);
        case 12:
          WorkData workData = (WorkData) first;
          String outputId = (String) second;
          DbConnection outputDb = (DbConnection) obj;
          DbStatement outputStatement = outputDb.prepare("UPDATE workspec SET output=? WHERE id=?");
          try {
            WorkData defaultData = WorkData.DEFAULT;
            // The data is stored as its serialized byte blob, and returning inside try still runs
            // the close in finally.
            outputStatement.bindBlob(1, DataSerializer.toBytes(workData));
            outputStatement.bindText(2, outputId);
            outputStatement.step();
            return unit;
          } finally {
            outputStatement.close();
          }
        case 13:
          WorkSpecDao workSpecDao = (WorkSpecDao) first;
          WorkSpec workSpec = (WorkSpec) second;
          DbConnection workSpecDb = (DbConnection) obj;
          workSpecDao.insertAdapter.insert(workSpecDb, workSpec);
          return unit;
        default:
          WorkDao workDao = (WorkDao) first;
          WorkTag workTag = (WorkTag) second;
          DbConnection workTagDb = (DbConnection) obj;
          workDao.insertAdapter.insert(workTagDb, workTag);
          return unit;
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns; writing throw here lets the compiler accept that every path
      // exits.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without having to declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown as it is, checked or
    // not; the RuntimeException return type lets callers write throw.
    throw (T) thrown;
  }
}
