/*
 * Runs one of many small tasks chosen by an integer kind, using an untyped target and argument.
 * The tasks include forwarding stream and playback-metrics events, notifying listeners, fetching
 * the audio manager, mapping the active network to a type code, releasing a wake lock off the
 * calling thread, applying queued playback updates to the player, reacting to audio route changes,
 * and sending geocoding errors over a message channel. Some tasks create further instances: kind 8
 * starts kind 9 on a new thread, and kind 27 posts kind 28 to a handler. Each case casts target
 * and argument to the types it expects.
 */
package io.flutter.plugins.firebase.firestore.streamhandler;

import app.analytics.CallbackState;
import app.analytics.ChangeReceiver;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import audio.AudioManagerHolder;

import checks.Checks;

import collections.ListUtils;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.firebase_auth_api.z2_2;
import com.google.common.util.concurrent.ListenableFuture;

import common.Condition;
import common.DeviceInfo;
import common.HandlerWrapper;
import common.NetworkTypeObserver;
import common.TelephonyCheck;
import common.ValueTask;
import common.WakeLockHolder;

import emit.Emission;

import futures.FutureOwner;

import geocoding.GeocodeHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import links.Link;

import media.Format;
import media.MediaTimeline;
import media.Period;
import media.VideoSize;

import observe.Observer;

import output.AudioOutput;
import output.Capabilities;
import output.RouteMonitor;
import output.SinkState;

import pigeon.GeocodeListenerApi;
import pigeon.GeocodingError;

import player.Callbacks;
import player.Counter;
import player.Evaluation;
import player.EventTask;
import player.PlaybackUpdate;
import player.PlayerCore;
import player.PlaylistTimeline;
import player.SourceHolder;
import player.StateUpdate;
import player.Stats;
import player.Timeline;
import player.VideoSizeEvent;

import render.ComponentListener;
import render.VideoRenderer;

import requests.RequestTask;

import results.ReplyCallback;
import results.WorkResult;

import session.AnalyticsCollector;
import session.EventTime;
import session.MetricsSession;
import session.ReplyTask;
import session.SessionEvent;

import source.PeriodId;

import state.StateHolder;

import tasks.TaskTracker;

import values.Payload;

import work.WorkListener;
import work.WorkRequest;
import work.WorkerContext;

/**
 * kind, target and argument are final, so running an instance again repeats the same work. A
 * target or argument of the wrong type is only detected when run casts it.
 */
