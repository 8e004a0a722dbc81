/*
 * Binder interface with one call, sendEvent, which may fail with RemoteException.
 */
package app.analytics;

import android.os.IInterface;
import android.os.RemoteException;

public interface EventListener2 extends IInterface {
    void sendEvent(EventParcel eventParcel) throws RemoteException;
}
