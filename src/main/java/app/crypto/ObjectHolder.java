/*
 * Bundles many unrelated small helpers into one class, where the integer kind fixed at
 * construction decides what the two untyped slots first and second hold. Each constructor or
 * factory sets up one layout: a byte buffer with its DataOutputStream, a resource table with a
 * package name, a preferences editor with a key name, a callback with its request, and so on. Each
 * method then casts the slots to the types its own layout needs, so calling it on a holder built
 * for another kind can throw ClassCastException or act on the wrong data. Several methods switch
 * on kind to choose between layouts.
 */
package app.crypto;

import app.analytics.AuthApiHolder;
import app.analytics.TriggerManager;
import app.analytics.FeatureFlags;
import app.analytics.SessionController;
import app.analytics.MeasurementCallback;
import app.analytics.PendingTrigger;
import app.analytics.RetryTask;
import app.analytics.MeasurementContext;
import app.analytics.DiagnosticLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import availability.ApiAvailability;

import cipher.LongInputCipher;

import common.ApiClient;
import common.Checks;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.a2_2;
import com.google.android.gms.internal.firebase_auth_api.a6_2;
import com.google.android.gms.internal.firebase_auth_api.b1_2;
import com.google.android.gms.internal.firebase_auth_api.b6_2;
import com.google.android.gms.internal.firebase_auth_api.c3_2;
import com.google.android.gms.internal.firebase_auth_api.dh_2;
import com.google.android.gms.internal.firebase_auth_api.e6_2;
import com.google.android.gms.internal.firebase_auth_api.ea_2;
import com.google.android.gms.internal.firebase_auth_api.f0_2;
import com.google.android.gms.internal.firebase_auth_api.g6_2;
import com.google.android.gms.internal.firebase_auth_api.g_2;
import com.google.android.gms.internal.firebase_auth_api.h0_2;
import com.google.android.gms.internal.firebase_auth_api.hc_2;
import com.google.android.gms.internal.firebase_auth_api.i6_2;
import com.google.android.gms.internal.firebase_auth_api.i7;
import com.google.android.gms.internal.firebase_auth_api.m2_2;
import com.google.android.gms.internal.firebase_auth_api.mc_2;
import com.google.android.gms.internal.firebase_auth_api.nc_2;
import com.google.android.gms.internal.firebase_auth_api.o0_2;
import com.google.android.gms.internal.firebase_auth_api.pa_2;
import com.google.android.gms.internal.firebase_auth_api.pb_2;
import com.google.android.gms.internal.firebase_auth_api.qb_2;
import com.google.android.gms.internal.firebase_auth_api.r0_2;
import com.google.android.gms.internal.firebase_auth_api.r1_2;
import com.google.android.gms.internal.firebase_auth_api.r8_2;
import com.google.android.gms.internal.firebase_auth_api.r9_2;
import com.google.android.gms.internal.firebase_auth_api.rb_2;
import com.google.android.gms.internal.firebase_auth_api.s6_2;
import com.google.android.gms.internal.firebase_auth_api.s9;
import com.google.android.gms.internal.firebase_auth_api.sb_2;
import com.google.android.gms.internal.firebase_auth_api.si;
import com.google.android.gms.internal.firebase_auth_api.t2_2;
import com.google.android.gms.internal.firebase_auth_api.w5_2;
import com.google.android.gms.internal.firebase_auth_api.x5_2;
import com.google.android.gms.internal.firebase_auth_api.z5_2;
import com.google.android.gms.internal.firebase_auth_api.z9_2;
import com.google.android.gms.internal.firebase_auth_api.za_2;
import com.google.android.gms.internal.measurement.j6_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthMultiFactorException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.internal.zzaj;
import com.google.firebase.auth.internal.zzaq;
import com.sakinah.muslim.R;

import errors.Errors;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;

import listener.Listener;

import message.InfoMessage;

import org.json.JSONException;
import org.json.JSONObject;

import source.ValueProvider;

import state.StateErrors;

import storage.StorageErrors;

