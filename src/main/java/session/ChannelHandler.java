/*
 * Uses one integer type, fixed at construction, to let a single final class act as an extractor
 * factory, a sink event callback, a Flutter message handler and a Flutter reply callback. Each
 * interface method switches on type, and any value its cases do not name goes to that method's
 * default branch. The invoke branches carry track callbacks from a TrackSink to the AudioRenderer
 * behind the sink's listener, mostly by posting DispatchTask objects on the renderer's
 * EventDispatcher handler. The static helpers build exception messages and throw, including a
 * checked exception thrown without a throws clause.
 */
package session;

import app.analytics.Storyboard;

import android.media.metrics.LogSessionId;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import io.flutter.plugin.common.BasicMessageChannel;

import java.io.IOException;
import java.util.List;

import control.Policy;

import collections.ArrayBackedList;
import collections.ListSupport;
import collections.ListView;

import common.ListenerEvent;
import common.MediaUtil;
import common.TimeOffset;

import events.EventDispatcher;

import extractor.ExtractorFactory;
import extractor.StreamExtractor;

import audio.AudioRenderer;
import audio.DispatchTask;
import audio.SinkError;
import audio.SinkEvent;
import audio.TrackCallback;
import audio.TrackConfiguration;
import audio.TrackOutput;
import audio.TrackSink;

import extractor.boxed.BoxedExtractor;
import extractor.fallback.FallbackExtractor;
import extractor.framed.FramedExtractor;
import extractor.stream.ChunkStreamExtractor;
import extractor.stream.ConfigurableStreamExtractor;
import extractor.stream.FlaggedStreamExtractor;
import extractor.stream.FrameStreamExtractor;
import extractor.stream.SimpleStreamExtractor;

import channel.ChannelError;
import config.Settings;
import listeners.SinkListener;
import lists.ListUtils;
import logging.LogHelper;
import player.PlayerBase;
import player.WakeupListener;
import readers.ReaderFactory;

