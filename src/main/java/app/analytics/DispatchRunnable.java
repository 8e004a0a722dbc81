/*
 * Runs one of many unrelated small jobs, chosen by the integer taskId, against a single payload
 * object, so that one Runnable type serves all of them. The switch in run casts the payload to the
 * type each case expects, so the id and the payload must be paired correctly at construction or
 * run throws ClassCastException. Most cases forward to one method on the payload. The longer ones
 * handle the app going to the background, bring the upload controller fully up, check and refresh
 * a native library file, and drive list auto-scrolling frame by frame. Only the scrolling case
 * reposts itself; every other case does its work once and returns.
 */
package app.analytics;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.huawei.location.lite.common.util.filedownload.DownloadFileParam;
import com.huawei.location.vdr.VdrManager;
import com.sakinah.muslim.R;

import java.io.File;
import java.util.WeakHashMap;

import actions.PendingAction;
import biometric.AuthFailureTask;
import biometric.BiometricState;
import biometric.DefaultAuthCallback;
import biometric.FingerprintDialog;
import common.Checks;
import ephemeris.EphemerisTimer;
import logging.LocationLog;
import markers.InitMarker;
import prefs.PreferenceStore;
import rpc.CallHandler;
import rpc.MetadataKey;
import rpc.RpcStatus;
import scroll.ListAutoScroller;
import scroll.ScrollRamp;
import taskapi.CancelListener;
import taskapi.CompletionRunner;
import tasks.ListenerWrapper;
import transport.AddressChangeTask;
import transport.CallbackHolder;
import transport.ChannelHandle;
import transport.ChannelState;
import transport.DrainTask;
import transport.ListenerTrigger;
import transport.ManagedTransport;
import transport.QueuedTask;
import transport.ReadyNotifier;
import transport.ReconnectScheduler;
import transport.StreamState;
import transport.SubchannelHandle;
import transport.SubchannelShutdownTask;
import transport.SubchannelState;
import transport.Substream;
import vdrpath.VdrPaths;
import vdrplugin.DownloadListener;
import vdrplugin.VdrFileManager;
import viewsupport.ViewSupport;
import widget.DropDownList;
import widget.MenuPresenter;

