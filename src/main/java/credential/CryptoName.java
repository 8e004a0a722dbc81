/*
 * Reports the API name crypto for an ApiReport.
 */
package credential;

import hc.ApiReport;

public final class CryptoName extends ApiReport {

    @Override
    public final String getApiName() {
        return "crypto";
    }
}
