/*
 * Composite PluginLoader that queries each wrapped loader in iteration order and concatenates
 * their results into one new list.
 */
package com.gemius.sdk.internal.errorreport.acra;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.Plugin;
import org.acra.plugins.PluginLoader;

public class PluginLoaders implements PluginLoader {

    private final Iterable<PluginLoader> loaders;

    public PluginLoaders(Iterable<PluginLoader> loaders) {
        this.loaders = loaders;
    }

    /**
     * Arrays.asList wraps the array as a list view without copying it.
     */
    public PluginLoaders(PluginLoader ... loaders) {
        this(Arrays.asList(loaders));
    }

    @NonNull
    @Override
    public <T extends Plugin> List<T> load(@NonNull Class<T> aClass) {
        // Duplicates are kept: a plugin returned by two loaders appears twice, and with no loaders
        // the list is empty.
        List<T> plugins = new ArrayList<T>();

        for (PluginLoader loader : loaders) {
            plugins.addAll(loader.load(aClass));
        }

        return plugins;
    }

    @NonNull
    @Override
    public <T extends Plugin> List<T> loadEnabled(@NonNull CoreConfiguration coreConfiguration, @NonNull Class<T> aClass) {
        List<T> plugins = new ArrayList<T>();

        // Same merge, but each loader returns only the plugins enabled for the given
        // configuration.
        for (PluginLoader loader : loaders) {
            plugins.addAll(loader.loadEnabled(coreConfiguration, aClass));
        }

        return plugins;
    }
}