public final class ChannelHandler implements ListenerEvent, ExtractorFactory,
        BasicMessageChannel.MessageHandler, BasicMessageChannel.Reply {

    /**
     * Selects the branch in every method. The case sets do not overlap: createExtractors uses 11,
     * 21 and 23 to 27, invoke uses 3 to 6, onMessage uses 14, 17 and 18, and reply uses 15.
     */
    public final int type;

    public ChannelHandler(int _type) {
        type = _type;
    }

    /**
     * Returns the platform constant meaning no log session, for callers that must pass a
     * LogSessionId but have none.
     */
    public static LogSessionId noSessionId() {
        return LogSessionId.LOG_SESSION_ID_NONE;
    }

    /**
     * Never returns normally. The UcsException is caught as a Throwable and passed through
     * rethrowUnchecked, so it reaches the caller unchanged although this method declares no
     * checked exception.
     */
    public static void throwUcsException(long cause, String message) {
        try {
            throw new UcsException(cause, message);
        } catch (Throwable x) {
            throw rethrowUnchecked(x);
        }
    }

    /**
     * The message comes first, then the object's string form, with no separator. For example,
     * ("Bad header: ", 42) gives "Bad header: 42".
     */
    public static void throwIOException(Object object, String message) throws IOException {
        String action;
        action = message + object;
        throw new IOException(action);
    }

    /**
     * Joins the five parts in order with no separators. For example, ("size ", 5, " at ", 2, "")
     * gives "size 5 at 2".
     */
    public static void throwIllegalArgument(String prefix, long longValue, Object middle, int intValue, Object suffix) {
        String string = prefix;
        throw new IllegalArgumentException(string + longValue + middle + intValue + suffix);
    }

    /**
     * The message is String.format(fmt, args), so a bad pattern throws IllegalFormatException
     * instead of the IllegalArgumentException built here.
     */
    public static void throwFormatted(String fmt, Object[] args) {
        throw new IllegalArgumentException(String.format(fmt, args));
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // Because generics are erased, the cast to T is not checked at run time, so the original
        // Throwable is thrown as is. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(x)" to satisfy flow analysis, but no value is ever returned.
        throw (T) th;
    }

    @Override
    public StreamExtractor[] createExtractors() {
        // Every branch returns a new one-element array, so each call gives fresh extractor
        // instances. Types with no case get a FallbackExtractor.
        switch (type) {
            case 11:
                return new StreamExtractor[]{new FramedExtractor()};
            case 21:
                return new StreamExtractor[]{new BoxedExtractor()};
            case 23:
                return new StreamExtractor[]{new FrameStreamExtractor()};
            case 24:
                return new StreamExtractor[]{new ChunkStreamExtractor()};
            case 25:
                return new StreamExtractor[]{new FlaggedStreamExtractor(0)};
            case 26:
                return new StreamExtractor[]{new SimpleStreamExtractor()};
            case 27: {
                // For type 27 the extractor is built with width and height 1, the default
                // storyboard, a zero time offset and a reader factory made over an empty list.
                TimeOffset skipInitializationUntilPeriod = new TimeOffset(0L);
                ListView skipInitializationUntilKeyframe = ListSupport.EMPTY_VIEW;
                ArrayBackedList skipInitializationUntilMimeType = ArrayBackedList.EMPTY;
                ReaderFactory timestampAdjusterProvider = new ReaderFactory(0, skipInitializationUntilMimeType);

                int skipInitializationUntilWidth = 1;
                int skipInitializationUntilHeight = 1;

                Storyboard storyboard = Settings.DEFAULT_STORYBOARD;

                return new StreamExtractor[]{new
                        ConfigurableStreamExtractor(
                        skipInitializationUntilWidth,
                        skipInitializationUntilHeight,
                        storyboard,
                        skipInitializationUntilPeriod,
                        timestampAdjusterProvider
                )};
            }
            default: {
                return new StreamExtractor[]{new FallbackExtractor()};
            }
        }
    }

    @Override
    public void invoke(Object obj) {
        // Types 3 to 6 expect a TrackCallback, and every other type expects a SinkEvent. A wrong
        // argument class fails with ClassCastException at the cast.
        switch (type) {
            case 3: {
                TrackCallback e = (TrackCallback) obj;
                TrackSink sink = e.sink;
                // Callbacks from a track that is no longer the sink's active callback are ignored,
                // as are events with no listener attached.
                if (e.equals(sink.activeCallback) && sink.listener != null) {
                    TrackConfiguration configuration = sink.configuration;
                    // This value is passed on unchanged when bytesPerFrame is -1, because no frame
                    // count can be derived then.
                    long frameCount = -9223372036854775807L;
                    if (configuration.bytesPerFrame != -1) {
                        // Buffer frames are the buffer size divided by the frame size. For
                        // example, 8192 bytes at 4 bytes per frame gives 2048 frames, which is
                        // then turned into microseconds using the track's sample rate.
                        long bufferFrames = configuration.params.bufferSize / configuration.bytesPerFrame;
                        TrackOutput output = sink.output;
                        // Dereferences output so that a missing output fails here with
                        // NullPointerException, before the sample rate is read.
                        output.getClass();
                        frameCount =
                                MediaUtil.sampleCountToDurationUs(output.audioTrack.getSampleRate(), bufferFrames);
                    }
                    long elapsedSinceStartOfPlay = SystemClock.elapsedRealtime() - sink.startTimeMs;
                    SinkListener listener = sink.listener;
                    // Despite its name, this holds the buffer size in bytes; it is the first value
                    // passed to the DispatchTask.
                    int encoding = sink.configuration.params.bufferSize;
                    long bufferDurationUs = frameCount;
                    long playbackSpeed = MediaUtil.usToMs(bufferDurationUs);
                    EventDispatcher eventDispatcher = ((AudioRenderer) listener.renderer).eventDispatcher;
                    Handler handler = eventDispatcher.handler;
                    // The event is posted only when the dispatcher has a handler, so the listener
                    // is reached on the handler's thread and not on the calling thread.
                    if (handler != null) {
                        handler.post(new DispatchTask(eventDispatcher, encoding, playbackSpeed, elapsedSinceStartOfPlay));
                    }
                }
                return;
            }
            case 4: {
                TrackCallback e = (TrackCallback) obj;
                // The null check comes before the static counter is decremented, so a null
                // callback leaves pendingReleaseCount unchanged.
                e.getClass();
                // The count is shared by all sinks and is decremented whether or not a listener is
                // attached.
                TrackSink.pendingReleaseCount.getAndDecrement();
                SinkListener listener = e.sink.listener;
                if (listener != null) {
                    int i = e.track.id;
                    SinkError error = new SinkError();
                    EventDispatcher eventDispatcher = ((AudioRenderer) listener.renderer).eventDispatcher;
                    Handler handler = eventDispatcher.handler;
                    if (handler != null) {
                        handler.post(new DispatchTask(eventDispatcher, error, 3));
                    }
                }
                return;
            }
            case 5: {
                TrackCallback e = (TrackCallback) obj;
                TrackSink sink = e.sink;
                // The wakeup reaches the renderer only for the active callback, with a listener
                // present, wakeupEnabled set and a non-null wakeup listener.
                if (e.equals(sink.activeCallback)) {
                    SinkListener listener = sink.listener;
                    if (listener != null && sink.wakeupEnabled) {
                        WakeupListener wakeupListener = ((AudioRenderer) listener.renderer).wakeupListener;
                        if (wakeupListener != null) {
                            wakeupListener.onWakeup();
                        }
                    }
                }
                return;
            }
            case 6: {
                TrackCallback e = (TrackCallback) obj;
                TrackSink sink = e.sink;
                // Only the active callback may set endReached, so a late end signal from a
                // replaced track does not mark the current one as ended.
                if (e.equals(sink.activeCallback)) {
                    sink.endReached = true;
                }
                return;
            }
            default: {
                SinkListener listener = ((SinkEvent) obj).sink.listener;
                if (listener != null) {
                    PlayerBase player = (AudioRenderer) listener.renderer;
                    Policy policy;
                    // The policy reference is read under the player's lock, and that lock is
                    // released before the policy's own lock is taken, so the two locks are never
                    // held together here.
                    synchronized (player.lock) {
                        policy = player.policy;
                    }

                    if (policy != null) {
                        Object lockObj = policy.lock;
                        synchronized (lockObj) {
                            policy.listener.getClass();
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        switch (type) {
            case 14: {
                // Fails on a null reply before any work is done.
                reply.getClass();
                List result;
                try {
                    // On success the reply is a one-element list holding the SDK level as a long.
                    result = ListUtils.of((long) Build.VERSION.SDK_INT);
                } catch (Throwable error) {
                    // Errors are encoded in one of two forms: a ChannelError becomes [code,
                    // message, details], and any other Throwable becomes [simple class name,
                    // toString, cause and stack trace text].
                    if (error instanceof ChannelError) {
                        ChannelError channelError = (ChannelError) error;
                        result = ListUtils.ofArray(new Object[]{channelError.code, channelError.message, channelError.details});
                    } else {
                        result = ListUtils.ofArray(new String[]{
                                error.getClass().getSimpleName(),
                                error.toString(),
                                LogHelper.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())
                        });
                    }
                }
                reply.reply(result);
                break;
            }
            case 17: {
                reply.getClass();
                // This case never calls into the platform. It always replies with the error-list
                // encoding of an UnsupportedOperationException, so the caller receives an error
                // reply.
                Throwable error = new UnsupportedOperationException("Call references class `android.location.Geocoder.GeocodeListener`, which requires api version 33.");
                reply.reply(ListUtils.ofArray(new String[]{
                        error.getClass().getSimpleName(),
                        error.toString(),
                        LogHelper.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())
                }));
                break;
            }
            case 18: {
                reply.getClass();
                Throwable error = new UnsupportedOperationException("Call references class `android.location.Geocoder.GeocodeListener`, which requires api version 33.");
                String[] value2 = new String[]{
                        error.getClass().getSimpleName(),
                        error.toString(),
                        LogHelper.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())
                };
                reply.reply(ListUtils.ofArray(value2));
                break;
            }
            default: {
                reply.getClass();
                Throwable error = new UnsupportedOperationException("Call references class `android.location.Geocoder.GeocodeListener`, which requires api version 33.");
                String[] value2 = new String[]{
                        error.getClass().getSimpleName(),
                        error.toString(),
                        LogHelper.formatCause("Cause: ", ", Stacktrace: ", Log.getStackTraceString(error), error.getCause())
                };
                reply.reply(ListUtils.ofArray(value2));
                break;
            }
        }
    }

    @Override
    public void reply(Object arg) {
        switch (type) {
            case 15:
                // A list reply must carry at least two elements. Elements 0 and 1 must be non-null
                // Strings, or getClass or the cast throws, and element 2 is read as the details.
                if (arg instanceof List) {
                    List<?> args = (List<?>) arg;
                    if (args.size() > 1) {
                        Object element = args.get(0);
                        element.getClass();
                        String code = (String) element;
                        element = args.get(1);
                        element.getClass();
                        String message = (String) element;
                        String details = (String) args.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    // When the reply is not a list, the error carries the name of the onError
                    // channel; the default branch uses the onGeocode channel instead.
                    new ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.GeocodeListener.onError'.",
                            "");
                }
                return;
            default:
                if (arg instanceof List) {
                    List<?> args = (List<?>) arg;
                    if (args.size() > 1) {
                        Object element = args.get(0);
                        element.getClass();
                        String code = (String) element;
                        element = args.get(1);
                        element.getClass();
                        String message = (String) element;
                        String details = (String) args.get(2);
                        new ChannelError(code, message, details);
                    }
                } else {
                    new ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.GeocodeListener.onGeocode'.",
                            "");
                }
                return;
        }
    }

    /**
     * Only the type is stored; source does not take part in any later branch.
     */
    public ChannelHandler(Object source, int _type) {
        type = _type;
    }
}
