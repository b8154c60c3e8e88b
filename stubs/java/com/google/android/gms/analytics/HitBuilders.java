// Stand-in for Google Play services' analytics HitBuilders (com.google.android.gms.analytics): builders
// that gather a hit's parameters into a map; setters return the builder so calls chain.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Each hit parameter is kept as one map entry. Products and impressions go in as a single string
 * under a counted key such as &pr1 or &il1, whereas Google's library splits them into per-field
 * parameters and groups impressions by list.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<String, String>();
        private int products, impressions;

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            map.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T addProduct(Product product) {
            return set("&pr" + (++products), product.toString());
        }

        public T addImpression(Product product, String impressionList) {
            return set("&il" + (++impressions), impressionList + ":" + product);
        }

        public T setProductAction(ProductAction action) {
            return set("&pa", action.toString());
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            set("&t", "social");
        }

        public SocialBuilder setAction(String action) {
            return set("&sa", action);
        }
    }
}
