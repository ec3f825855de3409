package com.gemius.sdk;

import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.audience.internal.AudienceDependencies;
import com.gemius.sdk.audience.internal.UtilsAudience;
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
            // Clearing each INSTANCE makes the next init build fresh state for the new
            // application.
            for (Class<?> type : new Class<?>[]{Dependencies.class, AudienceDependencies.class, AdOceanDependencies.class}) {
                clear(type, "INSTANCE");
            }
            // the Audience preferences of the previous test's application
            clear(UtilsAudience.class, "mSharedPreferences");
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test loudly instead of leaving stale state
            // behind.
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets this write fields that are not public.
        field.setAccessible(true);
        // The target is null because the fields are static.
        field.set(null, null);
    }
}
