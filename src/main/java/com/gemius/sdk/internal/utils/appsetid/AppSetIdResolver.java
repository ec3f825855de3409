/*
 * Fetches the App Set ID from Google Play services, either asynchronously through resolve(), whose
 * result arrives on the supplied executor, or blocking through get(). Both paths start a fresh
 * AppSetIdInfo task on every call. Both log a failure and report it as a null ID.
 */
package com.gemius.sdk.internal.utils.appsetid;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class AppSetIdResolver implements Resolver<String> {
	private final Context context;
	private final Executor executor;

	public AppSetIdResolver(Context context, Executor executor) {
		// Only the application context is kept, so a passed Activity is not held for the
		// resolver's lifetime.
		this.context = context.getApplicationContext();
		this.executor = executor;
	}

	@Override
	public void resolve(final Callback<String> callback) {
		Task<AppSetIdInfo> task = getAppSetIdInfoTask();
		// The listener runs on the given executor. A null callback is allowed and simply drops the
		// result.
		task.addOnCompleteListener(executor, new OnCompleteListener<AppSetIdInfo>() {
			@Override
			public void onComplete(@NonNull Task<AppSetIdInfo> task) {
				if (task.isSuccessful()) {
					AppSetIdInfo info = task.getResult();
					String id = info.getId();

					if (callback != null)
						callback.onResolved(id);
				} else {
					UserLog.e("Failed to retrieve App Set Id", task.getException());

					if (callback != null)
						callback.onResolved(null);
				}
			}
		});
	}

	@Override
	public String get() {
		Task<AppSetIdInfo> task = getAppSetIdInfoTask();

		try {
			// Tasks.await blocks until the task completes and must run off the main thread.
			// Failure or interruption returns null.
			return Tasks.await(task).getId();
		} catch (ExecutionException | InterruptedException e) {
			UserLog.e("Failed to retrieve App Set Id", e);
			return null;
		}
	}

	private Task<AppSetIdInfo> getAppSetIdInfoTask() {
		AppSetIdClient client = AppSet.getClient(context);
		return client.getAppSetIdInfo();
	}
}
