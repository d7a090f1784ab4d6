/*
 * A HashMap whose with method puts a pair and returns the map itself, so calls can be chained.
 */
package cn.m4399.operate;

import java.util.HashMap;

public class MapBuilder<K, V> extends HashMap<K, V> {
    public MapBuilder<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }
}
