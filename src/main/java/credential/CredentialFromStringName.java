/*
 * Reports the API name credentialFromString for an ApiReport.
 */
package credential;

import hc.ApiReport;

public final class CredentialFromStringName extends ApiReport {

    @Override
    public final String getApiName() {
        return "credentialFromString";
    }
}
