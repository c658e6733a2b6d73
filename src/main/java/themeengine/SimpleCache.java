package themeengine;

import java.util.HashMap;

/**
 * Not synchronized: the caller locks it.
 */
public class SimpleCache<K, V> {
    /**
     * Allows null keys and values; get also returns null for an absent key.
     */
    private final HashMap<K, V> map = new HashMap<>();

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }
}
