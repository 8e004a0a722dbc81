/*
 * Fetches a credential by copying this object's client, context, key store and network capability
 * into a params object, handing that to a requester along with the root URL, app id, content type
 * and residual key id, and returning what the requester produces. Whether the request succeeds or
 * throws, it then records in keyType, as a string, which key type the requester ended on. All
 * fields must be set before calling, since urlProvider is dereferenced and the others are copied
 * as they are.
 */
package credential;

import android.content.Context;

import cg.CredentialRequester;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.credential.Credential;
import com.huawei.wisesecurity.ucs.credential.CredentialClient;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkCapability;

import m8.CredentialKeyStore;
import ud.CredentialParams;

public final class CredentialFetcher {

    public Context context;

    public CredentialClient credentialClient;

    public CredentialKeyStore keyStore;

    public String keyType;

    public String appId;

    public UrlProvider urlProvider;

    public NetworkCapability networkCapability;

    public Credential fetchCredential(int keyAgreeMode, String contentType, String residualCredentialKid) throws UcsException {
        CredentialParams builder = new CredentialParams(6);
        ((CredentialParams) builder).credentialClient = credentialClient;
        ((CredentialParams) builder).context = context;
        ((CredentialParams) builder).keyStore = keyStore;
        ((CredentialParams) builder).networkCapability = networkCapability;

        CredentialRequester requester = new CredentialRequester(builder);

        try {
            // The requester is also passed as the last argument to its own request method.
            return requester.request(keyAgreeMode, urlProvider.rootUrl(), appId, contentType, residualCredentialKid, requester);
        } finally {
            // Runs in finally so keyType matches the requester's index even when request throws;
            // index 0 maps to Kid, 1 to AndroidKS, 2 to AndroidKS_EC, 3 to Huks_EC, and any other
            // value to an empty string.
            int i = requester.keyTypeIndex;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i == 3) {
                            keyType = "Huks_EC";
                        } else {
                            keyType = "";
                        }
                    } else {
                        keyType = "AndroidKS_EC";
                    }
                } else {
                    keyType = "AndroidKS";
                }
            } else {
                keyType = "Kid";
            }

        }

    }
}
