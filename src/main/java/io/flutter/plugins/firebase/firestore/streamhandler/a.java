/*
 * Receives Firestore snapshot listener callbacks and passes each one to a stream handler chosen by
 * kind. Kind 0 casts the value to a DocumentSnapshot for DocumentSnapshotsStreamHandler, and any
 * other kind casts it to a QuerySnapshot for QuerySnapshotsStreamHandler. The error and the stored
 * event sink are passed along in both cases.
 */
package io.flutter.plugins.firebase.firestore.streamhandler;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import io.flutter.plugin.common.EventChannel;

public final class a implements EventListener {
   public final int kind;
   public final EventChannel.StreamHandler handler;
   public final EventChannel.EventSink sink;

   public a(EventChannel.StreamHandler handler, EventChannel.EventSink sink, int kind) {
      this.kind = kind;
      this.handler = handler;
      this.sink = sink;
   }

   @Override
   public void onEvent(Object value, FirebaseFirestoreException error) {
      // The handler given to the constructor must match the kind, otherwise the cast throws
      // ClassCastException on the first event.
      switch (this.kind) {
      case 0:
         DocumentSnapshotsStreamHandler.a((DocumentSnapshotsStreamHandler) this.handler, this.sink, (DocumentSnapshot) value, error);
         return;
      default:
         QuerySnapshotsStreamHandler.a((QuerySnapshotsStreamHandler) this.handler, this.sink, (QuerySnapshot) value, error);
         return;
      }
   }
}
