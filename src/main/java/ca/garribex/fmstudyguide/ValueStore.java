/*
 * Keeps arbitrary values under string keys in a HashMap, with typed getters that return the
 * caller's default whenever AppUtils.castTo yields null for the stored value. Its members are
 * package-private, so only classes in this package can use it.
 */
package ca.garribex.fmstudyguide;

import java.util.HashMap;

public class ValueStore {

    //
    // ----------  Member Variables ----------
    //

    HashMap<String, Object> values = null;

    //
    // ----------  Initializers ----------
    //
    ValueStore() {
        super();
        values = new HashMap<>();
    }

    //
    // ----------  Getter Methods ----------
    //

    byte getByte(String key, byte defaultVal) {
        Byte result = AppUtils.castTo(this.get(key), Byte.class);
        return (result != null) ? result : defaultVal;
    }

    int getInt(String key, int defaultVal) {
        Integer result = AppUtils.castTo(this.get(key), Integer.class);
        return (result != null) ? result : defaultVal;
    }

    Object get(String key) {
        return this.values.get(key);
    }

    //
    // ----------  Setter Methods ----------
    //

    void put(String key, Object value) {
        this.values.put(key, value);
    }

}
