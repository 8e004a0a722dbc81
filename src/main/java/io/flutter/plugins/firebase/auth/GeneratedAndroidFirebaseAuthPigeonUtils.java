/*
 * Compares and hashes values that cross a platform channel by content rather than identity, and
 * packs call outcomes into reply lists. deepEquals walks arrays, lists and maps element by
 * element, and treats -0.0 as equal to 0.0 and NaN as equal to NaN for both float and double.
 * deepHash applies the same normalisation, so values that deepEquals accepts also hash alike.
 * wrapResult and wrapError build the success and failure lists that are sent back. All access goes
 * through the single INSTANCE, since the constructor is private.
 */
package io.flutter.plugins.firebase.auth;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import collections.ListUtils;

final class GeneratedAndroidFirebaseAuthPigeonUtils {
  public static final GeneratedAndroidFirebaseAuthPigeonUtils INSTANCE =
      new GeneratedAndroidFirebaseAuthPigeonUtils();

  private GeneratedAndroidFirebaseAuthPigeonUtils() {}

  /**
   * Tests the type pairs in a fixed order, and only takes a branch when both arguments are the
   * same kind. Mixed pairs such as int[] against long[], or a List against an Object[], fall
   * through to equals and so normally compare unequal. Example: new double[]{-0.0} against new
   * double[]{0.0} gives true, through the double[] branch and doubleEquals.
   */
  public boolean deepEquals(Object array1, Object array2) {
    if (array1 == array2) {
      return true;
    } else if (array1 == null || array2 == null) {
      return false;
    } else if (array1 instanceof byte[] && array2 instanceof byte[]) {
      return Arrays.equals((byte[]) array1, (byte[]) array2);
    } else if (array1 instanceof int[] && array2 instanceof int[]) {
      return Arrays.equals((int[]) array1, (int[]) array2);
    } else if (array1 instanceof long[] && array2 instanceof long[]) {
      return Arrays.equals((long[]) array1, (long[]) array2);
    } else if (array1 instanceof double[] && array2 instanceof double[]) {
      double[] a1 = (double[]) array1;
      double[] a2 = (double[]) array2;
      if (a1.length != a2.length) {
        return false;
      }
      // The lengths already match, so index i is valid in both arrays, and the first unequal
      // element ends the check.
      for (int i = 0; i < a1.length; i++) {
        if (!doubleEquals(a1[i], a2[i])) {
          return false;
        }
      }
      return true;
    } else if (array1 instanceof float[] && array2 instanceof float[]) {
      float[] a1 = (float[]) array1;
      float[] a2 = (float[]) array2;
      if (a1.length != a2.length) {
        return false;
      }
      for (int i = 0; i < a1.length; i++) {
        if (!floatEquals(a1[i], a2[i])) {
          return false;
        }
      }
      return true;
    } else if (array1 instanceof Object[] && array2 instanceof Object[]) {
      Object[] a1 = (Object[]) array1;
      Object[] a2 = (Object[]) array2;
      if (a1.length != a2.length) {
        return false;
      }
      // Recurses so that nested arrays, lists and maps inside an Object[] are also compared by
      // content.
      for (int i = 0; i < a1.length; i++) {
        if (!deepEquals(a1[i], a2[i])) {
          return false;
        }
      }
      return true;
    } else if (array1 instanceof List && array2 instanceof List) {
      List a1 = (List) array1;
      List a2 = (List) array2;
      if (a1.size() != a2.size()) {
        return false;
      }
      Iterator ita = a1.iterator();
      Iterator itb = a2.iterator();
      // Both iterators run out together because the sizes were checked first, so the loop walks
      // list order pairwise.
      while (ita.hasNext() && itb.hasNext()) {
        if (!deepEquals(ita.next(), itb.next())) {
          return false;
        }
      }
      return true;
    } else if (array1 instanceof Map && array2 instanceof Map) {
      Map a1 = (Map) array1;
      Map a2 = (Map) array2;
      if (a1.size() != a2.size()) {
        return false;
      }
      // Scans every entry of a2 for each key of a1 instead of calling a2.get. This lets array keys
      // match by content, at quadratic cost. found stays false when no key matches, or when the
      // first matching key has a different value.
      for (Object entryA : a1.entrySet()) {
        Map.Entry e = (Map.Entry) entryA;
        Object key = e.getKey();
        boolean found = false;
        for (Object entryB : a2.entrySet()) {
          Map.Entry c = (Map.Entry) entryB;
          if (deepEquals(key, c.getKey())) {
            found = deepEquals(e.getValue(), c.getValue());
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    } else if (array1 instanceof Double && array2 instanceof Double) {
      // The boxes are unboxed so that doubleEquals decides. Double.equals would report 0.0 and
      // -0.0 as different.
      return doubleEquals((double) array1, (double) array2);
    } else if (array1 instanceof Float && array2 instanceof Float) {
      return floatEquals((float) array1, (float) array2);
    }
    return array1.equals(array2);
  }

  /**
   * d1 == 0.0 is also true for -0.0, so both zeros become +0.0. NaN never equals itself with ==,
   * so it needs its own test.
   */
  public boolean doubleEquals(double d1, double d2) {
    if (d1 == 0.0) {
      d1 = 0.0;
    }
    if (d2 == 0.0) {
      d2 = 0.0;
    }
    return d1 == d2 || (Double.isNaN(d1) && Double.isNaN(d2));
  }

  /**
   * Mirrors the branches of deepEquals. A null value hashes to 0. Arrays and lists fold their
   * elements as 31 * result + element, starting from 1, so order matters.
   */
  public int deepHash(Object o) {
    if (o == null) {
      return 0;
    } else if (o instanceof byte[]) {
      return Arrays.hashCode((byte[]) o);
    } else if (o instanceof int[]) {
      return Arrays.hashCode((int[]) o);
    } else if (o instanceof long[]) {
      return Arrays.hashCode((long[]) o);
    } else if (o instanceof double[]) {
      int result = 1;
      for (double d : ((double[]) o)) {
        result = 31 * result + doubleHash(d);
      }
      return result;
    } else if (o instanceof float[]) {
      int result = 1;
      for (float f : ((float[]) o)) {
        result = 31 * result + floatHash(f);
      }
      return result;
    } else if (o instanceof Object[]) {
      int result = 1;
      for (Object element : ((Object[]) o)) {
        result = 31 * result + deepHash(element);
      }
      return result;
    } else if (o instanceof List) {
      int result = 1;
      for (Object element : ((List) o)) {
        result = 31 * result + deepHash(element);
      }
      return result;
    } else if (o instanceof Map) {
      // The entry terms are summed, so the result does not depend on the map's iteration order.
      // This matches the order-free comparison in deepEquals.
      int result = 0;
      for (Object entry : ((Map) o).entrySet()) {
        result += (31 * deepHash(((Map.Entry) entry).getKey())) ^ deepHash(((Map.Entry) entry).getValue());
      }
      return result;
    } else if (o instanceof Double) {
      return doubleHash((double) o);
    } else if (o instanceof Float) {
      return floatHash((float) o);
    }
    return o.hashCode();
  }

  public int doubleHash(double d) {
    if (d == 0.0) {
      d = 0.0;
    }
    // doubleToLongBits gives every NaN the same bit pattern, and the earlier step turns -0.0 into
    // 0.0. The high and low 32 bits are then XOR-folded into an int.
    long doubleBits = Double.doubleToLongBits(d);
    return (int) (doubleBits ^ (doubleBits >>> 32));
  }

  /**
   * Same rules as doubleEquals, applied at float precision.
   */
  public boolean floatEquals(float f1, float f2) {
    if (f1 == 0.0f) {
      f1 = 0.0f;
    }
    if (f2 == 0.0f) {
      f2 = 0.0f;
    }
    return f1 == f2 || (Float.isNaN(f1) && Float.isNaN(f2));
  }

  public int floatHash(float f) {
    if (f == 0.0f) {
      f = 0.0f;
    }
    // floatToIntBits also collapses every NaN to one bit pattern, so all NaNs hash alike.
    return Float.floatToIntBits(f);
  }

  /**
   * Builds a three-element failure list of code, message and details. A FlutterError supplies
   * these itself. Any other Throwable gives its simple class name, its toString, and a string that
   * joins its cause with the full stack trace.
   */
  public List<Object> wrapError(Throwable exception) {
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      return ListUtils.listOf(error.getCode(), error.getMessage(), error.getDetails());
    } else {
      return ListUtils.listOf(
          exception.getClass().getSimpleName(),
          exception.toString(),
          "Cause: "
              + exception.getCause()
              + ", Stacktrace: "
              + Log.getStackTraceString(exception));
    }
  }

  /**
   * Wraps a successful value as the only element of the reply list.
   */
  public List<Object> wrapResult(Object result) {
    return ListUtils.singletonList(result);
  }
}
