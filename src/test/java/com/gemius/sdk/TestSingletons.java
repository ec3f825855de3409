package com.gemius.sdk;

import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.audience.internal.AudienceDependencies;
import com.gemius.sdk.internal.Dependencies;

import java.lang.reflect.Field;

/**
 * The library's singletons live for the process, while Robolectric gives each test a new
 * application: tests call reset() first, as a new process would start.
 */
public final class TestSingletons {

    private TestSingletons() {
    }

    public static void reset() {
        try {
            for (Class<?> type : new Class<?>[]{Dependencies.class, AudienceDependencies.class, AdOceanDependencies.class}) {
                Field field = type.getDeclaredField("INSTANCE");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
