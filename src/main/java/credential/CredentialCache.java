/*
 * Holds one process-wide concurrent map with untyped keys and values, shared through the class.
 */
package credential;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CredentialCache {

    public static final ConcurrentHashMap entries = new ConcurrentHashMap();
}
