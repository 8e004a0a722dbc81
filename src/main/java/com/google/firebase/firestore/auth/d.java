/*
 * Connects two callback interfaces in one class, with field a choosing the behaviour. invoke
 * forwards to a PlayerListener: in mode 1 the stored Timeline's timeline field and the index go to
 * onTimelineChanged; in any other mode the stored MediaItem and index go to onMediaItemTransition.
 * then passes the stored provider, index and finished task to FirebaseAuthCredentialsProvider.a.
 */
package com.google.firebase.firestore.auth;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import l1.MediaItem;
import l1.PlayerListener;

import o1.TaskContinuation;

import s1.Timeline;

public final /* synthetic */ class d implements Continuation, TaskContinuation {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object c;
    public final /* synthetic */ int b;

    /**
     * The arguments are stored in a different order than they are given: mode goes to a, target to
     * c, index to b.
     */
    public /* synthetic */ d(Object target, int index, int mode) {

        this.a = mode;
        this.c = target;
        this.b = index;
    }

    public void invoke(Object obj) {
        switch (this.a) {
            case 1:
                Timeline timeline = (Timeline) this.c;
                int i = this.b;
                ((PlayerListener) obj).onTimelineChanged(timeline.timeline, i);
                return;
            default:
                MediaItem mediaItem = (MediaItem) this.c;
                int index = this.b;
                ((PlayerListener) obj).onMediaItemTransition(mediaItem, index);
                return;
        }
    }

    public Object then(Task task) {
        return FirebaseAuthCredentialsProvider.a((FirebaseAuthCredentialsProvider) this.c, this.b, task);
    }
}
