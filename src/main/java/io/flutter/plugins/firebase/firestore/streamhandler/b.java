/*
 * Forwards Android callbacks to one Flutter event sink. A Location becomes a success event through
 * LocationMaps.toMap, and a numeric error code becomes an error event whose code and message both
 * come from TextFormat. Bundle-load progress is sent as a success event. The sink and kind are
 * final and set only in the constructor, so the callbacks share no changing state and need no call
 * order.
 */
package io.flutter.plugins.firebase.firestore.streamhandler;

import android.location.Location;

import com.baseflow.geolocator.GeolocatorLocationService;
import com.google.firebase.firestore.LoadBundleTaskProgress;
import com.google.firebase.firestore.OnProgressListener;

import io.flutter.plugin.common.EventChannel;

import errors.TextFormat;

import failures.ErrorListener;

import geo.LocationMaps;

import positions.PositionListener;

/**
 * One listener type serves several callback interfaces; kind selects a branch, and each branch
 * sends the same output.
 */
public final class b implements OnProgressListener, PositionListener, ErrorListener {
   /**
    * onError tests kind for 2 and onLocation tests it for 1, while onProgress never reads it.
    */
   public final int kind;
   public final EventChannel.EventSink sink;

   public b(EventChannel.EventSink sink, int kind) {
      this.kind = kind;
      this.sink = sink;
   }

   @Override
   public void onError(int code) {
      EventChannel.EventSink sink = this.sink;
      switch (this.kind) {
      case 2: {
         int serviceState = GeolocatorLocationService.k;
         // The third argument, the error details, is null in both branches.
         sink.error(TextFormat.code(code), TextFormat.description(code), null);
         return;
      }
      default:
         sink.error(TextFormat.code(code), TextFormat.description(code), null);
         return;
      }
   }

   @Override
   public void onLocation(Location location) {
      EventChannel.EventSink sink = this.sink;
      switch (this.kind) {
      case 1: {
         int serviceState = GeolocatorLocationService.k;
         // The location is converted to a map before sending, not passed as it is.
         sink.success(LocationMaps.toMap(location));
         return;
      }
      default:
         sink.success(LocationMaps.toMap(location));
         return;
      }
   }

   @Override
   public void onProgress(Object progress) {
      // progress must be a LoadBundleTaskProgress, or the cast throws before anything is sent.
      this.sink.success((LoadBundleTaskProgress) progress);
   }
}
