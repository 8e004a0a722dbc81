/*
 * One Comparator class serves many orderings, chosen by the mode passed to the constructor.
 * compare casts both arguments to the types that mode expects, so other types raise
 * ClassCastException. Some modes delegate to static comparison helpers, and the rest compare
 * fields inline. Mode 14 creates further instances in modes 17 and 18 to pick and compare maxima
 * within lists, so those two modes must stay consistent with it.
 */
package com.google.firebase.firestore.model;

import bc.NumberComparator;

import com.google.firebase.firestore.core.FieldFilter;
import com.google.firebase.firestore.util.AsyncQueue;
import com.google.firebase.firestore.util.Util;
import com.huawei.hms.locationSdk.r;
import com.huawei.hms.locationSdk.s_2;

import e2.Entry;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import l1.Format;

import l2.Component;
import l2.Constraint;
import l2.Field;
import l2.Policy;
import l2.Segment;

import m2.Rank;

import n8.Comparison;
import n8.Order;
import n8.Ordering2;

import o3.Bucket;

import w1.Snapshot;

import w3.Slot;
import w3.Timestamp;

import z1.Key;

public final class a implements Comparator {

    public final /* synthetic */ int a;

    public /* synthetic */ a(int mode) {

        this.a = mode;
    }

    public final int compare(Object first, Object second) {
        switch (this.a) {
            case 0:
                return Document.a((Document) first, (Document) second);
            case 1:
                return ((DocumentKey) first).compareTo((DocumentKey) second);
            case 2:
                return FieldIndex.a((FieldIndex) first, (FieldIndex) second);
            case 3:
                return FieldIndex.IndexOffset.a((MutableDocument) first, (MutableDocument) second);
            case 4:
                return TargetIndexMatcher.a((FieldFilter) first, (FieldFilter) second);
            case 5:
                return AsyncQueue.a((AsyncQueue.DelayedTask) first, (AsyncQueue.DelayedTask) second);
            case 6:
                return Util.a((Comparable) first, (Comparable) second);
            case 7:
                return r.c((s_2) first, (s_2) second);
            case 8:
                return r.d((s_2) first, (s_2) second);
            case 9:
                Entry entry = (Entry) first;
                Entry entry2 = (Entry) second;
                return NumberComparator.compare(entry.item.order, entry2.item.order);
            case 10:
                byte[] bArr = (byte[]) first;
                byte[] bArr2 = (byte[]) second;
                // Length decides first, so a shorter array sorts before a longer one whatever its
                // content: {9} against {1, 2} gives 1 - 2 = -1.
                if (bArr.length != bArr2.length) {
                    return bArr.length - bArr2.length;
                }
                for (int i = 0; i < bArr.length; i++) {
                    // Bytes are compared as signed Java values, so {-1} against {1} gives -2,
                    // putting the negative byte first.
                    int div = bArr[i];
                    int div2 = bArr2[i];
                    if (div != div2) {
                        return div - div2;
                    }
                }
                return 0;
            case 11:
                Format format = (Format) first;
                // The arguments are subtracted in reverse, so higher scores sort first: a first
                // score of 5 and a second of 3 give 3 - 5 = -2.
                return ((Format) second).score - format.score;
            case 12:
                Integer num = (Integer) first;
                Integer num2 = (Integer) second;

                int intValue = num;
                int i;
                // -1 sorts before every other value and equals only itself: (-1, 4) gives -1, (4,
                // -1) gives 1, and (7, 4) gives 3.
                if (intValue == -1) {
                    return num2.intValue() == -1 ? 0 : -1;
                }
                if (num2.intValue() == -1) {
                    i = 1;
                } else {
                    i = num.intValue() - num2.intValue();
                }
                return i;
            case 13:
                List list = (List) first;
                List list2 = (List) second;
                // Only the first element of each list is compared, so an empty list throws
                // IndexOutOfBoundsException.
                Field field = (Field) list.get(0);
                Field field2 = (Field) list2.get(0);
                return Integer.compare(field.index, field2.index);
            case 14:
                List list3 = (List) first;
                List list4 = (List) second;

                // The comparison chain checks the largest constraint of each list under mode 17,
                // then the list sizes, then the largest constraint under mode 18. A later step
                // matters only when the earlier ones tie. Collections.max throws
                // NoSuchElementException on an empty list.
                Constraint max = (Constraint) Collections.max(list3, new a(17));
                Constraint max_2 = (Constraint) Collections.max(list4, new a(17));

                Comparison start = Ordering2.start(Constraint.compare(max, max_2));
                int range = list3.size();

                int range_2 = list4.size();

                Comparison chain = start.compareInts(range, range_2);

                Constraint range_3 = (Constraint) Collections.max(list3, new a(18));
                Constraint range_4 = (Constraint) Collections.max(list4, new a(18));

                a inner = new a(18);

                return chain.compare(range_3, range_4, inner).result();
            case 15:
                List list5 = (List) first;
                List list6 = (List) second;

                // Each list's maximum is found by the elements' natural ordering, and the two
                // maxima then decide the result.
                Component max_5 = (Component) Collections.max(list5);
                Component max_6 = (Component) Collections.max(list6);

                return max_5.compareWith(max_6);
            case 16:
                return ((Segment) ((List) first).get(0)).compareWith((Segment) ((List) second).get(0));
            case 17:
                return Constraint.compare((Constraint) first, (Constraint) second);
            case 18:
                Constraint constraint = (Constraint) first;
                Constraint constraint2 = (Constraint) second;
                boolean flag = constraint.withinLimits;
                Order i2;
                // The direction comes from the first constraint alone. Policy order is used when
                // that constraint is both within limits and supported, and the reverse order
                // otherwise. That direction then applies to rankValue and, on a tie, to score.
                if (flag && constraint.supported) {
                    i2 = Policy.ORDER;
                } else {
                    i2 = Policy.ORDER.reverse();
                }
                // Throws NullPointerException when the first constraint's parameters are null.
                constraint.parameters.getClass();
                Comparable<Integer> range_5 = constraint.rankValue;
                Comparable<Integer> range_6 = constraint2.rankValue;

                Comparison range_7 = Comparison.START.compare(range_5, range_6, i2);
                int score = constraint.score;

                int otherScore = constraint2.score;
                Comparison result = range_7.compare(score, otherScore, i2);
                return result.result();
            case 19:
                Rank rank = (Rank) first;
                Rank rank_2 = (Rank) second;

                return rank.index - rank_2.index;
            case 20:
                Rank rank_3 = (Rank) first;
                Rank rank_4 = (Rank) second;

                // Float.compare gives NaN and -0.0 a consistent total order, which the < operator
                // on floats does not.
                return Float.compare(rank_3.weight, rank_4.weight);
            case 21:
                Bucket bucket = (Bucket) first;

                Bucket bucket_2 = (Bucket) second;

                // The arguments are swapped, so larger counts sort first.
                return Integer.compare(bucket_2.count, bucket.count);
            case 22:
                Snapshot snapshot = (Snapshot) first;
                Snapshot snapshot_2 = (Snapshot) second;

                // Priority decides first, and key order breaks ties.
                int compare = Integer.compare(snapshot.priority, snapshot_2.priority);
                if (compare != 0) {
                    return compare;
                }
                return snapshot.key.compareTo(snapshot_2.key);
            case 23:
                Slot slot = (Slot) first;
                Slot slot_1 = (Slot) second;

                return Integer.compare(slot.info.index, slot_1.info.index);
            case 24:
                Timestamp timestamp = (Timestamp) first;
                Timestamp timestamp_2 = (Timestamp) second;

                return Long.compare(timestamp.time, timestamp_2.time);
            default:
                Key key = (Key) first;
                Key key_1 = (Key) second;
                // Every mode not listed above lands here and orders keys by name with
                // String.compareTo.
                return key.name.compareTo(key_1.name);
        }
    }
}
