/*
 * Runs one of many small posted actions through a single Runnable type, so callers can hand one
 * kind of object to an executor or handler. The integer kind picks the branch in run, and receiver
 * and argument are cast to whatever that branch expects. Most branches forward straight to a
 * method elsewhere. The largest branch parses an incoming RTSP message given as lines: a response
 * is matched to its pending request by CSeq and advances the client's state, while any request
 * from the server is answered with 405. Another branch runs an audio capture loop that feeds PCM
 * buffers to an encoder until recording stops.
 */
package app.core;

import activity.LifecycleCallback;
import activity.LifecycleHost;
import activity.LifecycleObserverBridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.SparseArray;

import androidx.datastore.preferences.protobuf.m_2;
import androidx.fragment.app.FragmentActivity;

import builders.HeaderBuilder;

import channels.ChannelHolder;
import channels.EventSinkWrapper;

import checks.Preconditions;

import collect.EmptyMarker;
import collect.Headers;
import collect.ImmutableList;
import collect.LineBuilder;
import collect.MapFactory;
import collect.RtspPayload;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.core.ActivityScope;
import com.google.firebase.firestore.core.FirestoreClient;
import com.huawei.hms.location.HWLocation;
import com.rensato.app.HuaweiHmsBridge;
import com.rensato.app.LockWallpaperReceiver;
import com.rensato.app.MainActivity;

import common.Consumer;
import common.TimeUtil;

import encoding.AudioEncoder;
import encoding.QueueItem;
import encoding.TaskQueue;

import errors.ErrorLog;

import es.antonborri.home_widget.HomeWidgetBackgroundService;

import handlers.ResultHandler;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin;
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loading.RequestTask;

import messaging.RtspMessage;

import notifications.SubscriptionEvent;

import org.json.JSONObject;

import pairs.FastingTitlePair;

import parsing.ParserException;

import payloads.ResultPayload;

import recorder.RecordingSession;

import recording.AudioRecorder;
import recording.RecordingState;
import recording.SessionEndpoint;

import rtsp.KeepAliveTask;
import rtsp.PendingRequest;
import rtsp.PlaybackRange;
import rtsp.RtpInfoParser;
import rtsp.RtspClient;
import rtsp.RtspHeaders;
import rtsp.RtspListener;
import rtsp.RtspUtil;
import rtsp.SdpParser;
import rtsp.TransportError;

import sessions.SessionInfo;

import streams.ByteEventSinkHolder;
import streams.EventSinkHolder;

import subscriptions.SubscriptionHost;

import text.Joiner;

