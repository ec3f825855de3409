/*
 * Listens for screen-off and user-present broadcasts and keeps a screenOn flag, passing each
 * change to an optional listener. Screen-on broadcasts are not in the filter, so a lit but locked
 * screen still counts as off. register must run before any change can be seen, and unregister
 * stops it. An exception in onReceive is reported and then rethrown.
 */
package com.gemius.sdk.adocean.internal.billboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.Nullable;

import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

/**
 * Tracks whether the screen is on. The screen counts as off from a screen-off broadcast until the
 * user unlocks the device, so a locked screen never reloads ads.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenStateReceiver";

    private final ErrorReporter errorReporter;
    @Nullable
    private Listener listener;
    /**
     * Starts true, so a receiver that has received no broadcast reports the screen as on.
     */
    private volatile boolean screenOn = true;

    public ScreenStateBroadcastReceiver(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            SDKLog.v(TAG, "Received action " + action);
            // Any other action is ignored; the filter in register admits only these two.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onScreenStateChanged(ScreenState.OFF);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                onScreenStateChanged(ScreenState.ON);
            }
        } catch (Throwable t) {
            errorReporter.reportFatalError(t);
            // Rethrown after reporting, so the failure still propagates to the caller of
            // onReceive.
            throw t;
        }
    }

    private void onScreenStateChanged(ScreenState screenState) {
        // The flag is updated before the listener runs, so isScreenOn already matches inside the
        // callback.
        screenOn = screenState == ScreenState.ON;
        // Copied to a local, so a setListener(null) between the check and the call cannot lead to
        // calling a null listener.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onScreenStateChanged(screenState);
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED still gets these system
        // broadcasts but none sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    /**
     * Safe to call when not registered, e.g. after the widget was closed and the view is detached.
     */
    public void unregister(Context context) {
        Utils.safeUnregisterBroadcastReceiver(context, this);
    }

    public enum ScreenState {
        ON, OFF
    }

    public interface Listener {
        void onScreenStateChanged(ScreenState screenState);
    }
}
