/*
 * Implements several unrelated callbacks over one untyped target object, and each method casts
 * target to the type it needs, so the object must be built with the matching target. As a
 * UrlProvider it asks a GrsClient target for service addresses. As a listener callback it drives a
 * MergingPeriod: each finished child lowers a pending count, and the last one joins all the
 * children's groups and signals onPrepared. As an activity-recognition callback it writes the most
 * probable activity type into an ActivityTracker.
 */
package credential;

import android.util.SparseArray;

import com.huawei.hms.framework.network.grs.GrsClient;
import com.huawei.hms.location.entity.activity.ActivityRecognitionResult;
import com.huawei.hms.location.entity.activity.DetectedActivity;
import com.huawei.location.base.activity.callback.ARCallback;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;

import ea.LocationLogger;
import i2.ListenerUpdateCallback;
import i2.MediaGroupArray;
import i2.Subscription;
import i2.UpdateSource;
import protocol.LinkedCache;

import java.util.UUID;

import l1.MediaGroup;
import l1.UuidConstants;
import x1.PendingRequest;
import x1.SdmState;
import y1.ChildPeriod;
import y1.MergingPeriod;
import ya.ActivityTracker;

public final class CredentialServiceCallbacks implements UrlProvider, ListenerUpdateCallback, ARCallback {

    public Object target;

    /**
     * Kind 8 gives an empty SparseArray target; any other kind gives a LinkedCache built with 5,
     * 1.0F and false.
     */
    public CredentialServiceCallbacks(int kind) {
        switch (kind) {
            case 8:
                target = new SparseArray<>();
                return;
            default:
                target = new LinkedCache(5, 1.0F, false);
                return;
        }
    }

    public CredentialServiceCallbacks(Object target) {
        this.target = target;
    }

    /**
     * Leaves target null, so it must be set before any method that casts and uses it.
     */
    public CredentialServiceCallbacks() {
    }

    @Override
    public String rootUrl() {
        // If the ROOT lookup returns X, the result is X/tsms/v2/credentials.
        return queryGrsUrl("ROOT") + "/tsms/v2/credentials";


    }

    @Override
    public String cdnUrl() {
        return queryGrsUrl("CDN") + "tsms/ucscomponent/ucscomponent.jws";
    }

    @Override
    public String haUrl() {
        return queryGrsUrl("HA");
    }

    public String queryGrsUrl(String str) {
            // Looks up the address for the given key under the service name com.huawei.tsms and
            // logs it; target must be a GrsClient or the cast throws ClassCastException.
            String url = ((GrsClient) this.target).synGetGrsUrl("com.huawei.tsms", str);
            LogUcs.i("InnerGrsUrlImpl", "synGetGrsUrl : {0}", url);
            return url;
    }

    public UUID getServiceUuid() {
        return UuidConstants.DEFAULT_UUID;
    }

    public int getPriority() {
        return 1;
    }

    public void onSubscribe(Subscription subscription) {

    }

    public SdmState getSdmState() {
        return (SdmState) this.target;
    }

    @Override
    public void onListenerUpdate(UpdateSource source) {
        ChildPeriod child = (ChildPeriod) source;
        MergingPeriod period = (MergingPeriod) this.target;
        // An update from any child just asks the period's callback to continue loading the whole
        // period.
        period.callback.onContinueRequested(period);

    }

    public void mergeTracks() {
        MergingPeriod period = (MergingPeriod) this.target;
        // Each call marks one child as done; merging happens only once the count reaches zero or
        // below.
        int remaining = period.pendingCount - 1;
        period.pendingCount = remaining;
        if (remaining <= 0) {
            int childCount = period.children.length;
            int childIndex = 0;
            int total = 0;
            // The first pass sizes the output array: with children holding 2 and 3 groups, total
            // is 5.
            for (int i = 0; i < childCount; i++) {
                ChildPeriod[] children = period.children;
                ChildPeriod child = children[i];
                child.ensurePrepared();
                total += child.groups.length;
            }
            MediaGroup[] groups = new MediaGroup[total];
            ChildPeriod[] children = period.children;
            int length = children.length;
            int groupIndex = 0;
            // The second pass copies groups in child order, so child 0's groups come first and
            // groupIndex runs from 0 to total minus 1.
            while (childIndex < length) {
                ChildPeriod child = children[childIndex];
                child.ensurePrepared();
                int count = child.groups.length;
                for (int j = 0; j < count; j++) {
                    child.ensurePrepared();
                    groups[groupIndex] = child.groups.get(j);
                    groupIndex += 1;
                }
                childIndex += 1;
            }
            period.mergedGroups = new MediaGroupArray(groups);
            // onPrepared is called only after mergedGroups is set, so the callback sees the merged
            // array.
            period.callback.onPrepared(period);
        }
    }

    public PendingRequest getPendingRequest() {
        return null;
    }

    public void onUnsubscribe(Subscription subscription) {

    }

    @Override
    public void onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
        ActivityTracker tracker = (ActivityTracker) this.target;
        LocationLogger.log("SDMSupportManager", "onActivityRecognition");
        // Null results and empty or missing activity lists are ignored; only the first and
        // possibly the second probable activity are read.
        if (activityRecognitionResult != null && activityRecognitionResult.getProbableActivities() != null && activityRecognitionResult.getProbableActivities().size() > 0) {
            DetectedActivity detectedActivity = (DetectedActivity) activityRecognitionResult.getProbableActivities().get(0);
            if (detectedActivity != null) {
                tracker.activityType = detectedActivity.getType();
            }
            // When the top entry's type is 2 and a second entry exists, the second entry's type
            // replaces it.
            if (tracker.activityType == 2 && activityRecognitionResult.getProbableActivities().size() > 1 && detectedActivity != null) {
                tracker.activityType = ((DetectedActivity) activityRecognitionResult.getProbableActivities().get(1)).getType();
            }
        }
    }
}