import text.PrefKeys;

/**
 * The interfaces it implements let one holder be passed as several kinds of callback, but each
 * callback method only works for the kinds whose slot layout it expects.
 */
public final class ObjectHolder implements MeasurementCallback, mc_2, b1_2, sb_2 {

    /**
     * Every constructor sets this, and it never changes afterwards. The h, zza_3, toString,
     * setKeySize and getHpkeId methods branch on it.
     */
    public final int kind;

    /**
     * Public and mutable, so parseJwt and setKeySize write it after construction. The
     * buildKeyFormat and buildKeyTemplate methods read a key size from it.
     */
    public Object first;

    /**
     * Holds the partner object of first. Its type depends on kind in the same way as first.
     */
    public Object second;

    /**
     * Kind 6 gets a lock and an insertion-ordered map, kind 8 gets two counters, and kind 11 gets
     * the version cache and availability checker that resolveVersion uses. Any other kind falls
     * through to the buffer layout that encodeInfo expects.
     */
    public ObjectHolder(int i) {
        this.kind = i;
        switch (i) {
            case 6:
                this.first = new ReentrantLock();
                this.second = new LinkedHashMap();
                return;
            case 8:
                this.first = new AtomicLong();
                this.second = new AtomicLong();
                return;
            case 11:
                ApiAvailability availability = ApiAvailability.INSTANCE;
                this.first = new SparseIntArray();
                this.second = availability;
                return;
            default:
                // 512 is only the starting capacity, and the stream grows if an encoded message is
                // longer.
                ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                this.first = stream;
                // The data stream writes into the same buffer stored in first, so encodeInfo can
                // reset first and then read the bytes written through second.
                this.second = new DataOutputStream(stream);
                return;
        }
    }

    /**
     * Leaves both slots null, so the caller must fill them. parseJwt does this with kind 20, and
     * the key builders report an illegal state while the slots are still unset.
     */
    public ObjectHolder(int i, boolean b) {
        this.kind = i;
    }

    /**
     * The argument order is crossed: p1 goes to first and parentContext to second. forCurve relies
     * on this by passing the curve as p1, so first holds the curve that getHpkeId reads for kind
     * 24.
     */
    public ObjectHolder(Object parentContext, Object p1, int i, boolean b) {
        this.kind = i;
        this.first = p1;
        this.second = parentContext;
    }

    /**
     * parentContext is not stored. p2 goes to first and p1 to second.
     */
    public ObjectHolder(Object parentContext, Object p2, Object p1, int i) {
        this.kind = i;
        this.first = p2;
        this.second = p1;
    }

    public ObjectHolder(int i, Object p2, Object p1) {
        this.kind = i;
        this.second = p1;
        this.first = p2;
    }

    /**
     * Kind 3 keeps only the controller in second and leaves first null.
     */
    public ObjectHolder(SessionController controller) {
        this.kind = 3;
        this.second = controller;
    }

    /**
     * Kind 10 setup for getStringResource. The package name is the one that owns a known library
     * string resource, so later lookups search that package rather than the caller's.
     */
    public ObjectHolder(Context context) {
        this.kind = 10;
        Checks.notNull(context);
        Resources resources = context.getResources();
        this.first = resources;
        this.second = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }

    /**
     * Kind 26 setup for persist. The editor comes from the application context, so the holder
     * keeps no reference to the context passed in. It uses the default shared preferences when
     * prefFileName is null and otherwise the named file opened with mode 0.
     */
    public ObjectHolder(Context context, String keysetName, String prefFileName) {
        this.kind = 26;
        if (keysetName == null) {
            Errors.illegalArgument("keysetName cannot be null");
            throw null;
        }
        this.second = keysetName;
        Context applicationContext = context.getApplicationContext();
        if (prefFileName == null) {
            this.first = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
        } else {
            this.first = applicationContext.getSharedPreferences(prefFileName, 0).edit();
        }
    }

