/*
 * Bundles many unrelated callback roles into one class: each interface method reads the three
 * untyped slots first, second and third, casts them to the types its role expects, and acts. Some
 * methods switch on kind and others ignore it, so a handler only works when the constructor that
 * built it matches the interface it is later called through. Roles include completing future-style
 * callbacks, dispatching media events, building track segments, storing and loading transport
 * events in SQLite, building client metrics, forwarding in-app review results, and handling
 * location and purchase outcomes. execute and apply work together: execute builds a kind-8 handler
 * and passes it to the store's transaction, where apply writes the event.
 */
package com.rensato.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.a_2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import launching.Launcher;
import launching.StartMode;
import launching.WorkHandle;
import launching.WorkHandleKey;

import taskevents.FailureListener;
import taskevents.SuccessListener;

import mediaevents.MediaEventDispatcher;
import mediaevents.MediaEventListener;

import io.flutter.plugin.common.MethodChannel;

import workers.CancelFlagSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import trackgroups.TrackSet;

import metrics.ClientMetrics;
import metrics.DropReason;
import metrics.DroppedCount;
import metrics.GlobalMetrics;
import metrics.SourceMetrics;
import metrics.StorageStats;
import metrics.TimeWindow;

import fixedlists.FixedListBuilder;

import functions.FlutterMethodCallback;

import logging.Logs;

/**
 * Callback shared by several call sites; {@link #kind} selects which behavior runs.
 */
public final class MultiHandler implements SuccessListener, FailureListener, functional.Consumer, androidx.concurrent.futures.l_2, selection.SegmentFactory, OnCompleteListener, guards.GuardedBlock, eventstore.StoreFunction, OnFailureListener {
    /**
     * Chooses the branch in a, onFailure and apply; accept, create, execute, onComplete and
     * onSuccess never read it.
     */
    public final int kind;
    /**
     * The slots hold whatever the chosen role needs, and their types are checked only by the casts
     * in each method, so a mismatch shows up as a ClassCastException at call time.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Builds the kind-3 role read by a: an execution context, a start mode and a callback that
     * must also be a SuspendBlock, because the constructor casts it.
     */
    public MultiHandler(contexts.ExecutionContext context, StartMode scope, FlutterMethodCallback callback) {
        kind = 3;
        first = context;
        second = scope;
        third = (blocks.SuspendBlock) callback;
    }

    @Override
    public Object a(androidx.concurrent.futures.k_2 completer) {
        // Kind 3 launches a block and any other kind runs a provider on an executor; both first
        // attach a listener to the completer's future.
        switch (kind) {
            case 3: {
                contexts.ExecutionContext context = (contexts.ExecutionContext) first;
                StartMode scope = (StartMode) second;
                blocks.SuspendBlock callback = (blocks.SuspendBlock) third;
                // Fetches the context's work handle so the listener built next can act on it when
                // the completer's future finishes.
                WorkHandle element = (WorkHandle) context.get(WorkHandleKey.KEY);
                a_2 listenerRunnable = new a_2(element, 16);
                ListenableFuture future = completer.c;
                // The completer's future field can be null, in which case no listener is attached
                // and the launch still goes ahead.
                if (future != null) {
                    future.addListener(listenerRunnable, workers.InlineExecutor.INSTANCE);
                }
                // Starts the callback in a scope derived from the same context, wrapped together
                // with the completer, and the launch result becomes the return value of a.
                return Launcher.launch(Launcher.scopeOf(context), null, scope, new completers.CompleterBlock((FlutterMethodCallback) callback, completer, null), 1);
            }
            default: {
                // Other kinds expect an Executor in first, a ValueProvider in second and a String
                // in third, which is the layout the String-taking constructor produces.
                Executor executor = (Executor) first;
                String name = (String) third;
                functions.ValueProvider provider = (functions.ValueProvider) second;
                // The listener registered below and the task submitted to the executor share this
                // one flag, which links the future's completion to the running task.
                AtomicBoolean cancelled = new AtomicBoolean(false);
                CancelFlagSetter listenerRunnable = new CancelFlagSetter(cancelled, 0);
                ListenableFuture future = completer.c;
                if (future != null) {
                    future.addListener(listenerRunnable, workers.InlineExecutor.INSTANCE);
                }
                // The provider runs on the given executor rather than on this thread, and a
                // returns name straight away.
                executor.execute(new workers.ProviderTask(cancelled, completer, provider, 0));
                return name;
            }
        }
    }

