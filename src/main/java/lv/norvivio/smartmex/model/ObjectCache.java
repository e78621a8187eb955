package lv.norvivio.smartmex.model;

import app.core.ObjectsRepository;

/**
 * Key-value cache backed by {@link ObjectsRepository}; all access is synchronized on a shared lock.
 */
public class ObjectCache<T> {
    private ObjectsRepository store = ObjectsRepository.getInstance();
    /**
     * The lock is static, so every ObjectCache instance, whatever its T, serializes on it.
     */
    private static final Object LOCK = new Object();

    /**
     * Joins a scope and a key into a single store key.
     * Example: scope="history_item", key="42" → "history_item_42"
     */
    private String buildKey(String scope, String key) {
        return scope + "_" + key;
    }

    public T get(String key) {
        synchronized (LOCK) {
            return (T) store.get(key, ObjectsRepository.ONE_HOUR);
        }
    }

    /**
     * Put an object directly into the store with an explicit key.
     */
    public void put(String key, T object) {
        synchronized (LOCK) {
            store.put(key, object);
        }
    }

    /**
     * get does not apply buildKey, so a value stored here must be read with the joined key.
     */
    public void putScoped(String scope, String key, T object) {
        this.put(buildKey(scope, key), object);
    }

}
