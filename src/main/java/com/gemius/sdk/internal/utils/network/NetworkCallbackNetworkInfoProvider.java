/*
 * Reports network changes through a default-network callback registered with the connectivity
 * manager, which needs API 24. A network becoming available and a network being lost both call the
 * same listener, which is not told which network changed or how, so it must query the state
 * itself. Registration happens only when the app holds ACCESS_NETWORK_STATE; without it enable
 * does nothing and the listener is never called.
 */
package com.gemius.sdk.internal.utils.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.gemius.sdk.internal.log.SDKLog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Network callback based network availability checker, requires API 24
 */
@RequiresApi(Build.VERSION_CODES.N)
public class NetworkCallbackNetworkInfoProvider implements NetworkInfoProvider {

    /**
     * One callback instance per provider, so disable unregisters the same object that enable
     * registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(@NonNull Network network) {
            SDKLog.v("network available: " + network);
            notifyListener();
        }

        @Override
        public void onLost(@NonNull Network network) {
            SDKLog.v("network lost: " + network);
            notifyListener();
        }
    };

    /**
     * Callbacks run on a connectivity-manager thread, so the listener is held atomically; a
     * listener set on another thread is then visible to them.
     */
    private final AtomicReference<NetworkChangeListener> listenerRef = new AtomicReference<>();

    @Override
    public void setListener(NetworkChangeListener listener) {
        listenerRef.set(listener);
    }

    private void notifyListener() {
        NetworkChangeListener listener = listenerRef.get();
        if (listener != null) {
            listener.onNetworkAvailabilityChanged();
        }
    }

    @SuppressLint("MissingPermission") // permission is already verified
    @Override
    public void enable(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Once registered, the system calls onAvailable right away if a default network
            // exists, so the listener gets an initial notification even when nothing has changed.
            getConnectivityManager(context).registerDefaultNetworkCallback(networkCallback);
        }
    }

    @Override
    public void disable(Context context) {
        // Without the permission enable registered nothing, and the connectivity manager would
        // reject an unregistered callback.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            getConnectivityManager(context).unregisterNetworkCallback(networkCallback);
        }
    }

    private ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