    /**
     * Kind 9 setup. appendField fills the list in first, and toString prefixes the entries with
     * the simple class name of the owner kept in second.
     */
    public ObjectHolder(Object owner) {
        this.kind = 9;
        this.second = owner;
        this.first = new ArrayList();
    }

    public ObjectHolder(String name, ValueProvider provider, Listener listener) {
        this.kind = 13;
        this.second = name;
        this.first = provider;
    }

    /**
     * Kind 25 keeps the parameters in first and a key agreement implementation in second. A null
     * provider, or a provider without XDH KeyFactory or KeyAgreement, raises
     * GeneralSecurityException, and the catch then switches to the fallback.
     */
    public ObjectHolder(b6_2 params) {
        this.kind = 25;
        this.first = params;
        Object agreement;
        try {
            Provider provider = za_2.t();
            if (provider == null) {
                throw new GeneralSecurityException("Conscrypt is not available.");
            }
            // The returned instances are discarded, because these two calls only probe for
            // support. getInstance throws NoSuchAlgorithmException, a GeneralSecurityException,
            // when XDH is missing.
            KeyFactory.getInstance("XDH", provider);
            KeyAgreement.getInstance("XDH", provider);
            ea_2 conscryptAgreement = new ea_2(provider, 0);
            agreement = conscryptAgreement;
            conscryptAgreement.p();
        } catch (GeneralSecurityException e) {
            // Falls back to the non-Conscrypt implementation when XDH is unavailable
            agreement = new r9_2(7);
        }
        // Assigned after the try so that second is set on both the success and fallback paths.
        this.second = agreement;
    }

    /**
     * Returns a fresh mapping object whose two fields a and b each start as an empty HashMap.
     */
    public static pa_2 newEnumMapping() {
        pa_2 mapping = new pa_2();
        mapping.a = new HashMap();
        mapping.b = new HashMap();
        return mapping;
    }

    /**
     * Each supported curve is paired with the HMAC of matching strength: P256 with HmacSha256,
     * P384 with HmacSha384 and P521 with HmacSha512. Any other curve is rejected before a holder
     * is built.
     */
    public static ObjectHolder forCurve(si curve) throws GeneralSecurityException {
        String hmac;
        switch (curve) {
            case NIST_P256:
                hmac = "HmacSha256";
                break;
            case NIST_P384:
                hmac = "HmacSha384";
                break;
            case NIST_P521:
                hmac = "HmacSha512";
                break;
            default:
                throw new GeneralSecurityException("invalid curve type: ".concat(String.valueOf(curve)));
        }
        // Builds a kind-24 holder with the curve in first and the parameters in second, through
        // the crossed four-argument constructor.
        return new ObjectHolder(new b6_2(24, hmac, false), curve, 24, false);
    }

    /**
     * Only the iat and exp claims are kept, as Long values in first and second. The other opt
     * calls read values and discard them. optLong yields 0 for a missing claim, so a payload
     * without exp gives second a value of 0 rather than failing.
     */
    public static ObjectHolder parseJwt(String str) throws UnsupportedEncodingException {
        try {
            ObjectHolder h = new ObjectHolder(20, false);
            JSONObject jSONObject = new JSONObject(str);
            jSONObject.optString("iss");
            jSONObject.optString("aud");
            jSONObject.optString("sub");
            h.first = Long.valueOf(jSONObject.optLong("iat"));
            h.second = Long.valueOf(jSONObject.optLong("exp"));
            jSONObject.optBoolean("is_anonymous");
            return h;
        } catch (JSONException e) {
            // Level 3 is Log.DEBUG, so the message is logged only when debug logging is enabled
            // for the tag. The exception is thrown either way.
            if (Log.isLoggable("JwtToken", 3)) {
                Log.d("JwtToken", "Failed to read JwtToken from JSONObject. ".concat(String.valueOf(e)));
            }
            throw new UnsupportedEncodingException("Failed to read JwtToken from JSONObject. ".concat(String.valueOf(e)));
        }
    }