public final class c implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   /**
    * Always selects kind 13 and ignores the evaluation.
    */
   public c(ComponentListener target, Format argument, Evaluation evaluation) {
      this.kind = 13;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public void run() {
      switch (this.kind) {
      case 0:
         QuerySnapshotsStreamHandler.c((EventChannel.EventSink) this.target, this.argument);
         return;
      case 1: {
         Runnable runnable = (Runnable) this.target;
         TaskTracker tracker = (TaskTracker) this.argument;
         try {
            // The finally block finishes the tracker whether or not the wrapped runnable throws.
            // Any exception still propagates to the caller.
            runnable.run();
         } finally {
            tracker.finish();
         }
         return;
      }
      case 2: {
         WorkerContext context = (WorkerContext) this.target;
         WorkResult result = (WorkResult) this.argument;
         // Delivers the result to every listener, with false, while holding context.lock, so code
         // that takes the same lock cannot change the list during delivery.
         synchronized (context.lock) {
            ArrayList listeners = context.listeners;
            int size = listeners.size();
            for (int index = 0; index < size; index++) {
               ((WorkListener) listeners.get(index)).onResult(result, false);
            }
         }
         return;
      }
      case 3: {
         CallbackState state = (CallbackState) this.target;
         WorkRequest request = (WorkRequest) this.argument;
         ((com.huawei.location.e_2) state.owner).u(request, 3);
         return;
      }
      case 4: {
         Context context = (Context) this.target;
         Condition condition = (Condition) this.argument;
         // The manager is stored in the static field before the condition is signalled, so a
         // thread woken by the signal finds it already set.
         AudioManagerHolder.manager = (AudioManager) context.getSystemService("audio");
         condition.signal();
         return;
      }
      case 5: {
         StateHolder holder = (StateHolder) this.target;
         // Replaces the held value with the update applied to it. The follow-up ValueTask is
         // posted only while the dispatcher's looper thread is alive; otherwise the new value is
         // kept but nobody is notified.
         Object value = holder.value = ((StateUpdate) this.argument).apply(holder.value);
         ValueTask task = new ValueTask(holder, value, 1);
         HandlerWrapper dispatcher = (HandlerWrapper) holder.dispatcher;
         if (dispatcher.handler.getLooper().getThread().isAlive()) {
            dispatcher.post(task);
         }
         return;
      }
      case 6: {
         NetworkTypeObserver observer = (NetworkTypeObserver) this.target;
         Context context = (Context) this.argument;
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         // Registers a ChangeReceiver with kind 3 for the observer. The receiver then gets
         // connectivity-change broadcasts from the given context.
         context.registerReceiver(new ChangeReceiver(observer, 3), filter);
         return;
      }
      case 7: {
         ChangeReceiver receiver = (ChangeReceiver) this.target;
         Context context = (Context) this.argument;
         NetworkTypeObserver observer = (NetworkTypeObserver) receiver.target;
         ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
         // Maps the active connection to one of the observer's network type codes.
         int networkType = 0;
         // The type stays 0 when there is no connectivity service, or when reading the active
         // network throws SecurityException. It becomes 1 when there is no active network or it is
         // not connected.
         if (connectivity != null) {
            NetworkInfo info = null;
            boolean denied = false;
            try {
               info = connectivity.getActiveNetworkInfo();
            } catch (SecurityException e) {
               denied = true;
            }
            if (!denied) {
               if (info == null || !info.isConnected()) {
                  networkType = 1;
               } else {
                  // Types 0, 4 and 5 are refined by subtype; types 1, 6 and 9 map straight to 2, 5
                  // and 7; every other type maps to 8. Example: type 0 with subtype 13 gives 5.
                  switch (info.getType()) {
                  case 0:
                  case 4:
                  case 5:
                     switch (info.getSubtype()) {
                     case 1:
                     case 2:
                        networkType = 3;
                        break;
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 14:
                     case 15:
                     case 17:
                        networkType = 4;
                        break;
                     case 13:
                        networkType = 5;
                        break;
                     case 18:
                        networkType = 2;
                        break;
                     case 20:
                        // On SDK versions below 29, subtype 20 leaves the type at 0, because the
                        // break skips the assignment.
                        if (Build.VERSION.SDK_INT >= 29) {
                           networkType = 9;
                        }
                        break;
                     default:
                        networkType = 6;
                     }
                     break;
                  case 1:
                     networkType = 2;
                     break;
                  case 6:
                     networkType = 5;
                     break;
                  case 9:
                     networkType = 7;
                     break;
                  default:
                     networkType = 8;
                  }
               }
            }
         }
         // On SDK 31 and above, a result of 5 goes to TelephonyCheck.check together with the
         // observer instead of being reported directly. Every other result goes straight to
         // observer.update.
         if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
            TelephonyCheck.check(context, observer);
         } else {
            observer.update(networkType);
         }
         return;
      }
      case 8: {
         WakeLockHolder holder = (WakeLockHolder) this.target;
         AtomicBoolean enabled = (AtomicBoolean) this.argument;
         com.huawei.location.e_2 manager = (com.huawei.location.e_2) holder.manager;
         // The release runs on a new thread, as kind 9 sharing the same AtomicBoolean, so the
         // calling thread does not wait for it. No thread starts when the flag is already false.
         if (enabled.get()) {
            new Thread(new c(9, manager, enabled), "ExoPlayer:WakeLockManager").start();
         }
         return;
      }
      case 9: {
         com.huawei.location.e_2 manager = (com.huawei.location.e_2) this.target;
         AtomicBoolean enabled = (AtomicBoolean) this.argument;
         // The flag is checked again under the manager's monitor, because it may have been cleared
         // after the thread started. A null wake lock is skipped.
         synchronized (manager) {
            if (enabled.get()) {
               PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) manager.c;
               if (wakeLock != null) {
                  wakeLock.release();
               }
            }
         }
         return;
      }
      case 10: {
         com.huawei.location.e_2 owner = (com.huawei.location.e_2) this.target;
         VideoSize size = (VideoSize) this.argument;
         ((VideoRenderer) owner.c).listener.onVideoSizeChanged(size);
         return;
      }
      case 11: {
         ComponentListener listener = (ComponentListener) this.target;
         Stats stats = (Stats) this.argument;
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         // Hands the video stats to RequestTask.post with the player's videoStats; kind 26 does
         // the same with audioStats.
         RequestTask.post(callbacks.player.videoStats, stats);
         return;
      }
      case 12: {
         ComponentListener listener = (ComponentListener) this.target;
         VideoSize size = (VideoSize) this.argument;
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         PlayerCore player = callbacks.player;
         // Stores the new size on the player first, then sends event 25 carrying it to the
         // player's listeners.
         player.videoSize = size;
         player.listeners.send(25, new VideoSizeEvent(size));
         return;
      }
      case 13: {
         ComponentListener listener = (ComponentListener) this.target;
         Format format = (Format) this.argument;
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         PlayerCore player = callbacks.player;
         // Records the video format, then sends analytics event 1017, timed by the collector's
         // latest event.
         player.videoFormat = format;
         AnalyticsCollector analytics = player.analytics;
         analytics.send(analytics.latestEvent(), 1017, new SessionEvent(13));
         return;
      }
      case 14: {
         ComponentListener listener = (ComponentListener) this.target;
         Counter counter = (Counter) this.argument;
         // Entering and leaving the counter's monitor, even with an empty body, makes writes that
         // other threads made under that lock visible here before the counter is passed on.
         synchronized (counter) {}
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         PlayerCore player = callbacks.player;
         AnalyticsCollector analytics = player.analytics;
         // The event time comes from the analytics queue's current period. The stored video format
         // is cleared after event 1020 is sent.
         EventTime eventTime = analytics.eventFor((PeriodId) analytics.queue.current);
         analytics.send(eventTime, 1020, new EventTask(eventTime, counter, 7));
         player.videoFormat = null;
         return;
      }
      case 15: {
         List observers = (List) this.target;
         Emission emission = (Emission) this.argument;
         // Passes the emission's value to each observer in list order. An observer that throws
         // stops delivery to the rest.
         for (Observer observer : (List<Observer>) observers) {
            observer.onValue(emission.value);
         }
         return;
      }
      case 16: {
         JobService service = (JobInfoSchedulerService) this.target;
         JobParameters parameters = (JobParameters) this.argument;
         int jobState = JobInfoSchedulerService.a;
         // Reports the job as finished with wantsReschedule set to false, so the scheduler does
         // not retry it.
         service.jobFinished(parameters, false);
         return;
      }
      case 17: {
         PlayerCore player = (PlayerCore) this.target;
         PlaybackUpdate update = (PlaybackUpdate) this.argument;
         // Acknowledged operations are subtracted, and the player state is rebuilt only when the
         // count reaches zero. Earlier updates only record their reason. Example: 3 pending with 2
         // acknowledged leaves 1 and applies nothing; a later update acknowledging 1 reaches 0 and
         // applies its info.
         int remaining = player.pendingOperations -= update.acknowledged;
         if (update.hasReason) {
            player.pendingReason = update.reason;
            player.hasPendingReason = true;
         }
         if (remaining == 0) {
            MediaTimeline newTimeline = ((Timeline) update.info).mediaTimeline;
            boolean wasEmpty = player.playbackInfo.mediaTimeline.isEmpty();
            int index = -1;
            // When the timeline goes from non-empty to empty, the masked index is reset to -1 and
            // the masked position to 0.
            if (!wasEmpty && newTimeline.isEmpty()) {
               player.maskedIndex = -1;
               player.maskedPosition = 0L;
            }
            if (!newTimeline.isEmpty()) {
               List timelines = Arrays.asList(((PlaylistTimeline) newTimeline).timelines);
               // Requires exactly one child timeline per source holder, then gives each holder its
               // child by index.
               Checks.require(timelines.size() == player.holders.size());
               for (int i = 0; i < timelines.size(); i++) {
                  ((SourceHolder) player.holders.get(i)).timeline = (MediaTimeline) timelines.get(i);
               }
            }
            // The position stays at Long.MIN_VALUE + 1 whenever this update is not treated as a
            // change.
            long position = -9223372036854775807L;
            boolean changed = true;
            if (player.hasPendingReason) {
               boolean bothEmpty = ((Timeline) update.info).mediaTimeline.isEmpty() && player.playbackInfo.mediaTimeline.isEmpty();
               boolean samePeriod = ((Timeline) update.info).periodId.equals(player.playbackInfo.periodId);
               boolean samePosition = ((Timeline) update.info).startPosition == player.playbackInfo.position;
               // Counts as no change when both timelines are empty, or when the period id and the
               // start position are both unchanged.
               if (bothEmpty || samePeriod && samePosition) {
                  changed = false;
               }
               if (changed) {
                  index = player.currentIndex();
                  // For a non-nested period in a non-empty timeline, getPeriod fills player.period
                  // and the period's offset is added. Example: start 1000 with offset 500 gives
                  // 1500. Otherwise the raw start position is used.
                  if (!newTimeline.isEmpty() && !((Timeline) update.info).periodId.isNested()) {
                     Timeline info = (Timeline) update.info;
                     PeriodId periodId = info.periodId;
                     long start = info.startPosition;
                     Object uid = periodId.uid;
                     Period period = player.period;
                     newTimeline.getPeriod(uid, period);
                     position = start + period.offset;
                  } else {
                     position = ((Timeline) update.info).startPosition;
                  }
               }
            } else {
               index = -1;
               changed = false;
            }
            // The pending-reason flag is cleared before updateInfo runs, so the next update must
            // set it again before it counts as a change.
            player.hasPendingReason = false;
            player.updateInfo((Timeline) update.info, 1, changed, player.pendingReason, position, index);
         }
         return;
      }
      case 18:
         ((FutureOwner) this.target).setFuture((ListenableFuture) this.argument);
         return;
      case 19:
         ((FutureOwner) this.target).complete((Payload) this.argument);
         return;
      case 20:
         MetricsSession.onTrackChange((MetricsSession) this.target, (TrackChangeEvent) this.argument);
         return;
      case 21:
         MetricsSession.onNetwork((MetricsSession) this.target, (NetworkEvent) this.argument);
         return;
      case 22:
         MetricsSession.onPlaybackError((MetricsSession) this.target, (PlaybackErrorEvent) this.argument);
         return;
      case 23:
         MetricsSession.onMetrics((MetricsSession) this.target, (PlaybackMetrics) this.argument);
         return;
      case 24:
         MetricsSession.onPlaybackState((MetricsSession) this.target, (PlaybackStateEvent) this.argument);
         return;
      case 25: {
         ComponentListener listener = (ComponentListener) this.target;
         // Uses the same empty-lock step on the counter as kind 14, then sends analytics event
         // 1013 for the current period.
         synchronized ((Counter) this.argument) {}
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         AnalyticsCollector analytics = callbacks.player.analytics;
         analytics.send(analytics.eventFor((PeriodId) analytics.queue.current), 1013, new SessionEvent(11));
         return;
      }
      case 26: {
         ComponentListener listener = (ComponentListener) this.target;
         Stats stats = (Stats) this.argument;
         Callbacks callbacks = listener.callbacks;
         String deviceInfo = DeviceInfo.description;
         RequestTask.post(callbacks.player.audioStats, stats);
         return;
      }
      case 27: {
         CallbackState state = (CallbackState) this.target;
         // A null routed device is ignored. Otherwise the handling is posted as kind 28 to the
         // state's handler, so it runs on that handler's thread.
         AudioDeviceInfo routedDevice = ((AudioRouting) this.argument).getRoutedDevice();
         if (routedDevice != null) {
            ((Handler) state.handler).post(new c(28, state, routedDevice));
         }
         return;
      }
      case 28: {
         CallbackState state = (CallbackState) this.target;
         AudioDeviceInfo device = (AudioDeviceInfo) this.argument;
         // Acts only when there is a track and a route monitor, and the device differs from the
         // one the monitor recorded. Reporting the same device again does nothing. When it does
         // act, it records the device and recomputes the capabilities for it.
         if ((AudioOutput) state.track != null) {
            RouteMonitor monitor = ((SinkState) ((Link) state.owner).target).monitor;
            if (monitor != null && !device.equals(monitor.device)) {
               monitor.device = device;
               monitor.onCapabilitiesChanged(Capabilities.resolve(monitor.context, monitor.attributes, device));
            }
         }
         return;
      }
      default: {
         // Handles kind 29 and any other kind not listed above. When binding.a is set, nothing is
         // sent. Otherwise the handler and the message are sent as a two-element list on the
         // onError channel, and the reply goes through a ReplyTask.
         GeocodeHandler handler = (GeocodeHandler) this.target;
         String message = (String) this.argument;
         GeocodeListenerApi api = handler.api;
         ReplyCallback reply = new ReplyCallback(9);
         z2_2 binding = api.binding;
         if (binding.a) {
            new GeocodingError("ignore-calls-error", "Calls to Dart are being ignored.", "");
         } else {
            BinaryMessenger messenger = (BinaryMessenger) binding.b;
            MessageCodec codec = binding.j();
            new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.geocoding_android.GeocodeListener.onError",
                  codec).send(ListUtils.listOf(handler, message), new ReplyTask(reply, 15));
         }
         return;
      }
      }
   }

   /**
    * Accepts any kind without checking it; an unknown kind reaches the geocoding branch.
    */
   public c(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Always selects kind 18; mode is not stored.
    */
   public c(FutureOwner target, int mode, ListenableFuture argument) {
      this.kind = 18;
      this.target = target;
      this.argument = argument;
   }
}
