/*
 * Bundles many unrelated helpers into one class: the int tag, fixed at construction, records which
 * role an instance plays, and primary and secondary hold that role's state, cast to the expected
 * type at each use. The roles include a pair of task executors, a lazily created wake lock, a
 * database-connection opener that takes an in-process lock and then a file lock, a guarded
 * counter, lock-protected registry lookups, media track setup, review requests and
 * transport-backend lookup. Only onComplete branches on tag. Every other method assumes the
 * instance was built by the matching constructor; a mismatch fails with a ClassCastException at
 * the first cast.
 */
package com.huawei.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.h0_2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.huawei.riemann.common.api.location.CityTileCallback;

import e2.c0;
import e2.f0_2;
import e2.m_2;
import e2.n_2;
import e2.o_2;
import e2.s_2;
import e2.v;
import e2.w_2;

import e8.l_2;

import i2.b1_2;

import i8.h_2;

import j0.j;
import j0.q0_2;
import j0.v0_2;

import j4.r;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import l1.g0_2;

import m2.p_2;

import n8.f1_2;
import n8.j0_2;

import q2.b0_2;
import q2.i0_2;
import q2.q_2;

import r5.k_2;

/**
 * Multi-purpose delegate; {@link #tag} selects which role an instance plays
 * and what {@link #primary} and {@link #secondary} hold.
 */
public final class TaggedDelegate implements CityTileCallback, p_2, q_2, f8.c_2, OnCompleteListener, r4.b_2, l6.b_2 {
    /**
     * Role marker set once per constructor; in the shown code only onComplete reads it, to choose
     * the owner type to cast to.
     */
    public final int tag;
    /**
     * Role-specific payload, cast at each use. It stays mutable because some roles fill or replace
     * it after construction.
     */
    public Object primary;
    /**
     * Second role-specific payload. Some roles fill it lazily: updateWakeLock stores the WakeLock
     * here, loadBackendFactory the name map, and lockFile the open FileChannel.
     */
    public Object secondary;

