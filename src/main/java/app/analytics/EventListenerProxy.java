/*
 * Client-side proxy for EventListener2 over a binder; the constructor hands the binder, descriptor
 * and code unchanged to its base class, and sendEvent passes the event parcel through base-class
 * helpers, letting RemoteException propagate.
 */
package app.analytics;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.p5_2;
import com.google.android.gms.internal.measurement.r5_2;

public final class EventListenerProxy extends p5_2 implements EventListener2 {
    @Override
    public final void sendEvent(EventParcel eventParcel) throws RemoteException {
        Parcel parcel = J();
        r5_2.b(parcel, eventParcel);
        L(parcel);
    }

    public EventListenerProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}
