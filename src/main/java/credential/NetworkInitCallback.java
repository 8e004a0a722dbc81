/*
 * An empty NetworkKit callback, passed when the network kit is initialized.
 */
package credential;

import com.huawei.hms.network.NetworkKit;

public final class NetworkInitCallback extends NetworkKit.Callback {
}
