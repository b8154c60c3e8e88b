// Stand-in for Google Play services' analytics ecommerce Product (com.google.android.gms.analytics.ecommerce).
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The real Product also has setBrand, setVariant, setPosition and setCouponCode.
 */
public class Product {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    private Product put(String name, Object value) {
        values.put(name, String.valueOf(value));
        return this;
    }

    public Product setId(String id) { return put("id", id); }
    public Product setName(String name) { return put("nm", name); }
    public Product setCategory(String category) { return put("ca", category); }
    public Product setPrice(double price) { return put("pr", price); }
    public Product setQuantity(int quantity) { return put("qt", quantity); }

    @Override
    public String toString() {
        return values.toString();
    }
}