    /**
     * The 64-byte limit is inclusive. For example, a 64-byte input goes to the cipher in first and
     * a 65-byte input goes to the LongInputCipher in second.
     */
    @Override
    public byte[] a(int i, byte[] bArr) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        // Inputs of up to 64 bytes use the first cipher, longer ones the second
        if (bArr.length <= 64) {
            return ((nc_2) this.first).a(i, bArr);
        }
        LongInputCipher longInputCipher = (LongInputCipher) this.second;
        return longInputCipher.process(i, bArr);
    }

    /**
     * Chooses a target class from the parameters' a field and looks up a constructor keyed by the
     * pair of the key's runtime class and that target class.
     */
    @Override
    public Object b(g6_2 keyParams) throws GeneralSecurityException {
        qb_2 registry = (qb_2) this.first;
        s6_2 parameters = (s6_2) this.second;
        za_2 key = keyParams.a();
        Class cls = i6_2.class;
        // Values 0 to 4 select a class, and any other value keeps the i6_2 default set above.
        switch (parameters.a) {
            case 0:
                cls = w5_2.class;
                break;
            case 1:
                cls = x5_2.class;
                break;
            case 2:
                cls = a6_2.class;
                break;
            case 3:
                cls = z5_2.class;
                break;
            case 4:
                cls = hc_2.class;
                break;
        }
        rb_2 lookupKey = new rb_2(key.getClass(), cls);
        HashMap hashMap = registry.a;
        // An unregistered pair throws instead of returning null, so callers get an error that
        // names the missing lookup key.
        if (!hashMap.containsKey(lookupKey)) {
            throw new GeneralSecurityException(PrefKeys.concat("No PrimitiveConstructor for ", String.valueOf(lookupKey), " available, see https://developers.google.com/tink/faq/registration_errors"));
        }
        return ((pb_2) hashMap.get(lookupKey)).c.a_5(key);
    }

    /**
     * str is the field name and obj the value. It appends "name=value" to the kind-9 list, for
     * example appendField(5, "count") adds "count=5". A null obj becomes the text "null" through
     * String.valueOf. The builder is presized to the exact entry length.
     */
    public void appendField(Object obj, String str) {
        int length = str.length();
        String valueOf = String.valueOf(obj);
        int length2 = valueOf.length();
        String entry = PrefKeys.appendAll(new StringBuilder(length + 1 + length2), str, "=", valueOf);
        ((ArrayList) this.first).add(entry);
    }

    /**
     * Output layout: scheme bytes, a zero byte, value bytes, a zero byte, duration and id as
     * 8-byte big-endian longs, then the raw data. For example, scheme "ab", value "c" and 3 data
     * bytes give 2+1+1+1+8+8+3 = 24 bytes. writeBytes keeps only the low byte of each char. It
     * returns null after Errors.handle if writing fails.
     */
    public byte[] encodeInfo(InfoMessage message) {
        DataOutputStream dataOutputStream = (DataOutputStream) this.second;
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.first;
        // The buffer is reused across calls, so it must be cleared first, or each result would
        // carry the bytes of earlier messages.
        byteArrayOutputStream.reset();
        try {
            dataOutputStream.writeBytes(message.scheme);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeBytes(message.value);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(message.duration);
            dataOutputStream.writeLong(message.id);
            dataOutputStream.write(message.data);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Errors.handle(e);
            return null;
        }
    }

    /**
     * Looks up a string resource by name in the package stored at construction. getIdentifier
     * returns 0 when no such resource exists, and that case returns null.
     */
    public String getStringResource(String str) {
        String str2 = (String) this.second;
        Resources resources = (Resources) this.first;
        int identifier = resources.getIdentifier(str, "string", str2);
        if (identifier == 0) {
            return null;
        }
        return resources.getString(identifier);
    }

    /**
     * Forwards the event to the interceptor in first. A RemoteException is caught and logged as a
     * warning through the service's measurement context. If that context is null, the error is
     * dropped silently.
     */
    public void logEvent(String str, String str2, Bundle bundle, long j) {
        try {
            j6_2 interceptor = (j6_2) this.first;
            interceptor.e(str, str2, bundle, j);
        } catch (RemoteException e) {
            MeasurementContext measurementContext = ((AppMeasurementDynamiteService) this.second).a;
            if (measurementContext != null) {
                DiagnosticLogger diagnosticLogger = measurementContext.logger;
                MeasurementContext.checkInitialized(diagnosticLogger);
                diagnosticLogger.warning.logWithArg(e, "Event interceptor threw exception");
            }
        }
    }

    /**
     * Handles a failed trigger registration by re-queueing the pending trigger in first and
     * clearing the registering flag, so a later attempt can pick it up. The retry delay starts at
     * 1 and grows on each failure until it passes the flag maximum.
     */
    public void onRegisterFailed(Throwable th) {
        TriggerManager manager = (TriggerManager) this.second;
        // Runs before any field changes, so the manager state is only touched on its worker
        // thread.
        manager.checkOnWorkerThread();
        MeasurementContext measurementContext = (MeasurementContext) manager.host;
        manager.registering = false;
        manager.pendingTriggers().add((PendingTrigger) this.first);
        int maxDelay = (Integer) FeatureFlags.MAX_TRIGGER_RETRY_DELAY.get(null);
        // For example, with a maximum of 8, failures schedule retries after 1, 2, 4 and 8 seconds.
        // On the fifth failure the delay is 16, which exceeds 8, so it resets to 1, logs, and
        // schedules nothing.
        if (manager.retryDelaySeconds > maxDelay) {
            manager.retryDelaySeconds = 1;
            DiagnosticLogger diagnosticLogger = measurementContext.logger;
            MeasurementContext.checkInitialized(diagnosticLogger);
            diagnosticLogger.warning.logWithArgs(DiagnosticLogger.wrapArg(measurementContext.appInfo().getAppId()), DiagnosticLogger.wrapArg(th.toString()), "registerTriggerAsync failed. May try later. App ID, throwable");
            return;
        }
        DiagnosticLogger diagnosticLogger = measurementContext.logger;
        MeasurementContext.checkInitialized(diagnosticLogger);
        diagnosticLogger.warning.logFormatted("registerTriggerAsync failed. App ID, delay in seconds, throwable", DiagnosticLogger.wrapArg(measurementContext.appInfo().getAppId()), DiagnosticLogger.wrapArg(String.valueOf(manager.retryDelaySeconds)), DiagnosticLogger.wrapArg(th.toString()));
        int delay = manager.retryDelaySeconds;
        // The retry task is created once and then reused for every later failure.
        if (manager.retryTask == null) {
            manager.retryTask = new RetryTask(manager, measurementContext, 1);
        }
        // The delay is kept in seconds and scheduled in milliseconds.
        manager.retryTask.schedule(delay * 1000L);
        // Doubles the retry delay for the next failure
        int current = manager.retryDelaySeconds;
        manager.retryDelaySeconds = current + current;
    }

    /**
     * Success callback whose handling depends on kind. Kinds 15 and 17 turn the response into a
     * Bearer token and pass it on, kind 16 hands the enrollment response to the callback, and
     * other kinds just signal completion.
     */
    @Override
    public void h(o0_2 response) {
        switch (this.kind) {
            case 15:
                f0_2 callback = (f0_2) this.first;
                c3_2 tokenResponse = (c3_2) response;
                // Both fields must be non-empty to build a token. Otherwise the callback receives
                // an INTERNAL_SUCCESS_SIGN_OUT status instead of a token.
                if (!TextUtils.isEmpty(tokenResponse.a) && !TextUtils.isEmpty(tokenResponse.b)) {
                    ea_2 subscriberList = ((ea_2) ((AuthApiHolder) this.second).authApi);
                    // A long is derived from the response's a field through e6_2.l and stored in
                    // the token with both fields and the "Bearer" type.
                    long expiresIn = e6_2.l(tokenResponse.a);
                    a2_2 token = new a2_2(tokenResponse.b, tokenResponse.a, Long.valueOf(expiresIn), "Bearer");
                    // This holder is passed along as well, so later results come back to the same
                    // callback.
                    subscriberList.z(token, null, null, Boolean.FALSE, null, callback, this);
                    return;
                } else {
                    callback.zza(zzaq.zza("INTERNAL_SUCCESS_SIGN_OUT"));
                    return;
                }
            case 16:
                // Kind 16 keeps the callback in second and the request in first, the reverse of
                // kinds 15 and 17. zza_3 follows the same order.
                f0_2 enrollCallback = (f0_2) this.second;
                m2_2 enrollmentResponse = (m2_2) response;
                com.google.android.gms.internal.firebase_auth_api.n2_2 requestType = (com.google.android.gms.internal.firebase_auth_api.n2_2) this.first;
                // The request's runtime type decides which callback method receives the result.
                // For r2_2 the callback gets the response's a() value, and for t2_2 it gets the
                // whole response.
                if (requestType instanceof com.google.android.gms.internal.firebase_auth_api.r2_2) {
                    enrollCallback.zzb(enrollmentResponse.a());
                    return;
                } else if (requestType instanceof t2_2) {
                    enrollCallback.k(enrollmentResponse);
                    return;
                } else {
                    Errors.illegalArgument(PrefKeys.concat("startMfaEnrollmentRequest must be an instance of either StartPhoneMfaEnrollmentRequest or StartTotpMfaEnrollmentRequest but was ", requestType.getClass().getName(), "."));
                    return;
                }
            case 17:
                // Unlike kind 15, this path checks neither field for emptiness before building the
                // token.
                r1_2 firebaseUser = (r1_2) response;
                ea_2 subscriberList2 = ((ea_2) ((s9) this.second).d);
                long expiresIn2 = e6_2.l(firebaseUser.a);
                a2_2 refreshedToken = new a2_2(firebaseUser.b, firebaseUser.a, Long.valueOf(expiresIn2), "Bearer");
                subscriberList2.z(refreshedToken, null, null, Boolean.FALSE, null, (f0_2) this.first, this);
                return;
            default:
                // The response carries no data for this kind, and only the completion callback is
                // fired.
                Void unused = (Void) (Object) response;
                ((f0_2) this.first).zza();
                return;
        }
    }

    /**
     * Caches availability results in first, keyed by the client's minimum version, and returns the
     * stored value on a hit. On a miss it may reuse a cached result instead of asking the
     * availability checker in second.
     */
    public int resolveVersion(Context context, ApiClient client) {
        int i;

        Checks.notNull(context);
        Checks.notNull(client);
        int j = client.getMinVersion();
        SparseIntArray sparseIntArray = (SparseIntArray) this.first;
        // -1 marks an uncached version. The lock is released between this lookup and the miss path
        // below, so two threads missing together may both compute the value, and the later put
        // overwrites with the same kind of result.
        synchronized (sparseIntArray) {
            i = sparseIntArray.get(j, -1);
        }
        if (i != -1) {
            return i;
        }
        synchronized (sparseIntArray) {
            int i2 = 0;
            int i3 = 0;
            while (true) {
                if (i3 >= sparseIntArray.size()) {
                    i2 = -1;
                    break;
                }
                int keyAt = sparseIntArray.keyAt(i3);
                // Any cached higher version that resolved to 0 implies this lower one is also 0,
                // so the checker is skipped. For example, a cache of {20: 0} with j = 15 returns 0
                // and caches 15 as 0. With a cache of {10: 0} no key exceeds 15, so the checker is
                // called.
                if (keyAt > j && sparseIntArray.get(keyAt) == 0) {
                    break;
                }
                i3++;
            }
            if (i2 == -1) {
                i2 = ((ApiAvailability) this.second).getAvailability(context, j);
            }
            // Both fresh and inferred results are stored, so the next call for this version hits
            // the fast path.
            sparseIntArray.put(j, i2);
            return i2;
        }
    }

    /**
     * Needs the key size in first, set by setKeySize, and the variant parameters in second. A
     * missing value is reported through StateErrors, and the method returns null if that call
     * returns.
     */
    public i7 buildKeyFormat() {
        Integer num = (Integer) this.first;
        if (num == null) {
            StateErrors.illegalState("Key size is not set");
            return null;
        } else if (((b6_2) this.second) == null) {
            StateErrors.illegalState("Variant is not set");
            return null;
        } else {
            return new i7(num, (b6_2) this.second);
        }
    }

    /**
     * Has the same preconditions as buildKeyFormat, but produces the r8_2 result.
     */
    public r8_2 buildKeyTemplate() {
        Integer num = (Integer) this.first;
        if (num == null) {
            StateErrors.illegalState("Key size is not set");
            return null;
        } else if (((b6_2) this.second) == null) {
            StateErrors.illegalState("Variant is not set");
            return null;
        } else {
            return new r8_2(num, (b6_2) this.second);
        }
    }

    /**
     * Looks up the reverse direction in second. An absent key and a key mapped to null both throw,
     * so a null result never reaches the caller.
     */
    public Enum toEnum(Object obj) throws GeneralSecurityException {
        Object obj2 = ((Map) this.second).get(obj);
        if (obj2 != null) {
            return (Enum) obj2;
        }
        throw new GeneralSecurityException("Unable to convert object enum: ".concat(String.valueOf(obj)));
    }

    /**
     * Looks up the forward direction in first, and throws on a missing or null value just as
     * toEnum does.
     */
    public Object fromEnum(Enum enumR) throws GeneralSecurityException {
        Object obj = ((Map) this.first).get(enumR);
        if (obj != null) {
            return obj;
        }
        throw new GeneralSecurityException("Unable to convert proto enum: ".concat(String.valueOf(enumR)));
    }

    /**
     * For kind 9, renders the owner's simple name followed by the appended entries, for example
     * Owner{count=5, name=x}. The separator goes only between entries, so an empty list gives
     * Owner{}. Other kinds use Object.toString.
     */
    public String toString() {
        switch (this.kind) {
            case 9:
                String simpleName = this.second.getClass().getSimpleName();
                StringBuilder sb2 = new StringBuilder(simpleName.length() + 100);
                sb2.append(simpleName);
                sb2.append('{');
                ArrayList arrayList = (ArrayList) this.first;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    sb2.append((String) arrayList.get(i));
                    if (i < size - 1) {
                        sb2.append(", ");
                    }
                }
                sb2.append('}');
                return sb2.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Only kind 21 accepts 16 or 32 bytes. Every other kind accepts 32, 48 or 64. For example, 24
     * is rejected for all kinds, and 16 is rejected for all kinds except 21.
     */
    public void setKeySize(int i) throws InvalidAlgorithmParameterException {
        switch (this.kind) {
            case 21:
                if (i != 16 && i != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", new Object[]{i}));
                }
                break;
            default:
                if (i != 32 && i != 48 && i != 64) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported", new Object[]{i}));
                }
                break;
        }
        // Stored only after validation, so a rejected size leaves any earlier size in place.
        this.first = Integer.valueOf(i);
    }

    /**
     * Serializes the keyset with keyset.c() and za_2.r and stores it under the key name held in
     * second. commit writes synchronously and returns false on failure, which is then reported
     * through StorageErrors.
     */
    public void persist(dh_2 keyset) {
        if (((SharedPreferences.Editor) this.first).putString((String) this.second, za_2.r(keyset.c())).commit()) {
            return;
        }
        StorageErrors.report("Failed to write to SharedPreferences");
    }

    /**
     * Routes an error string to the same callback slot that h uses for each kind, wrapped as a
     * status by zzaq.zza. The default kind forwards the raw string to the object in second.
     */
    @Override
    public void zza_3(String str) {
        switch (this.kind) {
            case 15:
                ((f0_2) this.first).zza(zzaq.zza(str));
                return;
            case 16:
                ((f0_2) this.second).zza(zzaq.zza(str));
                return;
            case 17:
                ((f0_2) this.first).zza(zzaq.zza(str));
                return;
            default:
                ((com.google.android.gms.internal.firebase_auth_api.i_2) this.second).zza_3(str);
                return;
        }
    }

    /**
     * A null status means success, and the result is set directly. A failure becomes a
     * multi-factor exception when the request has multi-factor data, a collision exception for
     * certain codes when the request carries a credential, and otherwise the generic exception
     * that h0_2.a builds from the status.
     */
    public void completeTask(Object obj, Status status) {
        r0_2 request = (r0_2) this.first;
        // Checked before any branch, so every outcome has a completion source to report to.
        Checks.notNull((TaskCompletionSource) this.second, "completion source cannot be null");
        if (status == null) {
            ((TaskCompletionSource) this.second).setResult(obj);
        } else if (request.p != null) {
            FirebaseAuth instance = FirebaseAuth.getInstance(request.c);
            TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.second;
            g_2 firebaseMultiFactorError = request.p;
            FirebaseUser firebaseUser = null;
            // A user is attached only for the two reauthentication operations, and it stays null
            // otherwise.
            if ("reauthenticateWithCredential".equals(request.zza()) || "reauthenticateWithCredentialWithData".equals(request.zza())) {
                firebaseUser = request.d;
            }
            SparseArray sparseArray = h0_2.a;
            // getClass throws NullPointerException on a null receiver, so these two calls reject a
            // null auth instance or error before the exception is built.
            instance.getClass();
            firebaseMultiFactorError.getClass();
            Pair pair = (Pair) h0_2.a.get(17078);
            taskCompletionSource.setException(new FirebaseAuthMultiFactorException((String) pair.first, (String) pair.second, zzaj.zza(firebaseMultiFactorError, instance, firebaseUser)));
        } else {
            AuthCredential authCredential = request.n;
            if (authCredential != null) {
                String email = request.o;
                int code = status.a;
                FirebaseException exception;
                // Collision codes carry the credential and email on the exception
                if (code != 17012 && code != 17007 && code != 17025) {
                    exception = h0_2.a(status);
                } else {
                    // When the code has no entry in the table, the message falls back to the
                    // default text instead of failing.
                    Pair pair = (Pair) h0_2.a.get(code);
                    String message = h0_2.c(pair != null ? (String) pair.second : "An internal error has occurred.", status);
                    exception = new FirebaseAuthUserCollisionException(h0_2.b(code), message).zza(authCredential).zza(email);
                }
                ((TaskCompletionSource) this.second).setException(exception);
            } else {
                ((TaskCompletionSource) this.second).setException(h0_2.a(status));
            }
        }
    }

    /**
     * Returns an identifier byte array chosen by kind: for kind 24 from the curve in first, and
     * otherwise from the HMAC name in the parameters held in first. Unmatched inputs are reported
     * through StateErrors, and the method returns null if that call returns.
     */
    public byte[] getHpkeId() {
        switch (this.kind) {
            case 24:
                switch ((si) this.first) {
                    case NIST_P256:
                        return z9_2.c;
                    case NIST_P384:
                        return z9_2.d;
                    case NIST_P521:
                        return z9_2.e;
                    default:
                        StateErrors.illegalState("Could not determine HPKE KEM ID");
                        return null;
                }
            default:
                // Each HMAC name maps to its own KDF identifier. The result is only used to decide
                // whether a KEM identifier can be returned.
                String str = ((b6_2) this.first).b;
                byte[] kdfId;
                switch (str) {
                    case "HmacSha256":
                        kdfId = z9_2.f;
                        break;
                    case "HmacSha384":
                        kdfId = z9_2.g;
                        break;
                    case "HmacSha512":
                        kdfId = z9_2.h;
                        break;
                    default:
                        StateErrors.illegalState("Could not determine HPKE KDF ID");
                        return null;
                }
                // Only the HmacSha256 KDF has a matching KEM ID
                if (Arrays.equals(kdfId, z9_2.f)) {
                    return z9_2.b;
                }
                StateErrors.illegalState("Could not determine HPKE KEM ID");
                return null;
        }
    }
}
