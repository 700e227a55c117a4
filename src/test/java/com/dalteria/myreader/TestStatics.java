package com.dalteria.myreader;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Static caches that outlive one Robolectric test (each test has a new application and storage
 * folder): the database proxy, Glide, and FileProvider's roots. Tests clear them before they start.
 */
public final class TestStatics {
    private TestStatics() {
    }

    public static void reset() throws Exception {
        set(com.dalteria.myreader.db.DataBaseProxy.class, "instance", null);
        set(com.bumptech.glide.Glide.class, "glide", null);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