    /**
     * Tag 10: primary is the general task pool used by executeTask, and secondary is a scheduled
     * pool for delayed work.
     */
    public TaggedDelegate() {
        this.tag = 10;
        LinkedBlockingQueue linkedBlockingQueue = new LinkedBlockingQueue();
        ha.f_2 threadFactory = new ha.f_2("Location-Task");
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // 10 core threads, at most 100, 60 s idle timeout. Because the LinkedBlockingQueue is
        // unbounded, the pool only grows to its 10 core threads; further tasks wait in the queue.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(10, 100, 60L, timeUnit, linkedBlockingQueue, threadFactory);
        this.primary = threadPoolExecutor;
        // Idle core threads also exit after 60 s, so an idle pool can shrink to zero threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(10, new ha.f_2("Loc-Task-Delay"));
        this.secondary = scheduledThreadPoolExecutor;
        // The keep-alive must be positive before allowCoreThreadTimeOut(true), which rejects a
        // non-positive keep-alive time.
        scheduledThreadPoolExecutor.setKeepAliveTime(60L, timeUnit);
        scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Expects primary to hold a Context and secondary the lazily created WakeLock. Locking on
     * delegate serialises creation and acquire/release across threads. enabled=true with
     * stayAwake=true acquires; every other combination releases an existing lock. enabled=false
     * never creates a lock, so it returns early when none exists yet.
     */
    public static void updateWakeLock(TaggedDelegate delegate, boolean enabled, boolean stayAwake) {
        synchronized (delegate) {
            boolean acquire = false;
            if (enabled) {
                // The lock object is created on the first enabled call and reused afterwards.
                if (((PowerManager.WakeLock) delegate.secondary) == null) {
                    Context context = (Context) delegate.primary;
                    // A non-zero result means the permission is missing. The method returns
                    // without caching anything, so the next enabled call checks again.
                    if (context.checkSelfPermission("android.permission.WAKE_LOCK") != 0) {
                        o1.a_2.s("WakeLockManager", "WAKE_LOCK permission not granted, can't acquire wake lock for playback");
                        return;
                    }
                    PowerManager powerManager = (PowerManager) context.getSystemService("power");
                    if (powerManager == null) {
                        o1.a_2.s("WakeLockManager", "PowerManager is null, therefore not creating the WakeLock.");
                        return;
                    }
                    PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, "ExoPlayer:WakeLockManager");
                    delegate.secondary = newWakeLock;
                    // Not reference counted, so one release undoes any number of earlier acquire
                    // calls and repeated acquires do not stack.
                    newWakeLock.setReferenceCounted(false);
                }
            }
            PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) delegate.secondary;
            if (wakeLock == null) {
                return;
            }
            // enabled=true with stayAwake=false still releases, but keeps the WakeLock object for
            // later.
            if (enabled && stayAwake) {
                acquire = true;
            }
            if (acquire) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        }
    }

    /**
     * Tag 2: primary is the period that buildTracks and restart act on.
     */
    public TaggedDelegate(m_2 period) {
        this.tag = 2;
        this.primary = period;
        this.secondary = o1.f0_2.q(null);
    }

    /**
     * Runs futureTask on a fresh thread that takes the caller's thread name. If creating or
     * starting the thread throws, the error is only logged and futureTask is never run.
     */
    public static void executeOnNewThread(FutureTask futureTask) {
        try {
            Thread thread = new Thread(futureTask);
            thread.setName(Thread.currentThread().getName());
            thread.start();
        } catch (Throwable e) {
            ea.b_2.e("ExecutorUtil", "ExecutorUtil futureTask error");
        }
    }

    @Override // f8.c_2
    public Object zza() {
        // Each call builds a new e8.k_2 from the context reached through primary and the client
        // supplied by the provider in secondary.
        Context context = ((a2.b_2) ((a7.j) this.primary).b).a;
        Object client = ((f8.c_2) this.secondary).zza();
        return new e8.k_2(context, (l_2) client);
    }

    /**
     * Tag 15: primary is the underlying driver and secondary the manager. The name resolves to an
     * absolute database path. The in-process ReentrantLock is taken first, then the optional file
     * lock. The driver opens the connection and it is configured. The file channel is then closed
     * and the in-process lock released, in that order, even on failure. Any throwable is rethrown
     * as is.
     */
    @Override // r4.b_2
    public r4.a_2 e(String name) {
        try {
            // Throws NullPointerException at once for a null name.
            name.getClass();
            j4.p_2 manager = (j4.p_2) this.secondary;
            // ":memory:" is SQLite's in-memory database name, so it skips path resolution and, per
            // the boolean below, file locking.
            if (!name.equals(":memory:")) {
                name = manager.c.a.getDatabasePath(name).getAbsolutePath();
                name.getClass();
            }
            // The boolean is true only when neither manager flag is set and the database is not
            // in-memory. processLock.b may be null, and then no file lock is taken.
            k4.a_2 processLock = new k4.a_2(name, !manager.a && !manager.b && !name.equals(":memory:"));
            ReentrantLock reentrantLock = processLock.a;
            reentrantLock.lock();
            try {
                TaggedDelegate fileLock = processLock.b;
                if (fileLock != null) {
                    try {
                        // A locking failure is rewrapped so the message names the database being
                        // opened.
                        fileLock.lockFile();
                    } catch (Throwable lockError) {
                        throw new IllegalStateException("Unable to open database '" + name
                                + "'. Was a proper path / name used in Room's database builder?", lockError);
                    }
                }
                try {
                    // manager.b is true only while j4.p_2.a runs below. A nested open through the
                    // same manager during that call fails here instead of recursing.
                    if (manager.b) {
                        throw new IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?");
                    }
                    r4.a_2 connection = ((r4.b_2) this.primary).e(name);
                    if (!manager.a) {
                        try {
                            // The finally clause clears the flag even if j4.p_2.a throws, so a
                            // failed setup does not block later opens.
                            manager.b = true;
                            j4.p_2.a(manager, connection);
                        } finally {
                            manager.b = false;
                        }
                    } else {
                        // Write-ahead logging gets synchronous=NORMAL; any other journal mode gets
                        // FULL.
                        if (manager.c.g == r.WRITE_AHEAD_LOGGING) {
                            oc.c_2.d(connection, "PRAGMA synchronous = NORMAL");
                        } else {
                            oc.c_2.d(connection, "PRAGMA synchronous = FULL");
                        }
                        j4.p_2.b(connection);
                        manager.d.d(connection);
                    }
                    return connection;
                } finally {
                    // The file lock covers only opening and configuring the connection. Closing
                    // the channel releases it, and clearing secondary lets the next lockFile call
                    // reopen it.
                    if (fileLock != null) {
                        FileChannel fileChannel = (FileChannel) fileLock.secondary;
                        if (fileChannel != null) {
                            try {
                                fileChannel.close();
                            } finally {
                                fileLock.secondary = null;
                            }
                        }
                    }
                }
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable e) {
            // This also catches the IllegalStateExceptions thrown above; sneakyThrow passes each
            // throwable on with its original type.
            throw sneakyThrow(e);
        }
    }

    /**
     * Tag 16: primary is a counter and secondary a flag. When the flag is set, it returns false
     * and leaves the count unchanged. Locking on this makes the check-and-increment atomic with
     * respect to unblock.
     */
    public boolean tryIncrement() {
        synchronized (this) {
            if (((AtomicBoolean) this.secondary).get()) {
                return false;
            }
            ((AtomicInteger) this.primary).incrementAndGet();
            return true;
        }
    }

    /**
     * Tag 18: secondary is the lock object made by the constructor. hasEntry, findEntry and
     * findEntryLocked all take it before touching the registry in primary.
     */
    public boolean hasEntry(k_2 id) {
        boolean containsKey;
        synchronized (this.secondary) {
            containsKey = ((d1.p_2) this.primary).a.containsKey(id);
        }
        return containsKey;
    }

    /**
     * A rejected or failing submission is only logged, and the runnable is dropped.
     */
    public void executeTask(Runnable runnable) {
        try {
            ((ThreadPoolExecutor) this.primary).execute(runnable);
        } catch (Throwable e) {
            ea.b_2.e("ExecutorUtil", "ExecutorUtil fatal error");
        }
    }

    /**
     * Expects primary to hold a Context. On the first call it reads the discovery service's
     * metadata into a name-to-class-name map cached in secondary. Later calls only look up that
     * map and reflectively construct the named factory. A fresh instance is returned each time, or
     * null on any lookup or construction failure.
     */
    public CctBackendFactory loadBackendFactory(String name) {
        Map map;
        Context context = (Context) this.primary;
        // The map is cached even when empty, so a failed metadata read is not retried on later
        // calls.
        if (((Map) this.secondary) == null) {
            Bundle bundle = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                } else {
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, (Class<?>) TransportBackendDiscovery.class), 128);
                    if (serviceInfo == null) {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                    } else {
                        bundle = serviceInfo.metaData;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                Log.w("BackendRegistry", "Application info not found.");
            }
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                map = Collections.EMPTY_MAP;
            } else {
                HashMap hashMap = new HashMap();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    // Only String values under keys with the "backend:" prefix count. substring(8)
                    // drops that 8-character prefix to leave the class name. Example: key
                    // "backend:x.Y" with value " a, ,b" yields a→x.Y and b→x.Y, and the blank
                    // middle part is skipped.
                    if ((value instanceof String) && key.startsWith("backend:")) {
                        for (String part : ((String) value).split(",", -1)) {
                            String trim = part.trim();
                            if (!trim.isEmpty()) {
                                // If two keys list the same name, the later put wins, which
                                // depends on the bundle's key order.
                                hashMap.put(trim, key.substring(8));
                            }
                        }
                    }
                }
                map = hashMap;
            }
            this.secondary = map;
        }
        String className = (String) ((Map) this.secondary).get(name);
        // An unknown name returns null without any logging.
        if (className == null) {
            return null;
        }
        try {
            // A class that is not a CctBackendFactory makes asSubclass throw ClassCastException,
            // which none of the catch clauses below handles.
            return (CctBackendFactory) Class.forName(className).asSubclass(CctBackendFactory.class).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e);
            return null;
        } catch (IllegalAccessException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
            return null;
        } catch (InstantiationException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
            return null;
        } catch (NoSuchMethodException e) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
            return null;
        } catch (InvocationTargetException e) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
            return null;
        }
    }

    /**
     * A non-null Handler in secondary takes precedence over the callback in primary. The request
     * is queued as message 18 at the front of the queue, and an empty array comes back at once, so
     * the tile bytes never reach this caller. Only the direct path returns real data.
     */
    @Override // com.huawei.riemann.common.api.location.CityTileCallback
    public byte[] get(long tileId) {
        CityTileCallback callback = (CityTileCallback) this.primary;
        Handler handler = (Handler) this.secondary;
        if (handler != null) {
            Log.d("SdmLocationManager", "through hd");
            Bundle bundle = new Bundle();
            bundle.putLong("tileId", tileId);
            Message obtain = Message.obtain();
            obtain.what = 18;
            obtain.setData(bundle);
            handler.sendMessageAtFrontOfQueue(obtain);
            return new byte[0];
        }
        if (callback != null) {
            Log.d("SdmLocationManager", "direct");
            return callback.get(tileId);
        }
        Log.e("SdmLocationManager", "hd and remote cb null");
        return new byte[0];
    }

    /**
     * Builds an mg.a_2 from the entropy source, the primitive in primary and the personalization
     * bytes in secondary. It seeds the object from the entropy combined by pc.e_2.e, with new
     * 32-byte and 16-byte buffers for d and e, and then sets f to 1.
     */
    public mg.a_2 createDrbg(i9.b_2 entropySource) {
        jg.a_2 primitive = (jg.a_2) this.primary;
        byte[] personalization = (byte[]) this.secondary;
        Object staticField = mg.a_2.h;
        mg.a_2 drbg = new mg.a_2();
        drbg.f = 0L;
        drbg.g = false;
        drbg.a = entropySource;
        drbg.b = primitive;
        drbg.c = 384;
        drbg.g = false;
        entropySource.getClass();
        byte[] entropy = entropySource.k();
        // Fewer than 32 bytes of entropy leads to the rf.f_2.h call and a null result instead of a
        // seeded object.
        if (entropy.length >= 32) {
            drbg.b(drbg.a(384, pc.e_2.e(entropy, personalization)), drbg.d = new byte[32], drbg.e = new byte[16]);
            drbg.f = 1L;
            return drbg;
        }
        rf.f_2.h("Insufficient entropy provided by entropy source");
        return null;
    }

    /**
     * Expects primary to hold the lock-file path and secondary the open channel. If a channel is
     * already held, the call does nothing. FileOutputStream creates or truncates the file, and
     * channel.lock() blocks until an exclusive lock is granted.
     */
    public void lockFile() throws IOException {
        String path = (String) this.primary;
        if (((FileChannel) this.secondary) == null) {
            try {
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    // The mkdirs result is not checked; if the directories are still missing, the
                    // stream constructor throws and the catch below handles it.
                    parentFile.mkdirs();
                }
                FileChannel channel = new FileOutputStream(file).getChannel();
                this.secondary = channel;
                if (channel != null) {
                    channel.lock();
                }
            } catch (Throwable e) {
                // On any failure the half-open channel is closed and cleared, so the next call
                // starts over.
                FileChannel fileChannel = (FileChannel) this.secondary;
                if (fileChannel != null) {
                    fileChannel.close();
                }
                this.secondary = null;
                throw new IllegalStateException(j.g("Unable to lock file: '", path, "'."), e);
            }
        }
    }

    /**
     * Discards the seek map; nothing is stored.
     */
    @Override // q2.q_2
    public void j(b0_2 seekMap) {
    }

    /**
     * Requests insets on delegate.t first, then forwards to the wrapped ActionMode.Callback. Menu
     * wrappers are cached in wrapper.e keyed by the original menu, so repeated prepares for one
     * menu reuse a single l.c0 wrapper.
     */
    public boolean prepareActionMode(k.a_2 mode, Menu menu) {
        i.q_2 delegate = (i.q_2) this.secondary;
        WeakHashMap weakHashMap = q0_2.a;
        delegate.t.requestApplyInsets();
        a8.f1_2 wrapper = (a8.f1_2) this.primary;
        ActionMode.Callback callback = (ActionMode.Callback) wrapper.b;
        k.e_2 wrappedMode = wrapper.f(mode);
        s.j menus = (s.j) wrapper.e;
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new l.c0((Context) wrapper.c, (l.m_2) menu);
            menus.put(menu, wrappedMenu);
        }
        return callback.onPrepareActionMode(wrappedMode, wrappedMenu);
    }

    /**
     * Reads the session's optional "range" attribute, collects one w_2 per media description with
     * a recognised encoding, and starts a loader for each. It then updates the source timing and
     * marks the period with p=true. A range parse error or an empty track list is reported through
     * period.a, and the method returns early, leaving p unchanged.
     */
    public void buildTracks(TaggedDelegate sessionInfo) {
        m_2 period = (m_2) this.primary;
        c0 timing = c0.c;
        String range = (String) ((f0_2) sessionInfo.secondary).a.get("range");
        if (range != null) {
            try {
                timing = c0.a(range);
            } catch (g0_2 e) {
                period.a.e("SDP format error.", e);
                return;
            }
        }
        Uri uri = period.h;
        n8.r.e(4, "initialCapacity");
        Object[] tracks = new Object[4];
        int index = 0;
        int count = 0;
        while (true) {
            f1_2 descriptions = ((f0_2) sessionInfo.secondary).b;
            if (index >= descriptions.d) {
                break;
            }
            e2.c_2 description = (e2.c_2) descriptions.get(index);
            String encoding = m8.b_2.B(description.j_2.b);
            encoding.getClass();
            int format;
            // The numbers only test membership: the second switch keeps 0..16 and drops -1.
            // Example: "H264" maps to 7 and gets a track, while any unlisted name maps to -1 and
            // is skipped.
            switch (encoding) {
                case "MPEG4-GENERIC":
                    format = 0;
                    break;
                case "L8":
                    format = 1;
                    break;
                case "AC3":
                    format = 2;
                    break;
                case "AMR":
                    format = 3;
                    break;
                case "L16":
                    format = 4;
                    break;
                case "VP8":
                    format = 5;
                    break;
                case "VP9":
                    format = 6;
                    break;
                case "H264":
                    format = 7;
                    break;
                case "H265":
                    format = 8;
                    break;
                case "OPUS":
                    format = 9;
                    break;
                case "PCMA":
                    format = 10;
                    break;
                case "PCMU":
                    format = 11;
                    break;
                case "MP4A-LATM":
                    format = 12;
                    break;
                case "AMR-WB":
                    format = 13;
                    break;
                case "MP4V-ES":
                    format = 14;
                    break;
                case "H263-1998":
                    format = 15;
                    break;
                case "H263-2000":
                    format = 16;
                    break;
                default:
                    format = -1;
                    break;
            }
            switch (format) {
                case 0:
                case 1:
                case 2:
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
                case 13:
                case 14:
                case 15:
                case 16:
                    w_2 track = new w_2((n_2) sessionInfo.primary, description, uri);
                    int length = tracks.length;
                    int newCount = count + 1;
                    // n8.c0.f derives the new capacity from the current length and the needed
                    // count. The array, starting at 4 slots, is copied only when that capacity is
                    // larger.
                    int capacity = n8.c0.f(length, newCount);
                    if (capacity > tracks.length) {
                        tracks = Arrays.copyOf(tracks, capacity);
                    }
                    tracks[count] = track;
                    count = newCount;
                    break;
            }
            index++;
        }
        f1_2 playable = j0_2.l(count, tracks);
        boolean isEmpty = playable.isEmpty();
        e2.p_2 listener = period.a;
        if (isEmpty) {
            listener.e("No playable track.", null);
            return;
        }
        listener.getClass();
        long endUs = timing.b;
        s_2 owner = (s_2) listener.b;
        for (int trackIndex = 0; trackIndex < playable.d; trackIndex++) {
            w_2 track = (w_2) playable.get(trackIndex);
            // Each loader gets its track's index, is added to owner.e, and starts loading
            // immediately with its callback.
            e2.r loaderWrapper = new e2.r(owner, track, trackIndex, owner.h);
            owner.e.add(loaderWrapper);
            e2.f_2 loadable = loaderWrapper.a.b;
            e2.p_2 callback = owner.c;
            loaderWrapper.b.f(loadable, callback, 0);
        }
        v source = (v) owner.g.b;
        // The duration is the range end minus its start, converted by o1.f0_2.O. When the end
        // equals -9223372036854775807L, m becomes false and n true; otherwise m is true and n
        // false.
        source.l = o1.f0_2.O(endUs - timing.a);
        source.m = !(endUs == -9223372036854775807L);
        source.n = endUs == -9223372036854775807L;
        source.o = false;
        source.x();
        period.p = true;
    }

    @Override // m2.p_2
    public Object l(Uri uri, q1.j input) throws IOException {
        d2.a_2 playlist = (d2.a_2) ((p_2) this.primary).l(uri, input);
        List streamKeys = (List) this.secondary;
        return (streamKeys == null || streamKeys.isEmpty()) ? playlist : (d2.a_2) playlist.a(streamKeys);
    }

    /**
     * Order matters: the callback is told first. Then any pending runnable delegate.p is removed
     * if delegate.o is set. A running animation is cancelled before a new one for delegate.n is
     * stored in q, so a later call can cancel it too. Finally the mode is cleared and insets and
     * delegate.y() are refreshed.
     */
    public void finishActionMode(k.a_2 mode) {
        a8.f1_2 wrapper = (a8.f1_2) this.primary;
        ((ActionMode.Callback) wrapper.b).onDestroyActionMode(wrapper.f(mode));
        i.q_2 delegate = (i.q_2) this.secondary;
        if (delegate.o != null) {
            delegate.f.getDecorView().removeCallbacks(delegate.p);
        }
        if (delegate.n != null) {
            v0_2 running = delegate.q;
            if (running != null) {
                running.b();
            }
            v0_2 animator = q0_2.a(delegate.n);
            animator.a(0.0f);
            delegate.q = animator;
            animator.d(new i.j(this, 2));
        }
        delegate.m_3 = null;
        View view = delegate.t;
        WeakHashMap weakHashMap = q0_2.a;
        view.requestApplyInsets();
        delegate.y();
    }

    /**
     * Checks, through m8.b_2.r, that period.o is 2, then sets it to 1 and clears r_2. A pending
     * position in s other than -9223372036854775807L is converted by o1.f0_2.b0 and passed to x.
     */
    public void restart() {
        m_2 period = (m_2) this.primary;
        m8.b_2.r(period.o == 2);
        period.o = 1;
        period.r_2 = false;
        long pendingPosition = period.s;
        if (pendingPosition != -9223372036854775807L) {
            period.x(o1.f0_2.b0(pendingPosition));
        }
    }

    /**
     * Each branch removes the finished completion source from its owner's set e while holding the
     * owner's lock f. Tag 7 casts to f8.q_2, tag 12 to h_2, and any other tag to k8.c_2. The
     * task's own result is not read.
     */
    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        int role = this.tag;
        Object completion = this.secondary;
        Object owner = this.primary;
        switch (role) {
            case 7:
                f8.q_2 service = (f8.q_2) owner;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completion;
                synchronized (service.f) {
                    service.e.remove(taskCompletionSource);
                }
                return;
            case 12:
                h_2 reviewService = (h_2) owner;
                TaskCompletionSource reviewCompletionSource = (TaskCompletionSource) completion;
                synchronized (reviewService.f) {
                    reviewService.e.remove(reviewCompletionSource);
                }
                return;
            default:
                k8.c_2 otherService = (k8.c_2) owner;
                TaskCompletionSource otherCompletionSource = (TaskCompletionSource) completion;
                synchronized (otherService.f) {
                    otherService.e.remove(otherCompletionSource);
                }
                return;
        }
    }

    /**
     * Status 0 hands the loaded typeface to the callback through a8.q_2; any other status passes
     * the status code through h0_2. In both cases the work is submitted to the executor in
     * secondary instead of calling the callback directly.
     */
    public void onTypefaceLoaded(g0.f_2 result) {
        Typeface typeface;
        f0.d_2 executor = (f0.d_2) this.secondary;
        a7.j callback = (a7.j) this.primary;
        int status = result.b;
        if (status == 0) {
            typeface = result.a;
            executor.execute(new a8.q_2(callback, typeface, 19, false));
        } else {
            executor.execute(new h0_2(callback, status));
        }
    }

    @Override // q2.q_2
    public void s() {
        s_2 owner = (s_2) this.secondary;
        owner.b.post(new o_2(owner, 0));
    }

    public k5.h_2 findEntry(k_2 id) {
        // Rejects a null id before taking the lock.
        id.getClass();
        k5.h_2 token;
        synchronized (this.secondary) {
            token = ((d1.p_2) this.primary).g(id);
        }
        return token;
    }

    /**
     * Wraps this, the token and the extras in a task and submits it to the executor's b field. The
     * cast means the supplied t5.a_2 must in fact be an a8.f1_2.
     */
    public void dispatchTask(k5.h_2 token, a8.j runtimeExtras) {
        token.getClass();
        t5.a_2 taskExecutor = (t5.a_2) this.secondary;
        androidx.fragment.app.d_2 task = new androidx.fragment.app.d_2(this, token, runtimeExtras, 24);
        taskExecutor.getClass();
        ((j4.w_2) ((a8.f1_2) taskExecutor).b).execute(task);
    }

    /**
     * Like dispatchTask, but builds an s5.k_2 from the processor in primary, the token, false and
     * the given reason.
     */
    public void dispatchWithPriority(k5.h_2 token, int reason) {
        token.getClass();
        t5.a_2 taskExecutor = (t5.a_2) this.secondary;
        s5.k_2 task = new s5.k_2((k5.c_2) this.primary, token, false, reason);
        taskExecutor.getClass();
        ((j4.w_2) ((a8.f1_2) taskExecutor).b).execute(task);
    }

    /**
     * Tag 17: prepares a lock file for lockFile. Example: "/data/app.db" becomes
     * "/data/app.db.lck". secondary starts null, so the first lockFile call opens the channel.
     */
    public TaggedDelegate(String path) {
        this.tag = 17;
        this.primary = path.concat(".lck");
    }

    public k5.h_2 findEntryLocked(k_2 id) {
        k5.h_2 token;
        synchronized (this.secondary) {
            token = ((d1.p_2) this.primary).h(id);
        }
        return token;
    }

    /**
     * Tag 9: primary is the review manager used by requestInAppReview; secondary is a handler on
     * the main looper.
     */
    public TaggedDelegate(h8.f_2 reviewManager) {
        this.tag = 9;
        this.secondary = new Handler(Looper.getMainLooper());
        this.primary = reviewManager;
    }

    /**
     * Tag 19: both arguments are null-checked before being stored for the two dispatch methods.
     */
    public TaggedDelegate(k5.c_2 processor, t5.a_2 taskExecutor) {
        this.tag = 19;
        processor.getClass();
        taskExecutor.getClass();
        this.primary = processor;
        this.secondary = taskExecutor;
    }

    /**
     * Tag 16: the count starts at 0 and the flag at false, so tryIncrement succeeds until the flag
     * is set.
     */
    public TaggedDelegate(j4.s_2 database) {
        this.tag = 16;
        this.primary = new AtomicInteger(0);
        this.secondary = new AtomicBoolean(false);
    }

    /**
     * Tag 18: a private lock object, so the registry lookups never synchronise on the registry
     * itself.
     */
    public TaggedDelegate(d1.p_2 registry) {
        this.tag = 18;
        this.primary = registry;
        this.secondary = new Object();
    }

    /**
     * The manager goes into secondary and the driver into primary, the reverse of the parameter
     * order; e relies on this layout.
     */
    public TaggedDelegate(j4.p_2 manager, r4.b_2 driver) {
        this.tag = 15;
        driver.getClass();
        this.secondary = manager;
        this.primary = driver;
    }

    /**
     * With no service available, it logs and returns an already failed task whose Status carries
     * code -1. Otherwise it posts the request to the service's handler and returns a task that
     * completes when the posted request resolves the same completion source.
     */
    public Task requestInAppReview() {
        Object[] args = new Object[1];
        h8.f_2 reviewManager = (h8.f_2) this.primary;
        args[0] = reviewManager.b;
        f8.k_2 logger = h8.f_2.c;
        logger.g("requestInAppReview (%s)", args);
        h_2 service = reviewManager.a;
        if (service == null) {
            Object[] noArgs = new Object[0];
            if (Log.isLoggable("PlayCore", 6)) {
                Log.e("PlayCore", f8.k_2.i(logger.b, "Play Store app is either not installed or not the official version", noArgs));
            }
            Locale locale = Locale.getDefault();
            Integer errorCode = -1;
            HashMap messages = j8.a_2.a;
            Integer key = -1;
            // Example: if the table has no entry for -1, the message is "Review Error(-1): ". If
            // it has one, the entry's text is followed by a documentation reference built from
            // j8.a_2.b.
            String message = String.format(locale, "Review Error(%d): %s", errorCode,
                    !messages.containsKey(key) ? ""
                    : (String) messages.get(key)
                    + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                    + (String) j8.a_2.b.get(key) + ")");
            Status status = new Status(-1, message, null, null);
            return Tasks.forException(new com.google.android.play.core.install.a_2(status));
        }
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        h8.d_2 request = new h8.d_2(reviewManager, taskCompletionSource, taskCompletionSource);
        service.a().post(new i8.f_2(service, taskCompletionSource, taskCompletionSource, request));
        return taskCompletionSource.getTask();
    }

    /**
     * Used by Context-based roles such as updateWakeLock and loadBackendFactory. Both start with a
     * null secondary, which they fill lazily.
     */
    public TaggedDelegate(Context context, int tag) {
        this.tag = tag;
        switch (tag) {
            case 26:
                this.primary = context;
                return;
            default:
                this.secondary = null;
                this.primary = context;
                return;
        }
    }

    /**
     * Tag 25: secondary holds the owner and primary a new 768-element short array.
     */
    public TaggedDelegate(k3.f_2 owner) {
        this.tag = 25;
        this.secondary = owner;
        this.primary = new short[768];
    }

    /**
     * Expects primary and secondary to be parallel arrays of track types and outputs. The first
     * matching type returns the output at the same index; for example, types {1,2} with trackType
     * 2 return outputs[1]. A type that is not listed is logged and gets a new q2.n_2 on each call.
     */
    public i0_2 getTrackOutput(int trackType) {
        int index = 0;
        while (true) {
            int[] trackTypes = (int[]) this.primary;
            if (index >= trackTypes.length) {
                o1.a_2.e("BaseMediaChunkOutput", "Unmatched track of type: " + trackType);
                return new q2.n_2();
            }
            if (trackType == trackTypes[index]) {
                return ((b1_2[]) this.secondary)[index];
            }
            index++;
        }
    }

    public void unblock() {
        // Shares the monitor with tryIncrement. The decrement happens before the check, so an
        // extra call leaves the count negative: 0 becomes -1 and the exception is thrown.
        synchronized (this) {
            ((AtomicInteger) this.primary).decrementAndGet();
            if (((AtomicInteger) this.primary).get() < 0) {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }

    @Override // q2.q_2
    public i0_2 y(int id, int type) {
        // Returns the single output in primary for every id and type, so all tracks share it.
        return (b1_2) this.primary;
    }

    public TaggedDelegate(int tag) {
        this.tag = tag;
    }

    /**
     * Note the order: this constructor takes secondary before primary, unlike the four-argument
     * one.
     */
    public TaggedDelegate(int tag, Object second, Object first) {
        this.tag = tag;
        this.secondary = second;
        this.primary = first;
    }

    /**
     * Leaves primary null; only secondary is set.
     */
    public TaggedDelegate(Object second, int tag) {
        this.tag = tag;
        this.secondary = second;
    }

    public TaggedDelegate(Object first, Object second, int tag, boolean flag) {
        this.tag = tag;
        this.primary = first;
        this.secondary = second;
    }

    @Override // l6.b_2
    public Object get() {
        g.a_2 contextHolder = (g.a_2) this.primary;
        Context context = (Context) contextHolder.a;
        Object dependency = ((i9.b_2) this.secondary).get();
        return new k6.d_2(context, (a8.j) dependency);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable escapes unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
