/*
 * Sends credential report events through one ReportClient held in a static field and shared by
 * every instance. The client is created on the first event and tagged UCS_CREDENTIAL, with log tag
 * Credential.
 */
package credential;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.report.BaseReporter;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.credential.outer.HACapability;

import gc.ReportClient;
import hc.ReportEvent;

public final class CredentialReporter extends BaseReporter implements HACapability {

    public static ReportClient reporter = null;

    public CredentialReporter(String oobeEventId, ReportOption reportOption) {
        super(oobeEventId, reportOption);
    }

    @Override
    public String getReporterTag() {
        return "UCS_CREDENTIAL";
    }

    @Override
    public void onEvent(Context context, String str, ReportEvent event) {
        // Locking on the class guards the static reporter, so concurrent first events create only
        // one client; if getInstance returns null, the event is dropped and creation is tried
        // again on the next event.
        synchronized (CredentialReporter.class) {
            ReportClient current = reporter;
            if (current == null) {
                reporter = BaseReporter.getInstance(context, getReporterTag(), getLogTag());
            }
            ReportClient instance = reporter;
            if (instance != null) {
                setOobeCheck(instance);
                reporter.report(context, event);
            }
        }
    }

    @Override
    public String getLogTag() {

        return "Credential";
    }
}