    @Override
    public void accept(Object o) {
        // Passes the dispatcher's index, the stored load info and the media data to each listener
        // this consumer is applied to.
        MediaEventDispatcher firstRef = (MediaEventDispatcher) first;
        mediaevents.LoadInfo secondRef = (mediaevents.LoadInfo) second;
        mediadata.MediaData thirdRef = (mediadata.MediaData) third;
        ((MediaEventListener) o).onEvent(firstRef.index, secondRef, thirdRef);
    }

    @Override
    public fixedlists.FixedList create(int i, TrackSet trackSet, int[] is) {
        selection.SelectionConfig builder = (selection.SelectionConfig) first;
        String name = (String) third;
        String prefix = (String) second;
        // Produces one Segment per track in index order; for a trackSet of length 3 the list holds
        // segments for indices 0, 1 and 2, paired with is[0], is[1] and is[2], so is must be at
        // least as long as trackSet.
        FixedListBuilder list = fixedlists.FixedLists.builder();
        for (int index = 0; index < trackSet.length; index++) {
            list.add(new selection.Segment(i, trackSet, index, builder, is[index], name, prefix));
        }
        return list.build();
    }

    @Override
    public Object execute() {
        uploading.UploadCoordinator owner = (uploading.UploadCoordinator) first;
        transport.DeliveryContext context = (transport.DeliveryContext) second;
        transport.LoggedEvent event = (transport.LoggedEvent) third;
        eventstore.EventStore store = owner.store;
        // getClass on a null store throws NullPointerException before anything is logged or
        // written.
        store.getClass();
        eventtypes.Priority priority = context.priority;
        String eventName = event.transportName;
        String destination = context.backendName;
        String tag = Logs.tagFor("SQLiteEventStore");
        // Level 3 is Log.DEBUG, so the message string is built only when debug logging is enabled
        // for this tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + destination);
        }
        ((Long) store.inTransaction(new MultiHandler(store, event, context, 8))).getClass();
        // The kind-8 handler passed to inTransaction on the line above does the write; the Long
        // cast and getClass there throw on a null result, so scheduling happens only after a row
        // id or -1 comes back, including when the event was dropped.
        owner.scheduler.schedule(context, 1, false);
        return null;
    }

    @Override
    public void onComplete(Task task) {
        // Expects the review requester in first, the Flutter result in second, and in third a
        // holder whose c field is the Handler given to the result receiver.
        inappreview.ReviewRequester owner = (inappreview.ReviewRequester) first;
        MethodChannel.Result channelResult = (MethodChannel.Result) second;
        com.huawei.location.e_2 delegate = (com.huawei.location.e_2) third;
        task.getClass();
        // When rejectIfNoActivity returns true, this method stops and sends no reply of its own.
        if (owner.rejectIfNoActivity(channelResult)) return;
        if (task.isSuccessful()) {
            Log.i("InAppReviewPlugin", "onComplete: Successfully requested review flow");
            reviewflow.ReviewDetails reviewResult = (reviewflow.ReviewDetails) task.getResult();
            Activity activity = owner.activity;
            activity.getClass();
            reviewflow.ReviewDetailsImpl flow = (reviewflow.ReviewDetailsImpl) reviewResult;
            Task flowTask;
            // A no-op flow completes at once with a null result and launches no activity.
            if (flow.isNoOp) {
                flowTask = Tasks.forResult(null);
            } else {
                // Launches the wrapper activity with the confirmation intent, the current system
                // UI visibility flags and a receiver built around source, so flowTask comes from
                // that source.
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", flow.confirmationIntent);
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                TaskCompletionSource source = new TaskCompletionSource<>();
                Handler handler = (Handler) delegate.c;
                intent.putExtra("result_receiver", new reviewflow.ReviewResultReceiver(handler, source));
                activity.startActivity(intent);
                flowTask = source.getTask();
            }
            flowTask.getClass();
            // Whichever task was chosen, its completion goes to the Flutter result through a
            // ResultCompleteListener of mode 5.
            flowTask.addOnCompleteListener(new completion.ResultCompleteListener(channelResult, 5));
        } else {
            Log.w("InAppReviewPlugin", "onComplete: Unsuccessfully requested review flow");
            // A failed request task is answered with an error reply that carries no details.
            channelResult.error("error", "In-App Review API unavailable", null);
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (kind) {
            case 1: {
                // Kind 1 comes from the Location constructor and hands the whole failure to the
                // bridge.
                HuaweiHmsBridge.onLocationFailure((functions.ValueTransform) second, (Location) third, (HuaweiHmsBridge) first, e);
                break;
            }
            default: {
                // Other kinds expect a location client, an activity that may be null and an error
                // callback, and every unhandled path reports code 3.
                locating.LocationClient owner = (locating.LocationClient) first;
                Activity activity = (Activity) second;
                locationerrors.ErrorCallback callback = (locationerrors.ErrorCallback) third;
                if (e instanceof com.google.android.gms.common.api.j) {
                    // With no activity the callback gets 3 straight away.
                    if (activity == null) {
                        callback.onError(3);
                    } else {
                        com.google.android.gms.common.api.c_2 apiException = (com.google.android.gms.common.api.j) e;
                        // Only status code 6 is passed to the status together with the activity
                        // and the owner's request code; if that throws SendIntentException, the
                        // callback gets 3.
                        if (apiException.getStatusCode() == 6) {
                            try {
                                int requestCode = owner.requestCode;
                                apiException.getStatus().b(activity, requestCode);
                            } catch (IntentSender.SendIntentException sendException) {
                                callback.onError(3);
                            }
                        } else {
                            callback.onError(3);
                        }
                    }
                } else {
                    // For exceptions of the other API type, status 8502 restarts location updates
                    // with the owner's stored request instead of reporting an error.
                    if (((com.google.android.gms.common.api.c_2) e).getStatusCode() == 8502) {
                        owner.startUpdates(owner.request);
                    } else {
                        callback.onError(3);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onSuccess(Object o) {
        // Forwards the purchase-intent result along with the bridge, the Flutter result and the
        // string from the slots; kind is ignored.
        HuaweiHmsBridge.onPurchaseIntent((HuaweiHmsBridge) first, (MethodChannel.Result) second, (String) third, (PurchaseIntentResult) o);
    }

    /**
     * Stores the slots in argument order.
     */
    public MultiHandler(Object o, Object o2, Object o3, int i) {
        kind = i;
        first = o;
        second = o2;
        third = o3;
    }

    /**
     * Java overload resolution picks this constructor when the second argument is statically a
     * String, which then goes to third while the next argument goes to second, matching the
     * Executor, ValueProvider and name layout read by a.
     */
    public MultiHandler(Object o, String s, Object o2, int i) {
        kind = i;
        first = o;
        third = s;
        second = o2;
    }

    /**
     * Kind 1 layout for onFailure: bridge in first, transform in second, location in third.
     */
    public MultiHandler(functions.ValueTransform transform, Location location, HuaweiHmsBridge bridge) {
        kind = 1;
        second = transform;
        third = location;
        first = bridge;
    }

    @Override
    public Object apply(Object o) {
        // Each case reads o differently: kind 8 gets the database of the enclosing transaction,
        // while kind 9 and the default case get a query cursor.
        int selector = kind;
        // CACHE_FULL serves both when kind 8 drops an event and for stored reason code 2 in the
        // default case.
        DropReason reason = DropReason.CACHE_FULL;
        Object thirdValue = third;
        Object secondValue = second;
        Object firstValue = first;
        switch (selector) {
            case 8: {
                eventstore.EventStore store = (eventstore.EventStore) firstValue;
                transport.LoggedEvent event = (transport.LoggedEvent) secondValue;
                transport.EncodedData payloadHolder = event.payload;
                String transportName = event.transportName;
                transport.DeliveryContext context = (transport.DeliveryContext) thirdValue;
                SQLiteDatabase database = (SQLiteDatabase) o;
                Integer zero = 0;
                long pageCount = store.database().compileStatement("PRAGMA page_count").simpleQueryForLong();
                // pageSize holds the total database size in bytes; for example 4096-byte pages
                // times 2000 pages gives 8,192,000, and once that reaches maxStorageBytes the
                // event is counted as dropped with CACHE_FULL and -1 is returned with nothing
                // written.
                long pageSize = store.database().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                eventstore.StoreConfig config = store.config;
                Long result;
                if (pageSize >= config.maxStorageBytes) {
                    store.recordDropped(1L, reason, transportName);
                    result = -1L;
                } else {
                    // Reuses an existing transport_contexts row for this context, or inserts one
                    // with next_request_ms 0 and, when extras are present, the extras
                    // Base64-encoded with default flags.
                    Long contextId = eventstore.EventStore.findContextId(database, context);
                    long longValue;
                    if (contextId != null) {
                        longValue = contextId;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("backend_name", context.backendName);
                        values.put("priority", Integer.valueOf(prioritymaps.PriorityValues.toInt(context.priority)));
                        values.put("next_request_ms", zero);
                        byte[] extras = context.extras;
                        if (extras != null) {
                            values.put("extras", Base64.encodeToString(extras, 0));
                        }
                        longValue = database.insert("transport_contexts", null, values);
                    }
                    int maxInline = config.maxBlobBytes;
                    byte[] payload = payloadHolder.bytes;
                    boolean inline;
                    // A payload of exactly maxBlobBytes still counts as inline.
                    if (payload.length <= maxInline) {
                        inline = true;
                    } else {
                        inline = false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("context_id", Long.valueOf(longValue));
                    values.put("transport_name", transportName);
                    values.put("timestamp_ms", Long.valueOf(event.timestamp));
                    values.put("uptime_ms", Long.valueOf(event.uptime));
                    values.put("payload_encoding", payloadHolder.encoding.name);
                    values.put("code", event.code);
                    values.put("num_attempts", zero);
                    values.put("inline", Boolean.valueOf(inline));
                    // A chunked event keeps an empty payload column, and its bytes live only in
                    // event_payloads.
                    values.put("payload", inline ? payload : new byte[0]);
                    long insert = database.insert("events", null, values);
                    // Payloads above the inline limit are stored in chunks of at most maxInline bytes.
                    if (!inline) {
                        // For a 250-byte payload and a 100-byte limit, ceil(2.5) gives 3 chunks
                        // covering bytes 0-99, 100-199 and 200-249 with sequence_num 1, 2 and 3,
                        // so they can be read back in order.
                        int chunks = (int) Math.ceil((double) payload.length / maxInline);
                        for (int chunk = 1; chunk <= chunks; chunk++) {
                            byte[] bs = Arrays.copyOfRange(payload, (chunk - 1) * maxInline, Math.min(chunk * maxInline, payload.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(insert));
                            chunkValues.put("sequence_num", Integer.valueOf(chunk));
                            chunkValues.put("bytes", bs);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // Writes one event_metadata row per metadata entry, all keyed by the new event
                    // id.
                    for (Iterator iterator = Collections.unmodifiableMap(event.metadata).entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ContentValues metaValues = new ContentValues();
                        metaValues.put("event_id", Long.valueOf(insert));
                        metaValues.put("name", (String) entry.getKey());
                        metaValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", null, metaValues);
                    }
                    // The event row id becomes the Long that execute checks.
                    result = insert;
                }
                return result;
            }
            case 9: {
                eventstore.EventStore store = (eventstore.EventStore) firstValue;
                ArrayList list = (ArrayList) secondValue;
                transport.DeliveryContext context = (transport.DeliveryContext) thirdValue;
                // Columns read below are 0 id, 1 transport name, 2 timestamp, 3 uptime, 4 payload
                // encoding, 5 inline payload, 6 code and 7 inline flag.
                Cursor cursor = (Cursor) o;
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    int hasPayload = cursor.getInt(7) != 0 ? 1 : 0;
                    eventbuilding.EventBuilder builder = new eventbuilding.EventBuilder();
                    builder.metadata = new HashMap<>();
                    String transportName = cursor.getString(1);
                    // A null transport name raises a failure and, if that call returns, ends the
                    // loop, so events already added stay in the list and later rows are skipped.
                    if (transportName == null) {
                        failures.Failures.raise("Null transportName");
                        break;
                    }
                    builder.transportName = transportName;
                    builder.timestamp = cursor.getLong(2);
                    builder.uptime = cursor.getLong(3);
                    if (hasPayload != 0) {
                        String encoding = cursor.getString(4);
                        // A null encoding column falls back to the store's default encoding.
                        eventtypes.Encoding encodingValue = encoding == null ? eventstore.EventStore.DEFAULT_ENCODING : new eventtypes.Encoding(encoding);
                        byte[] blob = cursor.getBlob(5);
                        builder.payload = new transport.EncodedData(encodingValue, blob);
                    } else {
                        String encoding = cursor.getString(4);
                        eventtypes.Encoding encodingValue = encoding == null ? eventstore.EventStore.DEFAULT_ENCODING : new eventtypes.Encoding(encoding);
                        // Fetches chunks in sequence_num order; chunks of 100, 100 and 50 bytes
                        // give a total of 250, copied at offsets 0, 100 and 200.
                        Cursor chunks = store.database().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        byte[] bs;
                        try {
                            ArrayList parts = new ArrayList<>();
                            int total = 0;
                            while (chunks.moveToNext()) {
                                byte[] blob = chunks.getBlob(0);
                                parts.add(blob);
                                total += blob.length;
                            }
                            bs = new byte[total];
                            int offset = 0;
                            for (int index = 0; index < parts.size(); index++) {
                                byte[] part = (byte[]) parts.get(index);
                                System.arraycopy(part, 0, bs, offset, part.length);
                                offset += part.length;
                            }
                        } finally {
                            // Closing in finally releases the chunk cursor even if reading a blob
                            // throws.
                            chunks.close();
                        }
                        builder.payload = new transport.EncodedData(encodingValue, bs);
                    }
                    // A null code column leaves the builder's code unset rather than setting zero.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6);
                    }
                    transport.LoggedEvent built = builder.build();
                    // Each event is paired with its row id and the given context and added to the
                    // caller's list; the case itself returns null.
                    list.add(new eventstore.StoredEvent(eventId, context, built));
                }
                return null;
            }
            default: {
                eventstore.EventStore store = (eventstore.EventStore) firstValue;
                // Builds client metrics: second is a map that groups drop counts by log source,
                // and third is a holder whose fields are filled before the result is assembled.
                HashMap map = (HashMap) secondValue;
                holders.MetricsHolder holder = (holders.MetricsHolder) thirdValue;
                ArrayList resultList = (ArrayList) holder.sources;
                Cursor cursor = (Cursor) o;
                store.getClass();
                while (cursor.moveToNext()) {
                    // Each row gives a source key, a numeric drop reason and a count; code 0 and
                    // any code above 6 map to REASON_UNKNOWN, and codes above 6 are also logged.
                    String key = cursor.getString(0);
                    int code = cursor.getInt(1);
                    DropReason dropReason = DropReason.REASON_UNKNOWN;
                    if (code != 0) {
                        if (code == 1) {
                            dropReason = DropReason.MESSAGE_TOO_OLD;
                        } else if (code == 2) {
                            dropReason = reason;
                            reason = dropReason;
                        } else if (code == 3) {
                            dropReason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (code == 4) {
                            dropReason = DropReason.MAX_RETRIES_REACHED;
                        } else if (code == 5) {
                            dropReason = DropReason.INVALID_PAYLOD;
                        } else if (code == 6) {
                            dropReason = DropReason.SERVER_ERROR;
                        } else {
                            Logs.log("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", code);
                        }
                    }
                    long count = cursor.getLong(2);
                    // Rows sharing a key go into one list, and each count stays a separate entry.
                    if (!map.containsKey(key)) {
                        map.put(key, new ArrayList<>());
                    }
                    ((List) map.get(key)).add(new DroppedCount(count, dropReason));
                }
                // Adds one SourceMetrics per key to holder.sources; HashMap iteration gives the
                // sources no defined order.
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    int unused = SourceMetrics.MARKER;
                    new ArrayList<>();
                    String key = (String) entry.getKey();
                    List list = Collections.unmodifiableList((List) entry.getValue());
                    resultList.add(new SourceMetrics(key, list));
                }
                long now = store.clock.getTime();
                SQLiteDatabase database = store.database();
                // Reads the last upload time in its own transaction, giving a window from that
                // time to the clock's current time.
                database.beginTransaction();
                TimeWindow metrics;
                try {
                    Cursor metricsCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        metricsCursor.moveToNext();
                        long lastUpload = metricsCursor.getLong(0);
                        metrics = new TimeWindow(lastUpload, now);
                    } finally {
                        metricsCursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                holder.timeWindow = metrics;
                long pageCount = store.database().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSize = store.database().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                // Storage stats compare the current size in bytes, computed as in kind 8, with the
                // limit from StoreConfig.DEFAULT.
                long maxSize = eventstore.StoreConfig.DEFAULT.maxStorageBytes;
                StorageStats storage = new StorageStats(pageSize, maxSize);
                holder.globalMetrics = new GlobalMetrics(storage);
                holder.namespace = (String) store.namespaceProvider.get();
                // The result combines the window, an unmodifiable view of the source list, the
                // global storage metrics and the namespace read from the store's provider.
                return new ClientMetrics((TimeWindow) holder.timeWindow, Collections.unmodifiableList(resultList), (GlobalMetrics) holder.globalMetrics, (String) holder.namespace);
            }
        }
    }
}
