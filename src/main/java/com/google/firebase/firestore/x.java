/*
 * Applies one-argument transforms selected by the mode fixed at construction. Modes 0 to 23
 * delegate to pipeline stage and evaluation helpers, most of which take a list. Modes 24 to 28 and
 * the default work inline on nodes, byte readers, map entries and records. invoke casts its
 * argument to the type the mode expects, so a mismatch raises ClassCastException.
 */
package com.google.firebase.firestore;

import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.pipeline.AliasedExpression;
import com.google.firebase.firestore.pipeline.DefineStage;
import com.google.firebase.firestore.pipeline.Ordering;
import com.google.firebase.firestore.pipeline.SortStage;
import com.google.firebase.firestore.pipeline.Stage;
import com.google.firebase.firestore.pipeline.evaluation.ArrayKt;
import com.google.firebase.firestore.pipeline.evaluation.DebugKt;
import com.google.firebase.firestore.pipeline.evaluation.GenericsKt;
import com.google.firebase.firestore.pipeline.evaluation.LogicalKt;
import com.google.firebase.firestore.pipeline.evaluation.MapsKt;

import df.ObjectNode;

import ee.ParseException;

import ge.NodeList;

import ie.ValueNode;

import j0.PrefKeys;

import j4.Decoder;
import j4.ReaderOptions;

import o5.Record;

import pc.ArrayEncoder;

import r4.ByteReader;

import se.ValueTransform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class x implements ValueTransform {

    public final /* synthetic */ int a;

    public /* synthetic */ x(int mode) {

        this.a = mode;
    }

    /**
     * Fixes the mode at 25; the options object is not stored.
     */
    public x(ReaderOptions readerOptions) {
        this.a = 25;
    }

    public final Object invoke(Object obj) {
        switch (this.a) {
            case 0:
                return RealtimePipeline.a((Stage) obj);
            case 1:
                return DefineStage.a((AliasedExpression) obj);
            case 2:
                return SortStage.b((Ordering) obj);
            case 3:
                return ArrayKt.m((List) obj);
            case 4:
                return ArrayKt.s((List) obj);
            case 5:
                return ArrayKt.l((List) obj);
            case 6:
                return ArrayKt.a((List) obj);
            case 7:
                return ArrayKt.k((List) obj);
            case 8:
                return ArrayKt.A((List) obj);
            case 9:
                return ArrayKt.e((List) obj);
            case 10:
                return ArrayKt.p((List) obj);
            case 11:
                return ArrayKt.w((List) obj);
            case 12:
                return ArrayKt.d((List) obj);
            case 13:
                return ArrayKt.i((List) obj);
            case 14:
                return ArrayKt.v((List) obj);
            case 15:
                return ArrayKt.t((List) obj);
            case 16:
                return DebugKt.a((MutableDocument) obj);
            case 17:
                return DebugKt.b((List) obj);
            case 18:
                return GenericsKt.a((List) obj);
            case 19:
                return LogicalKt.g((List) obj);
            case 20:
                return LogicalKt.h((List) obj);
            case 21:
                return LogicalKt.e((List) obj);
            case 22:
                return LogicalKt.f((List) obj);
            case 23:
                return MapsKt.b((List) obj);
            case 24:
                ValueNode node = (ValueNode) obj;

                // Narrows the node to ObjectNode and returns null rather than throwing for any
                // other kind of node, so callers must handle null.
                if (node instanceof ObjectNode) {
                    return (ObjectNode) node;
                } else {
                    return null;
                }
            case 25:
                ((Decoder) obj).getClass();

                // Mode 25 never yields a value: after the null check on the decoder it throws
                // ParseException.
                throw new ParseException(0);
            case 26:
                ByteReader byteReader = (ByteReader) obj;

                byteReader.getClass();

                // Advances the reader by one step and returns whatever next reports.
                return byteReader.next();
            case 27:
                ByteReader reader = (ByteReader) obj;

                reader.getClass();

                NodeList nodeList = new NodeList();
                // Reads the long at index 0 on each step until next returns false and narrows it
                // to int, so values outside the int range wrap. A reader with nothing left
                // produces the encoding of an empty list.
                while (reader.next()) {
                    nodeList.add((int) reader.getLong(0));
                }
                return ArrayEncoder.encode(nodeList);
            case 28:
                Map.Entry entry = (Map.Entry) obj;

                entry.getClass();

                String str = (String) entry.getKey();
                Object value = entry.getValue();

                // The builder starts from the key and the " : " separator, and the value is
                // appended after it.
                StringBuilder sb = PrefKeys.startBuilder(str, " : ");
                // Object arrays are expanded to their elements, so {1, 2} becomes [1, 2];
                // appending the array directly would give only its identity string. Primitive
                // arrays do not match this check.
                if (value instanceof Object[]) {
                    value = Arrays.toString((Object[]) value);
                    value.getClass();
                }
                sb.append(value);
                return sb.toString();
            default:
                Record record = (Record) obj;

                record.getClass();
                // Returns the simple name of the runtime class, so a subclass reports its own name
                // rather than Record.
                return record.getClass().getSimpleName();
        }
    }
}
