// Stand-in for the host framework (com.uvc): a small map that keeps its entries in insertion order.
package com.uvc.utils;

import java.util.LinkedHashMap;

public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
