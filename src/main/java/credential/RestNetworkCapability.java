/*
 * Provides the network capability for credential requests through the platform's REST client.
 * initConfig has to run first: it initializes NetworkKit, loads the SSL settings, builds an HTTP
 * client whose connect and call timeouts both take connectTimeout and whose connection retries
 * take maxRetryTimes, and then creates the REST API service kept in restApi.
 */
package credential;

import android.content.Context;

import com.google.android.gms.internal.measurement.f2_2;
import com.huawei.hms.network.NetworkKit;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.restclient.RestClient;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkCapability;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkRequest;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkResponse;

import e8.MessageBuilders;
import ha.ErrorFactory;
import m1.SslSettings;
import sb.ContextTrustManager;
import sb.SslSocketFactories;

public final class RestNetworkCapability implements NetworkCapability {

    public Context context;

    private RemoteRestApi restApi;

    @Override
    public void initConfig(int connectTimeout, int maxRetryTimes) {
        try {
            NetworkKit.init(context, new NetworkInitCallback());
            SslSettings.load();
            // The SSL socket factory is built from the settings loaded just above and paired with
            // a trust manager built from the same context.
            RestClient restClient = new RestClient.Builder()
                    .httpClient(new HttpClient.Builder()
                            .connectTimeout(connectTimeout)
                            .callTimeout(connectTimeout)
                            .sslSocketFactory(SslSocketFactories.create(context, SslSettings.current()), new ContextTrustManager(context))
                            .retryTimeOnConnectionFailure(maxRetryTimes)
                            .build())
                    .build();
            // The created service is kept for the requests.
            restApi = restClient.create(RemoteRestApi.class);
        } catch (Exception e) {
            // Any failure becomes a report-style error with code 2001.
            String message = f2_2.m(e, MessageBuilders.start("RemoteRestClient init failed, "));
            // The error from ErrorFactory is rethrown through sneakyThrow, so initConfig needs no
            // throws clause even when that error is checked.
            throw sneakyThrow(ErrorFactory.create("RemoteRestClient", message, new Object[0], 2001L, message));
        }
    }

    @Override
    public NetworkResponse get(NetworkRequest request) {
        NetworkResponse networkResponse = new NetworkResponse();
        request.getUrl();
        request.getHeaders();
        throw new NullPointerException();
    }

    @Override
    public NetworkResponse post(NetworkRequest request) {
        NetworkResponse networkResponse = new NetworkResponse();
        request.getUrl();
        request.getHeaders();
        request.getBody();
        throw new NullPointerException();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // whatever T is.
        throw (T) thrown;
    }
}
