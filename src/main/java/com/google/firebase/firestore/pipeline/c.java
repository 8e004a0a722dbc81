/*
 * Hands the stored UserDataReader to a stage builder: index 0 passes a GenericArg to RawStage.a,
 * and any other index passes an Ordering to SortStage.a.
 */
package com.google.firebase.firestore.pipeline;

import com.google.firebase.firestore.UserDataReader;

import functions.ValueTransform;

public final class c implements ValueTransform {

  public final int a;

  public final UserDataReader b;

  public c(UserDataReader userDataReader, int index) {
    this.a = index;
    this.b = userDataReader;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.a) {
      case 0:
        return RawStage.a(this.b, (GenericArg) obj);
      default:
        return SortStage.a(this.b, (Ordering) obj);
    }
  }
}