/**
 * Runnable that performs one of several posted actions; {@code kind} selects the action,
 * {@code receiver} and {@code argument} are its operands.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run. Values 0 through 28 each have their own case; any other value,
     * negative ones included, falls to the default branch, which casts receiver to Boolean.
     */
    public final int kind;
    /**
     * First operand, cast inside the chosen branch. If its type does not match that branch, a
     * ClassCastException is thrown only when run executes, not at construction.
     */
    public final Object receiver;
    /**
     * Second operand. Kinds 11, 13 and 24 pass it on uncast, so any type is accepted there.
     */
    public final Object argument;

    /**
     * Stores the operands without checks, so a wrong pairing of kind and operand types only shows
     * up when the task runs.
     */
    public DispatchTask(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * Used by kind 22. A null sink means no listener is attached, and the state value is then
     * dropped without any error.
     */
    private void sendState() {
        EventSinkHolder holder = (EventSinkHolder) this.receiver;
        RecordingState state = (RecordingState) this.argument;
        EventChannel.EventSink sink = holder.sink;
        if (sink != null) {
            sink.success(state.value);
        }
    }

    /**
     * Used by kind 23. It reports the fixed code "-1" with the exception's message, which may be
     * null, and passes the exception itself as the details. Nothing is sent if no sink is
     * attached.
     */
    private void sendError() {
        EventSinkHolder holder = (EventSinkHolder) this.receiver;
        Exception error = (Exception) this.argument;
        EventChannel.EventSink sink = holder.sink;
        if (sink != null) {
            sink.error("-1", error.getMessage(), error);
        }
    }

    /**
     * Used by kind 25; it hands the payload straight to the handler on the current thread.
     */
    private void deliverResult() {
        ((ResultHandler) this.receiver).handleResult((ResultPayload) this.argument);
    }

    /**
     * Used by kind 26; it passes the plugin and the completion source to the plugin's static
     * method unchanged.
     */
    private void runAuthTask() {
        FlutterFirebaseAuthPlugin.l((FlutterFirebaseAuthPlugin) this.receiver, (TaskCompletionSource) this.argument);
    }

    /**
     * Used by kind 27; here receiver must be a String rather than a plugin instance.
     */
    private void runCoreTask() {
        FlutterFirebaseCorePlugin.d((String) this.receiver, (TaskCompletionSource) this.argument);
    }

    /**
     * Used by kind 28.
     */
    private void runFirestoreTask() {
        FlutterFirebaseFirestorePlugin.D((FlutterFirebaseFirestorePlugin) this.receiver, (TaskCompletionSource) this.argument);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The nested task runs synchronously on this thread. The scheduler is flushed
                // first, outside the lock, and then prepare and the nested run happen together
                // under the lock's monitor, so other code that synchronizes on that monitor cannot
                // run between them.
                GuardedTask task = (GuardedTask) this.receiver;
                DispatchTask dispatchable = (DispatchTask) this.argument;
                task.scheduler.flush();
                ScheduledLock lock = task.lock;
                synchronized (lock.monitor) {
                    lock.prepare();
                    dispatchable.run();
                }
                break;
            }
            case 1: {
                RequestRunner runner = (RequestRunner) this.receiver;
                RequestTask request = (RequestTask) this.argument;
                // The result of load is stored in pendingResult. If load throws, the exception
                // leaves run and pendingResult is not set.
                runner.pendingResult.set(runner.load(request, runner.options, 0));
                break;
            }
            case 2: {
                FragmentActivity fragmentActivity = (FragmentActivity) this.receiver;
                Runnable runnable = (Runnable) this.argument;
                // Kind 2 needs a FragmentActivity, while kind 3 below accepts any Activity and
                // goes to a different static method.
                ActivityScope.a(fragmentActivity, runnable);
                break;
            }
            case 3: {
                Activity activity = (Activity) this.receiver;
                Runnable job = (Runnable) this.argument;
                ActivityScope.b(activity, job);
                break;
            }
            case 4: {
                FirestoreClient firestoreClient = (FirestoreClient) this.receiver;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.argument;
                FirestoreClient.o(firestoreClient, taskCompletionSource);
                break;
            }
            case 5: {
                FirestoreClient firestoreClient = (FirestoreClient) this.receiver;
                User user = (User) this.argument;
                FirestoreClient.v(firestoreClient, user);
                break;
            }
            case 6: {
                FirestoreClient firestoreClient = (FirestoreClient) this.receiver;
                List errorElements = (List) this.argument;
                // The operand order is reversed compared with kinds 4 and 5: the list comes first
                // and the client second.
                FirestoreClient.s(errorElements, firestoreClient);
                break;
            }
            case 7: {
                com.huawei.hms.locationSdk.c0 locationCallback = (com.huawei.hms.locationSdk.c0) this.receiver;
                HWLocation provided = (HWLocation) this.argument;
                com.huawei.hms.locationSdk.c0.a(locationCallback, provided);
                break;
            }
            case 8: {
                MethodChannel.Result result = (MethodChannel.Result) this.receiver;
                Map paramsMap = (Map) this.argument;
                HuaweiHmsBridge.respondWithMap(result, paramsMap);
                break;
            }
            case 9: {
                HuaweiHmsBridge huaweiHmsBridge = (HuaweiHmsBridge) this.receiver;
                MethodChannel.Result res = (MethodChannel.Result) this.argument;
                HuaweiHmsBridge.respondFromBridge(huaweiHmsBridge, res);
                break;
            }
            case 10: {
                Context context = (Context) this.receiver;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.argument;
                // The broadcast's PendingResult is handed over here, so whatever happens to it is
                // decided inside processBroadcast.
                LockWallpaperReceiver.processBroadcast(context, pendingResult);
                break;
            }
            case 11: {
                MainActivity.sendResult((MethodChannel.Result) this.receiver, this.argument);
                break;
            }
            case 12: {
                LifecycleHost lifecycleHost = (LifecycleHost) this.receiver;
                LifecycleCallback delegate = (LifecycleCallback) this.argument;
                // A new observer wrapping the delegate and the host is created on each run, so
                // running this task twice registers two observers.
                lifecycleHost.getLifecycle().addObserver(new LifecycleObserverBridge(0, delegate, lifecycleHost));
                break;
            }
            case 13: {
                EventSinkWrapper wrapper = (EventSinkWrapper) this.receiver;
                Object successObject = this.argument;
                wrapper.sink.success(successObject);
                break;
            }
            case 14: {
                ChannelHolder holder = (ChannelHolder) this.receiver;
                JSONObject data = (JSONObject) this.argument;
                MethodChannel channel = holder.channel;
                // If no channel is attached the error data is dropped; otherwise the JSON object
                // is sent as its string form rather than as a map.
                if (channel != null) {
                    channel.invokeMethod("notifyError", data.toString());
                }
                break;
            }
            case 15: {
                com.huawei.location.e_2 delegate = (com.huawei.location.e_2) this.receiver;
                ImmutableList<String> messageLines = (ImmutableList<String>) this.argument;
                RtspClient connection = (RtspClient) delegate.b;
                RtspMessage messenger = connection.messenger;
                SparseArray<PendingRequest> pending = connection.pendingRequests;
                Pattern responseRegex = RtspUtil.STATUS_LINE_PATTERN;
                // The first line decides the branch. A match with the status-line pattern is
                // handled as a response; anything else must match the request-line pattern below.
                String messageHead = messageLines.get(0);
                if (responseRegex.matcher(messageHead).matches()) {
                    // A fresh matcher runs matches again so that group(1), the status code digits,
                    // can be read from it.
                    Matcher responseMatcher = responseRegex.matcher(messageHead);
                    Preconditions.checkArgument(responseMatcher.matches());
                    int statusCode = Integer.parseInt(Objects.requireNonNull(responseMatcher.group(1)));
                    // The first empty line ends the headers. For example, lines ["RTSP/1.0 200
                    // OK", "CSeq: 3", "", "v=0"] give index 2, the header lines ["CSeq: 3"] and
                    // the body ["v=0"]. With no blank line the index is -1, and the check fails.
                    int headerEndIndex = messageLines.indexOf("");
                    Preconditions.checkArgument(headerEndIndex > 0);
                    List<String> headerLines = messageLines.subList(1, headerEndIndex);
                    HeaderBuilder builder = new HeaderBuilder(16);
                    builder.addAll(headerLines);
                    RtspHeaders headers = new RtspHeaders(builder);
                    String lineSeparator = RtspUtil.LINE_BREAK;
                    // The body lines after the blank line are joined back together with the RTSP
                    // line break.
                    String payloadMessage = new Joiner(lineSeparator, 5).join(messageLines.subList(headerEndIndex + 1, messageLines.size()));
                    // This parse runs outside the try below. A missing CSeq header, or one that is
                    // not numeric, throws out of run instead of being reported through
                    // reportError.
                    int receivedCseq = Integer.parseInt(Objects.requireNonNull(headers.get("CSeq")));
                    RtspListener clientHandler = connection.listener;
                    PendingRequest pendingRequest = pending.get(receivedCseq);
                    // A response whose CSeq has no pending request is ignored. This covers a
                    // second response for the same CSeq, because the entry is removed on the next
                    // line before it is handled.
                    if (pendingRequest == null) {
                        break;
                    }
                    pending.remove(receivedCseq);
                    int method = pendingRequest.method;
                    Exception exception;
                    try {
                        if (statusCode != 200) {
                            if (statusCode == 401) {
                                // The request is retried with credentials only once. This happens
                                // only when an endpoint exists and no earlier 401 was handled; a
                                // later 401 finds authenticated true and is reported as an error.
                                if (connection.sessionEndpoint != null && !connection.authenticated) {
                                    ImmutableList<String> authValues = headers.multimap.get(RtspHeaders.canonicalName("WWW-Authenticate"));
                                    if (authValues.isEmpty()) {
                                        throw ParserException.create("Missing WWW-Authenticate header in a 401 response.", null);
                                    }
                                    // Each header value is parsed in turn and overwrites the
                                    // authenticator. The loop stops at the first one whose
                                    // mechanism is 2; if none matches, the last value parsed is
                                    // kept.
                                    for (int index = 0; index < authValues.size(); index++) {
                                        connection.authenticator = RtspUtil.parseAuthentication(authValues.get(index));
                                        if (connection.authenticator.mechanism == 2) {
                                            break;
                                        }
                                    }
                                    messenger.authenticate();
                                    connection.authenticated = true;
                                    // Returning here skips the error report, because the retry has
                                    // replaced this request.
                                    return;
                                }
                                // The message is the method's text followed by the code, for
                                // example that text and then " 401".
                                RtspClient.reportError(connection, new m_2(RtspUtil.statusText(method) + " " + statusCode));
                                return;
                            }
                            if (statusCode == 461) {
                                String errorMessage = RtspUtil.statusText(method) + " " + statusCode;
                                String transportValue = Objects.requireNonNull(pendingRequest.headers.get("Transport"));
                                // A TransportError is reported only for a method-10 request whose
                                // own Transport header lacks "TCP"; every other 461 is reported as
                                // m_2. A pending request without a Transport header throws a
                                // NullPointerException, which the catch below does not handle.
                                RtspClient.reportError(connection,
                                        method == 10 && !transportValue.contains("TCP")
                                                ? new TransportError(errorMessage)
                                                : new m_2(errorMessage));
                                return;
                            }
                            if (statusCode == 301 || statusCode == 302) {
                                // A state of -1 is left as it is; any other state goes back to 0
                                // before the request is resent.
                                if (connection.state != -1) {
                                    connection.state = 0;
                                }
                                String redirectLocation = headers.get("Location");
                                if (redirectLocation == null) {
                                    clientHandler.onError("Redirection without new location.", null);
                                    return;
                                }
                                // The client's URI is replaced by the Location value. The endpoint
                                // is replaced only when the new URI yields one, so otherwise the
                                // previous endpoint stays in use.
                                connection.uri = Uri.parse(redirectLocation);
                                SessionEndpoint endpoint = RtspUtil.parseEndpoint(connection.uri);
                                if (endpoint != null) {
                                    connection.sessionEndpoint = endpoint;
                                }
                                Uri targetUri = connection.uri;
                                String sessionId = connection.sessionId;
                                // The method-2 request is resent to the new URI with the current
                                // session id and an Accept header of application/sdp.
                                messenger.send(messenger.buildRequest(2, sessionId, MapFactory.create(1, new Object[]{"Accept", "application/sdp"}, null), targetUri));
                                return;
                            }
                            // Any other code that is not 200 is reported in the same form as the
                            // 401 case.
                            RtspClient.reportError(connection, new m_2(RtspUtil.statusText(method) + " " + statusCode));
                            return;
                        }
                        // On a 200, the next step depends on the method of the request being
                        // answered. The listed methods need no follow-up.
                        switch (method) {
                            case 1:
                            case 3:
                            case 7:
                            case 8:
                            case 9:
                            case 11:
                            case 12:
                                return;
                            case 2:
                                // The response body is parsed as SDP and passed to delegate.k,
                                // together with the headers, in a new wrapper.
                                delegate.k(new com.huawei.location.e_2(headers, SdpParser.parse(payloadMessage), 3, false));
                                return;
                            case 4: {
                                List<Integer> methods = ImmutableList.copyOf(RtspUtil.parseMethods(headers.get("Public")));
                                // Once a keep-alive task exists, this response triggers nothing
                                // further.
                                if (connection.keepAlive != null) {
                                    return;
                                }
                                // An empty list of methods does not block the follow-up. Only a
                                // non-empty list that lacks method 2 is reported as "DESCRIBE not
                                // supported."
                                if (!methods.isEmpty() && !methods.contains(2)) {
                                    clientHandler.onError("DESCRIBE not supported.", null);
                                    return;
                                }
                                Uri uri = connection.uri;
                                String sessionId = connection.sessionId;
                                messenger.send(messenger.buildRequest(2, sessionId, MapFactory.create(1, new Object[]{"Accept", "application/sdp"}, null), uri));
                                return;
                            }
                            case 5:
                                delegate.n();
                                return;
                            case 6: {
                                String rangeHeader = headers.get("Range");
                                // Without a Range header, playback starts from
                                // PlaybackRange.DEFAULT.
                                PlaybackRange range = rangeHeader == null ? PlaybackRange.DEFAULT : PlaybackRange.parse(rangeHeader);
                                RtspPayload trackPayload;
                                // A missing or unparseable RTP-Info header gives an empty track
                                // payload instead of an error, so playback still starts.
                                try {
                                    String rtpInfo = headers.get("RTP-Info");
                                    if (rtpInfo == null) {
                                        EmptyMarker marker = ImmutableList.EMPTY_MARKER;
                                        trackPayload = RtspPayload.EMPTY;
                                    } else {
                                        trackPayload = RtpInfoParser.parse(connection.uri, rtpInfo);
                                    }
                                } catch (ParserException e) {
                                    EmptyMarker marker = ImmutableList.EMPTY_MARKER;
                                    trackPayload = RtspPayload.EMPTY;
                                }
                                ImmutableList trackPayloads = ImmutableList.copyOf(trackPayload);
                                int state = connection.state;
                                // The state must be 1 or 2 before this point. A second 200 for
                                // this method in state 2 is therefore accepted, and the state
                                // stays at 2.
                                Preconditions.checkState(state == 1 || state == 2);
                                connection.state = 2;
                                if (connection.keepAlive == null) {
                                    // The keep-alive task is created only once, and its interval
                                    // is half of sessionTimeout; for example, 60000 gives 30000.
                                    // The started flag stops the task from being posted twice.
                                    long keepAliveInterval = connection.sessionTimeout / 2L;
                                    KeepAliveTask keepAlive = new KeepAliveTask(connection, keepAliveInterval);
                                    connection.keepAlive = keepAlive;
                                    if (!keepAlive.started) {
                                        keepAlive.started = true;
                                        keepAlive.handler.postDelayed(keepAlive, keepAliveInterval);
                                    }
                                }
                                connection.pendingSeek = -9223372036854775807L;
                                // The range start goes through TimeUtil.toMicros and is passed to
                                // the sample sink along with the track payload list.
                                connection.sampleSink.onPlaybackStarted(TimeUtil.toMicros(range.startMs), trackPayloads);
                                return;
                            }
                            case 10: {
                                String sessionHeader = headers.get("Session");
                                String transportHeader = headers.get("Transport");
                                // Both the Session and Transport headers are required. A missing
                                // one throws a ParserException, which the catch below reports
                                // through reportError.
                                if (sessionHeader == null || transportHeader == null) {
                                    throw ParserException.create("Missing mandatory session or transport header", null);
                                }
                                SessionInfo sessionInfo = RtspUtil.parseSessionHeader(sessionHeader);
                                // The state must not be -1. The id and timeout taken from the
                                // Session header are stored before openSession, which can use
                                // them.
                                Preconditions.checkState(connection.state != -1);
                                connection.state = 1;
                                connection.sessionId = (String) sessionInfo.id;
                                connection.sessionTimeout = sessionInfo.timeout;
                                connection.openSession();
                                return;
                            }
                            default:
                                // This IllegalStateException is not one of the types caught below,
                                // so it leaves run.
                                throw new IllegalStateException();
                        }
                    } catch (ParserException | IllegalArgumentException e) {
                        exception = e;
                    }
                    RtspClient.reportError(connection, new m_2(exception));
                } else {
                    Pattern requestRegex = RtspUtil.REQUEST_LINE_PATTERN;
                    Matcher requestMatcher = requestRegex.matcher(messageHead);
                    // The method and the URI are parsed here, but the results are not kept. Only
                    // CSeq from this request is used to build the reply.
                    Preconditions.checkArgument(requestMatcher.matches());
                    RtspUtil.parseMethod(Objects.requireNonNull(requestMatcher.group(1)));
                    Uri.parse(Objects.requireNonNull(requestMatcher.group(2)));
                    int headerEndIndex = messageLines.indexOf("");
                    Preconditions.checkArgument(headerEndIndex > 0);
                    List<String> headerLines = messageLines.subList(1, headerEndIndex);
                    HeaderBuilder builder = new HeaderBuilder(16);
                    builder.addAll(headerLines);
                    RtspHeaders headers = new RtspHeaders(builder);
                    String lineSeparator = RtspUtil.LINE_BREAK;
                    new Joiner(lineSeparator, 5).join(messageLines.subList(headerEndIndex + 1, messageLines.size()));
                    int receivedCseq = Integer.parseInt(Objects.requireNonNull(headers.get("CSeq")));
                    RtspClient owner = (RtspClient) messenger.payload;
                    String host = owner.host;
                    String sessionId = owner.sessionId;
                    // The reply's headers are built from the client's host, its session id and the
                    // request's CSeq, so the reply carries the same CSeq as the request.
                    HeaderBuilder responseBuilder = new HeaderBuilder(host, sessionId, receivedCseq);
                    RtspHeaders response = new RtspHeaders(responseBuilder);
                    // The status is fixed at 405 with an empty body, so every request the server
                    // sends is answered with Method Not Allowed.
                    RtspMessage manager = new RtspMessage(405, response, "");
                    RtspHeaders responseHeaders = (RtspHeaders) manager.headers;
                    int code = manager.code;
                    Preconditions.checkArgument(responseHeaders.get("CSeq") != null);
                    LineBuilder responseBuilderString = new LineBuilder(4);
                    RtspPayload messageToSend;

                    String statusText;
                    // This maps the status code to its reason phrase. With the fixed 405 it always
                    // yields "Method Not Allowed".
                    switch (code) {
                        case 200:
                            statusText = "OK";
                            break;
                        case 301:
                            statusText = "Move Permanently";
                            break;
                        case 302:
                            statusText = "Move Temporarily";
                            break;
                        case 400:
                            statusText = "Bad Request";
                            break;
                        case 401:
                            statusText = "Unauthorized";
                            break;
                        case 404:
                            statusText = "Not Found";
                            break;
                        case 405:
                            statusText = "Method Not Allowed";
                            break;
                        case 454:
                            statusText = "Session Not Found";
                            break;
                        case 455:
                            statusText = "Method Not Valid In This State";
                            break;
                        case 456:
                            statusText = "Header Field Not Valid";
                            break;
                        case 457:
                            statusText = "Invalid Range";
                            break;
                        case 461:
                            statusText = "Unsupported Transport";
                            break;
                        case 500:
                            statusText = "Internal Server Error";
                            break;
                        case 505:
                            statusText = "RTSP Version Not Supported";
                            break;
                        default:
                            statusText = null;
                            break;
                    }
                    if (statusText == null) {
                        // Unknown status code: nothing is serialized
                        ErrorLog.fail();
                        messageToSend = null;
                    } else {
                        String separator = TimeUtil.LINE_SEPARATOR;
                        Locale locale = Locale.US;
                        // For example, the lines built are "RTSP/1.0 405 Method Not Allowed", then
                        // "Key: value" for each header with one line per value, then an empty
                        // line, then the payload.
                        responseBuilderString.add("RTSP/1.0 " + code + " " + statusText);
                        Headers headersGroup = responseHeaders.multimap;
                        Iterator iterator = headersGroup.map.keySet().unmodifiableIterator();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            ImmutableList<String> values = headersGroup.get(key);
                            for (int index2 = 0; index2 < values.size(); index2++) {
                                Object[] parts = {key, values.get(index2)};
                                // Locale.US is used so that the formatting does not depend on the
                                // device's default locale.
                                responseBuilderString.add(String.format(Locale.US, "%s: %s", parts));
                            }
                        }
                        responseBuilderString.add("");
                        responseBuilderString.add((String) manager.payload);
                        messageToSend = responseBuilderString.build();
                    }
                    owner.outbound.send(messageToSend);
                    // The messenger's code is only ever raised, to at least the request's CSeq
                    // plus one. For example, a code of 5 and a CSeq of 7 give 8; a CSeq of 2
                    // leaves it at 5.
                    messenger.code = Math.max(messenger.code, receivedCseq + 1);
                }
                break;
            }
            case 16: {
                TaskQueue taskQueue = (TaskQueue) this.receiver;
                QueueItem queueItem = (QueueItem) this.argument;
                // Items posted after the queue is closed are dropped silently. A drain is
                // attempted only while count is zero or more.
                if (!taskQueue.closed) {
                    taskQueue.items.add(queueItem);
                    if (taskQueue.count >= 0) {
                        taskQueue.drain();
                    }
                }
                break;
            }
            case 17: {
                TaskQueue taskQueue = (TaskQueue) this.receiver;
                Semaphore semaphore = (Semaphore) this.argument;
                // Any earlier barrier is replaced, and a drain follows under the same count
                // condition as kind 16.
                taskQueue.barrier = semaphore;
                if (taskQueue.count >= 0) {
                    taskQueue.drain();
                }
                break;
            }
            case 18: {
                SubscriptionHost host = (SubscriptionHost) this.receiver;
                SubscriptionEvent event = (SubscriptionEvent) this.argument;
                host.handle(event);
                break;
            }
            case 19: {
                HomeWidgetBackgroundService service = (HomeWidgetBackgroundService) this.receiver;
                List app = (List) this.argument;
                HomeWidgetBackgroundService.a(service, app);
                break;
            }
            case 20: {
                RecordingSession recordingSession = (RecordingSession) this.receiver;
                CountDownLatch latch = (CountDownLatch) this.argument;
                AudioRecorder recorder = null;
                AudioEncoder encoder = null;
                try {
                    // The factory returns a pair whose first element is the encoder and whose
                    // second is the media format. That format is then used to build the recorder.
                    FastingTitlePair pair = recordingSession.encoderFactory().create(recordingSession.config, recordingSession);
                    encoder = (AudioEncoder) pair.first;
                    MediaFormat format = (MediaFormat) pair.second;
                    recorder = new AudioRecorder(recordingSession.config, format);
                    // Capture starts before the encoder. The active recorder is published and the
                    // start is announced before the latch is released, so a thread waiting on the
                    // latch sees a started session.
                    recorder.audioRecord.startRecording();
                    encoder.start();
                    recordingSession.activeRecorder = recorder;
                    recordingSession.notifyStarted();
                    // The latch is counted down here and again in the finally block. Once the
                    // count reaches zero, further countDown calls have no effect, and if setup
                    // fails before this line the finally block still releases the waiting thread.
                    latch.countDown();
                    while (recordingSession.isRecording()) {
                        // Pausing requires both a pause request and the paused flag. The thread
                        // then reports PAUSE and blocks on resumeSignal; after it is released,
                        // continue checks isRecording again before any read.
                        if (recordingSession.pauseRequest != null && recordingSession.paused.get()) {
                            recordingSession.events.stateListener.onStateChanged(RecordingState.PAUSE);
                            recordingSession.resumeSignal.acquire();
                            continue;
                        }
                        byte[] pcmBuffer = recorder.read();
                        // Empty reads are skipped and never reach the encoder.
                        if (pcmBuffer.length == 0) {
                            continue;
                        }
                        encoder.encode(pcmBuffer);
                    }
                } catch (Exception e) {
                    // Any failure, including an InterruptedException from the blocked acquire,
                    // ends the loop and is reported through the session's events.
                    recordingSession.events.onError(e);
                } finally {
                    latch.countDown();
                    recordingSession.activeRecorder = null;
                    // The recorder or the encoder may still be null here if setup failed before it
                    // was created, and release receives them as they are.
                    recordingSession.release(recorder, encoder);
                }
                break;
            }
            case 21: {
                ByteEventSinkHolder byteSinkHolder = (ByteEventSinkHolder) this.receiver;
                byte[] bytesChunk = (byte[]) this.argument;
                EventChannel.EventSink sinkHolder = byteSinkHolder.sink;
                // The chunk is forwarded only when a sink is attached; otherwise it is dropped.
                if (sinkHolder != null) {
                    sinkHolder.success(bytesChunk);
                }
                break;
            }
            case 22: {
                sendState();
                break;
            }
            case 23: {
                sendError();
                break;
            }
            // The argument is passed to the consumer uncast.
            case 24: {
                ((Consumer) this.receiver).accept(this.argument);
                break;
            }
            case 25: {
                deliverResult();
                break;
            }
            case 26: {
                runAuthTask();
                break;
            }
            case 27: {
                runCoreTask();
                break;
            }
            case 28: {
                runFirestoreTask();
                break;
            }
            default:
                // This branch runs for any kind outside 0 to 28, with receiver cast to Boolean and
                // argument to VoidResult.
                FlutterFirebaseFirestorePlugin.E((Boolean) this.receiver, (GeneratedAndroidFirebaseFirestore.VoidResult) this.argument);
                break;
        }
    }
}
