/*
 * Cache, a SimpleLruCache subclass, keyed by package name whose create method fills misses from
 * the config blob stored in the event store. On a miss it rejects empty names, loads the blob, and
 * returns null when none is stored, so nothing gets cached. Otherwise it parses the blob through
 * the ConfigManager and caches the result there, then looks the package up in a copy of that
 * manager's cache. The copy is taken while holding that cache's lock, so the entry set is not
 * walked while another thread changes it.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.w5_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import cache.SimpleLruCache;
import common.Checks;

public final class PackageConfigCache extends SimpleLruCache {
    public final ConfigManager configManager;

    public PackageConfigCache(ConfigManager configManager) {
        super(20);
        this.configManager = configManager;
    }

    @Override
    public final Object create(Object packageName) {
        String str = (String) packageName;
        Checks.notEmpty(str);
        ConfigManager configManager = this.configManager;
        configManager.checkInitialized();
        Checks.notEmpty(str);
        EventStore eventStore = configManager.controller.eventStore;
        UploadController.requireInitialized(eventStore);
        Holder configBlob = eventStore.loadConfigBlob(str);
        if (configBlob == null) {
            return null;
        }
        DiagnosticLogger logger = ((MeasurementContext) configManager.measurement).logger;
        MeasurementContext.ensureInitialized(logger);
        logger.verboseLog.log(str, "Populate EES config from database on cache miss. appId");
        configManager.cacheConfig(str, configManager.parseConfig(str, (byte[]) configBlob.value));
        SimpleLruCache configCache = configManager.configCache;
        // Copy the cache entries under its lock before reading
        LinkedHashMap map;
        synchronized (configCache.lock) {
            Set entries = configCache.storage.map.entrySet();
            int size = entries.size();
            map = new LinkedHashMap<>(size);
            Set entries1 = configCache.storage.map.entrySet();
            for (Map.Entry entry : (Set<Map.Entry>) entries1) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return (w5_2) map.get(str);
    }
}