/**
 * Instances are immutable: both fields are final and set only by the constructors, so a runnable
 * can be run again but always repeats the same job.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the switch case in run; values 0 to 28 have their own case, and any other value
     * falls to the QueuedTask default.
     */
    public final int taskId;
    /**
     * Object the selected case works on; its runtime type must match what that case casts it to.
     */
    public final Object payload;

    /**
     * Always builds the upload-cycle job (taskId 1); the boolean argument is not stored.
     */
    public DispatchRunnable(UploadScheduler scheduler, boolean flag) {
        this.taskId = 1;
        this.payload = scheduler;
    }

    @Override
    public final void run() {
        Object objectToInvokeMethodOn = this.payload;
        switch (this.taskId) {
            // Sets elapsed_time to 0 on every row of raw_events, since the update has no where
            // clause; a SQLiteException is logged and swallowed rather than passed to the caller.
            case 0:
                EventStore eventStore = (EventStore) objectToInvokeMethodOn;
                try {
                    SQLiteDatabase database = eventStore.getDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("elapsed_time", (Long) 0L);
                    database.update("raw_events", contentValues, null, null);
                    return;
                } catch (SQLiteException e) {
                    MeasurementContext measurementContext = (MeasurementContext) eventStore.measurement;
                    DiagnosticLogger diagnosticLogger = measurementContext.logger;
                    MeasurementContext.ensureInitialized(diagnosticLogger);
                    diagnosticLogger.errorLog.log(e, "Failed to remove elapsed times from raw events table");
                    return;
                }
            // Delegates to the scheduler's controller, the same upload cycle that case 5 ends
            // with.
            case 1:
                ((UploadScheduler) objectToInvokeMethodOn).controller.runUploadCycle();
                return;
            case 2:
                // Calls the binder's own disconnect handler directly, with a component name built
                // from the app context.
                ServiceBinder serviceBinder = ((ServiceWrapper) objectToInvokeMethodOn).client;
                Context context = ((MeasurementContext) serviceBinder.measurement).appContext;
                serviceBinder.onServiceDisconnected(new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService"));
                return;
            case 3:
                // Does no work inline: it posts a ClientTask for the service binder onto the
                // measurement task queue, which must be initialized first.
                ServiceHandle serviceHandle = (ServiceHandle) objectToInvokeMethodOn;
                ServiceBinder serviceBinder2 = ((ServiceWrapper) serviceHandle.connection).client;
                TaskQueue taskQueue = ((MeasurementContext) serviceBinder2.measurement).taskQueue;
                MeasurementContext.ensureInitialized(taskQueue);
                taskQueue.post(new ClientTask(serviceBinder2, 0));
                return;
            // Handles the app moving to the background, in this order: log it, persist the
            // background flag, mark the session controller backgrounded, record the session when
            // tracking is on, push app metadata to the service, then maybe schedule a batch
            // upload.
            case 4:
                ConnectionHolder connectionHolder = (ConnectionHolder) objectToInvokeMethodOn;
                SessionController sessionController = (SessionController) connectionHolder.tracker.owner;
                sessionController.checkOnWorkerThread();
                MeasurementContext measurementContext2 = (MeasurementContext) sessionController.measurement;
                DiagnosticLogger diagnosticLogger2 = measurementContext2.logger;
                Context context2 = measurementContext2.appContext;
                MeasurementContext.ensureInitialized(diagnosticLogger2);
                diagnosticLogger2.infoLog.log("Application going to the background");
                PersistedConfig persistedConfig = measurementContext2.persistedConfig;
                MeasurementContext.ensureCreated(persistedConfig);
                persistedConfig.backgroundFlag.set(true);
                sessionController.checkOnWorkerThread();
                sessionController.backgrounded = true;
                AppConfig appConfig = measurementContext2.config;
                // The session is recorded with the elapsed time captured in the holder and both
                // flags false, and the persister is reset only after that.
                if (!appConfig.isSessionTrackingOff()) {
                    long elapsedMillis = connectionHolder.elapsedMillis;
                    SessionTracker sessionTracker = sessionController.sessionTracker;
                    sessionTracker.recordSession(elapsedMillis, false, false);
                    ((SessionPersister) sessionTracker.persister).reset();
                }
                long backgroundedAt = connectionHolder.timestampMillis;
                MeasurementContext.ensureInitialized(diagnosticLogger2);
                diagnosticLogger2.debugLog.log(backgroundedAt, "Application backgrounded at: timestamp_millis");
                TriggerManager triggerManager = measurementContext2.triggerManager;
                MeasurementContext.ensureStarted(triggerManager);
                triggerManager.checkOnWorkerThread();
                MeasurementContext measurementContext3 = (MeasurementContext) triggerManager.measurement;
                triggerManager.checkInitialized();
                ServiceBinder serviceBinder3 = measurementContext3.getServiceBinder();
                serviceBinder3.checkOnWorkerThread();
                serviceBinder3.checkInitialized();
                // A connected service older than version 242600 does not get the app metadata
                boolean sendAppMetadata = true;
                // When no service is available the version check is skipped and sendAppMetadata
                // stays true, so the metadata is still handed to runWhenConnected.
                if (serviceBinder3.isServiceAvailable()) {
                    AppSettings appSettings = ((MeasurementContext) serviceBinder3.measurement).settings;
                    MeasurementContext.ensureCreated(appSettings);
                    if (appSettings.getGmsVersion() < 242600) {
                        sendAppMetadata = false;
                    }
                }
                if (sendAppMetadata) {
                    ServiceBinder serviceBinder4 = measurementContext3.getServiceBinder();
                    serviceBinder4.checkOnWorkerThread();
                    serviceBinder4.checkInitialized();
                    // Metadata is built only after both binder checks pass, then wrapped in a
                    // ServiceCallTask with code 2 and given to runWhenConnected.
                    AppMetadata appMetadata = serviceBinder4.createAppMetadata(true);
                    serviceBinder4.runWhenConnected(new ServiceCallTask(serviceBinder4, appMetadata, 2));
                }
                if (appConfig.isEnabled(null, FeatureFlags.BATCH_UPLOAD_ON_BACKGROUND)) {
                    AppSettings appSettings4 = measurementContext2.settings;
                    MeasurementContext.ensureCreated(appSettings4);
                    // Latency stays 1000 ms when uploads are immediate for this package; otherwise
                    // it comes from UPLOAD_MIN_LATENCY for the package name, so a configured 5000
                    // makes the timer wait 5000 ms.
                    long latencyMillis = 1000;
                    if (!appSettings4.isUploadImmediate(context2.getPackageName(), appConfig.configSource)) {
                        latencyMillis = appConfig.getLong(context2.getPackageName(), FeatureFlags.UPLOAD_MIN_LATENCY);
                    }
                    MeasurementContext.ensureInitialized(diagnosticLogger2);
                    diagnosticLogger2.verboseLog.log(Long.valueOf(latencyMillis), "[sgtm] Scheduling batch upload with minimum latency in millis");
                    MeasurementContext.ensureNotNull(measurementContext2.uploadTimer);
                    measurementContext2.uploadTimer.schedule(latencyMillis);
                    return;
                }
                return;
            // Brings the upload controller up on its worker thread: each component is created and
            // initialized before it is assigned to the controller, and the cleanup, pruning and
            // upload cycle below run only after all of them are assigned.
            case 5:
                UploadController uploadController = (UploadController) objectToInvokeMethodOn;
                uploadController.getWorker().checkOnWorkerThread();
                uploadController.uploadCallback = new UploadCallback(uploadController);
                EventStore eventStore2 = new EventStore(uploadController);
                eventStore2.initialize();
                uploadController.eventStore = eventStore2;
                ConfigManager configManager = uploadController.configManager;
                AppConfig appConfig2 = uploadController.getConfig();
                Checks.notNull(configManager);
                // The config manager is checked non-null before the app config is pointed at it.
                appConfig2.configManager = configManager;
                DeferredUpload deferredUpload = new DeferredUpload(uploadController);
                deferredUpload.initialize();
                uploadController.deferredUpload = deferredUpload;
                TriggerStore triggerStore = new TriggerStore(uploadController);
                triggerStore.initialize();
                uploadController.triggerStore = triggerStore;
                ListenerSetup listenerSetup = new ListenerSetup(uploadController, 1);
                listenerSetup.initialize();
                uploadController.listenerSetup = listenerSetup;
                PackageCollector packageCollector = new PackageCollector(uploadController);
                packageCollector.initialize();
                uploadController.packageCollector = packageCollector;
                uploadController.uploadScheduler = new UploadScheduler(uploadController);
                // A mismatch between registered and initialized counts is only logged and the
                // controller is still marked initialized; for example 6 registered and 5
                // initialized logs both numbers and carries on.
                int registered = uploadController.registeredCount;
                int ready = uploadController.initializedCount;
                if (registered != ready) {
                    uploadController.getLogger().errorLog.log(Integer.valueOf(registered), Integer.valueOf(ready), "Not all upload components initialized");
                }
                uploadController.initialized.set(true);
                uploadController.getLogger().verboseLog.log("UploadController is now fully initialized");
                uploadController.getWorker().checkOnWorkerThread();
                EventStore eventStore3 = uploadController.eventStore;
                UploadController.requireInitialized(eventStore3);
                eventStore3.cleanup();
                EventStore eventStore4 = uploadController.eventStore;
                UploadController.requireInitialized(eventStore4);
                eventStore4.checkOnWorkerThread();
                eventStore4.checkInitialized();
                // Stale trigger URI rows are pruned only when the database exists and
                // TRIGGER_URI_MAX_AGE is non-zero, so a value of 0 turns pruning off.
                if (eventStore4.databaseExists()) {
                    LongFlag longFlag = FeatureFlags.TRIGGER_URI_MAX_AGE;
                    if (((Long) longFlag.get(null)).longValue() != 0) {
                        SQLiteDatabase database2 = eventStore4.getDatabase();
                        MeasurementContext measurementContext4 = (MeasurementContext) eventStore4.measurement;
                        // getClass only forces a null check on the clock; the time itself comes
                        // from System.currentTimeMillis.
                        measurementContext4.clock.getClass();
                        // Deletes rows whose timestamp differs from now by more than the max age
                        // in either direction: with a max age of 86400000, a row 90000000 ms old
                        // is removed, as is one stamped that far ahead.
                        int delete = database2.delete("trigger_uris", "abs(timestamp_millis - ?) > cast(? as integer)",
                                new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(longFlag.get(null))});
                        if (delete > 0) {
                            DiagnosticLogger diagnosticLogger4 = measurementContext4.logger;
                            MeasurementContext.ensureInitialized(diagnosticLogger4);
                            diagnosticLogger4.verboseLog.log(delete, "Deleted stale trigger uris. rowsDeleted");
                        }
                    }
                }
                // Session start is stamped with the current time only while it is still 0, so an
                // earlier value is kept.
                if (uploadController.deferredUpload.sessionStart.get() == 0) {
                    SessionStartTimer sessionStartTimer = uploadController.deferredUpload.sessionStart;
                    // Again a null check on the clock only; the timestamp comes from
                    // System.currentTimeMillis.
                    uploadController.getClock().getClass();
                    sessionStartTimer.set(System.currentTimeMillis());
                }
                uploadController.runUploadCycle();
                return;
            // Reschedules the upload timer with the UPLOAD_DELAY flag value in milliseconds.
            case 6:
                MeasurementContext measurementContext6 = (MeasurementContext) ((BatchUploadTask) objectToInvokeMethodOn).measurement;
                MeasurementContext.ensureNotNull(measurementContext6.uploadTimer);
                measurementContext6.uploadTimer.schedule(((Long) FeatureFlags.UPLOAD_DELAY.get(null)).longValue());
                return;
            case 7:
                MeasurementContext measurementContext5 = (MeasurementContext) objectToInvokeMethodOn;
                AppSettings appSettings5 = measurementContext5.settings;
                TriggerManager triggerManager2 = measurementContext5.triggerManager;
                MeasurementContext.ensureCreated(appSettings5);
                appSettings5.checkOnWorkerThread();
                // Only a trigger eligibility of exactly 1 proceeds; any other value logs a warning
                // and does nothing.
                if (appSettings5.getTriggerEligibility() == 1) {
                    MeasurementContext.ensureStarted(triggerManager2);
                    triggerManager2.checkOnWorkerThread();
                    TriggerRunner triggerRunner = triggerManager2.runner;
                    // Any existing runner is cancelled before a new TriggerTask is started on its
                    // own thread.
                    if (triggerRunner != null) {
                        triggerRunner.cancel();
                    }
                    MeasurementContext.ensureStarted(triggerManager2);
                    TriggerTask triggerTask = new TriggerTask(triggerManager2, 3);
                    new Thread(triggerTask).start();
                    return;
                }
                DiagnosticLogger diagnosticLogger5 = measurementContext5.logger;
                MeasurementContext.ensureInitialized(diagnosticLogger5);
                diagnosticLogger5.warnLog.log("registerTrigger called but app not eligible");
                return;
            case 8:
                androidx.lifecycle.a0_2 liveData = (androidx.lifecycle.a0_2) objectToInvokeMethodOn;
                Object pendingValue;
                synchronized (liveData.a) {
                    pendingValue = liveData.f;
                    liveData.f = androidx.lifecycle.a0_2.k;
                }
                liveData.h(pendingValue);
                return;
            case 9:
                // Appends this runnable's hash code to the thread name so each runnable's thread
                // can be told apart.
                Thread.currentThread().setName("Loc-Vdr-EphUpdate" + hashCode());
                VdrManager vdrManager = (VdrManager) objectToInvokeMethodOn;
                vdrManager.currentEphemeris = vdrManager.ephProvider.e();
                // The expiry time and update flag change only when an ephemeris came back; on null
                // the current ephemeris is cleared but the previous expiry and flag stay as they
                // were.
                if (vdrManager.currentEphemeris != null) {
                    // Null check on the provider only; the expiry comes from EphemerisTimer.
                    vdrManager.ephProvider.getClass();
                    vdrManager.ephExpiredTime = EphemerisTimer.expiryTime();
                    vdrManager.updateEphemeris.set(true);
                    return;
                }
                return;
            case 10:
                ((CompletionRunner) objectToInvokeMethodOn).target.execute();
                return;
            case 11:
                ListenerWrapper listenerWrapper = (ListenerWrapper) objectToInvokeMethodOn;
                // The listener is read and called while holding the wrapper's lock, so code taking
                // the same lock cannot swap it mid-call; a null listener is skipped.
                synchronized (listenerWrapper.lock) {
                    CancelListener cancelListener = (CancelListener) listenerWrapper.target;
                    if (cancelListener != null) {
                        cancelListener.onCanceled();
                    }
                }
                return;
            case 12:
                Thread.currentThread().setName("Loc-VDR-CheckPlugin" + hashCode());
                VdrFileManager vdrFileManager = (VdrFileManager) objectToInvokeMethodOn;
                // Locking on the class serializes this check across every VdrFileManager instance.
                synchronized (VdrFileManager.class) {
                    // A new PreferenceStore is created and stored on the manager on each run;
                    // sinceLastUpdate is the time since the stored last update, so three days
                    // gives 259200000, under the limit below.
                    long lastTime = (vdrFileManager.preferences = new PreferenceStore("sp_libVdr_filename")).getLong("libVdr_last_time");
                    long sinceLastUpdate = System.currentTimeMillis() - lastTime;
                    vdrFileManager.versionNum = vdrFileManager.preferences.getValue("libVdr_version_num");
                    File file = new File(VdrPaths.libFilePath);
                    LocationLog.info("VdrFileManager", "the file isFileExist is " + file.exists());
                    // 604800000 ms is seven days
                    if (file.exists() && sinceLastUpdate < 604800000L) {
                        LocationLog.info("VdrFileManager", "libVdr file is exists and is not need update");
                        vdrFileManager.loadCallback.handleLoadResult(true);
                    } else {
                        LocationLog.info("VdrFileManager", "libVdr file is not exists or determine whether the libVdr file needs to be updated ");
                        DownloadFileParam downloadFileParam = new DownloadFileParam();
                        downloadFileParam.setFileName("libVdr.7z");
                        downloadFileParam.setSaveFilePath(VdrPaths.saveDirPath);
                        downloadFileParam.setServiceType("Vdr");
                        downloadFileParam.setSubType("libVdr");
                        com.google.firebase.firestore.auth.c_2 downloadCallback = new com.google.firebase.firestore.auth.c_2(vdrFileManager, 9);
                        new Holder(15, downloadFileParam, downloadCallback).start(new DownloadListener(vdrFileManager));
                    }
                }
                return;
            case 13:
                DropDownList dropDownList = (DropDownList) objectToInvokeMethodOn;
                // The pending hover runnable is dropped first so the refreshed drawable state no
                // longer sees it.
                dropDownList.hoverRunnable = null;
                dropDownList.drawableStateChanged();
                return;
            case 14:
                // Nothing happens when either the menu view or its presenter is null.
                ActionMenuView actionMenuView = ((Toolbar) objectToInvokeMethodOn).a_4;
                if (actionMenuView != null) {
                    MenuPresenter menuPresenter = actionMenuView.t;
                    if (menuPresenter != null) {
                        menuPresenter.dismissPopupMenus();
                        return;
                    }
                    return;
                }
                return;
            case 15:
                // One frame of list auto-scrolling: while animating, the runnable reposts itself
                // each frame until the stop test below clears the animating flag.
                ListAutoScroller autoScroller = (ListAutoScroller) objectToInvokeMethodOn;
                DropDownList target = autoScroller.target;
                ScrollRamp scrollRamp = autoScroller.scroller;
                if (autoScroller.animating) {
                    // On the first frame after a reset the ramp clock restarts at the current
                    // animation time with no stop time set.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scrollRamp.startTime = currentAnimationTimeMillis;
                        scrollRamp.stopTime = -1L;
                        scrollRamp.lastTickTime = currentAnimationTimeMillis;
                        scrollRamp.stopValue = 0.5f;
                    }
                    // Reads as (stop time set and now past stopTime plus rampDownDuration) or
                    // shouldAnimate false; clearing animating ends the loop because nothing
                    // reposts.
                    if (scrollRamp.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollRamp.stopTime + scrollRamp.rampDownDuration || !autoScroller.shouldAnimate()) {
                        autoScroller.animating = false;
                    } else {
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Action 3 is MotionEvent.ACTION_CANCEL: the list gets one cancel
                            // event so a touch gesture in progress is abandoned before scrolling
                            // by code.
                            MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            target.onTouchEvent(obtain);
                            obtain.recycle();
                        }
                        // A lastTickTime of 0 means the ramp was never started, so no delta can be
                        // computed.
                        if (scrollRamp.lastTickTime != 0) {
                            long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                            float rampValue = scrollRamp.getValueAt(currentAnimationTimeMillis2);
                            long elapsed = currentAnimationTimeMillis2 - scrollRamp.lastTickTime;
                            scrollRamp.lastTickTime = currentAnimationTimeMillis2;
                            // The ramp value r is shaped by 4r - 4r², which is 0 at r = 0 and r =
                            // 1 and peaks at 1 for r = 0.5; 16 ms elapsed, r = 0.5 and velocity 2
                            // give a scroll of 32, truncated to int.
                            int scrollBy = (int) (elapsed * (rampValue * 4.0f + -4.0f * rampValue * rampValue) * scrollRamp.velocity);
                            autoScroller.listView.scrollListBy(scrollBy);
                            WeakHashMap weakHashMap = ViewSupport.viewMap;
                            // Reposting on the next animation frame keeps the scroll going until
                            // the stop test clears animating.
                            target.postOnAnimation(this);
                        } else {
                            com.google.gson.internal.g_2.n("Cannot compute scroll delta before calling start()");
                        }
                    }
                }
                return;
            case 16:
                ((PendingAction) objectToInvokeMethodOn).perform();
                return;
            case 17:
                BiometricState biometricState = ((AuthFailureTask) objectToInvokeMethodOn).state;
                // A default callback is installed lazily, so the failure notice always has a
                // non-null target.
                if (biometricState.callback == null) {
                    biometricState.callback = new DefaultAuthCallback();
                }
                biometricState.callback.onAuthenticationFailed();
                return;
            case 18:
                FingerprintDialog fingerprintDialog = (FingerprintDialog) objectToInvokeMethodOn;
                Context dialogContext = fingerprintDialog.getContext();
                // With no context the string resource cannot be read, so the reset is skipped with
                // a warning.
                if (dialogContext == null) {
                    Log.w("FingerprintFragment", "Not resetting the dialog. Context is null.");
                    return;
                } else {
                    // Otherwise the dialog goes back to state 1 and shows the touch-sensor prompt.
                    fingerprintDialog.dialogModel.setDialogState(1);
                    fingerprintDialog.dialogModel.setHelpText(dialogContext.getString(R.string.fingerprint_dialog_touch_sensor));
                    return;
                }
            case 19:
                ((ReadyNotifier) objectToInvokeMethodOn).listener.onReady();
                return;
            case 20:
                ((ListenerTrigger) objectToInvokeMethodOn).listener.trigger();
                return;
            case 21:
                // Both pending fields are cleared before shutdown, so the subchannel no longer
                // refers to the transport being closed; the local copy is what gets shut down with
                // UNAVAILABLE.
                SubchannelState subchannelState = (SubchannelState) ((AddressChangeTask) objectToInvokeMethodOn).subchannel;
                ManagedTransport pendingTransport = subchannelState.pendingTransport;
                subchannelState.pendingShutdown = null;
                subchannelState.pendingTransport = null;
                pendingTransport.shutdown(RpcStatus.UNAVAILABLE.withDescription("InternalSubchannel closed transport due to address change"));
                return;
            case 22:
                ChannelState channelState = (ChannelState) ((com.google.android.gms.common.api.internal.k_2) objectToInvokeMethodOn).b;
                channelState.exitIdle();
                return;
            case 23:
                ChannelState channelState2 = ((ChannelHandle) objectToInvokeMethodOn).channel;
                // The sync queue is drained before the name resolver is refreshed, and the refresh
                // happens only when shutdownRequested is set.
                channelState2.syncQueue.drain();
                if (channelState2.shutdownRequested) {
                    channelState2.nameResolver.refresh();
                    return;
                }
                return;
            case 24:
                SubchannelState subchannelState2 = ((SubchannelHandle) objectToInvokeMethodOn).subchannel;
                RpcStatus shutdownStatus = ChannelState.SHUTDOWN_STATUS;
                // Shutdown runs on the subchannel's own executor rather than the calling thread,
                // with the channel-wide SHUTDOWN_STATUS.
                subchannelState2.executor.execute(new SubchannelShutdownTask(subchannelState2, shutdownStatus, 0));
                return;
            case 25:
                ReconnectScheduler reconnectScheduler = (ReconnectScheduler) objectToInvokeMethodOn;
                // pendingTask is cleared first, marking that this scheduled attempt has fired; the
                // reconnect happens only while the backoff is still running.
                reconnectScheduler.pendingTask = null;
                if (reconnectScheduler.backoff.isRunning()) {
                    reconnectScheduler.reconnect();
                    return;
                }
                return;
            case 26:
                ((CallHandler) ((CallbackHolder) objectToInvokeMethodOn).callback).handle();
                return;
            case 27:
                StreamState streamState = (StreamState) objectToInvokeMethodOn;
                // A cancelled stream gets no ready notification.
                if (!streamState.cancelled) {
                    streamState.listener.notifyReady();
                    return;
                }
                return;
            case 28:
                DrainTask drainTask = (DrainTask) objectToInvokeMethodOn;
                StreamState streamState2 = (StreamState) drainTask.holder.state;
                Substream substream = drainTask.substream;
                MetadataKey headerKey = StreamState.HEADER_KEY;
                streamState2.drain(substream);
                return;
            // Any taskId not listed above, negatives included, is treated as a QueuedTask.
            default:
                ((QueuedTask) objectToInvokeMethodOn).process();
                return;
        }
    }

    /**
     * General constructor: taskId picks the case in run, and payload must be of the type that case
     * casts to.
     */
    public DispatchRunnable(Object payload, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
    }

    /**
     * Always builds the controller start-up job (taskId 5); the marker argument is not stored.
     */
    public DispatchRunnable(UploadController uploadController, InitMarker marker) {
        this.taskId = 5;
        this.payload = uploadController;
    }
}
