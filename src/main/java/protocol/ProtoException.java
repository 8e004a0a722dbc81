/*
 * Carries a message string straight to its m_2 superclass constructor and adds no state of its
 * own.
 */
package protocol;

import androidx.datastore.preferences.protobuf.m_2;

public final class ProtoException extends m_2 {
    public ProtoException(String str) {
        super(str);
    }
}
