/*
 * Keeps an audience event manager across restarts: storeData first saves the event queue through
 * the unsent-tracking list, then serializes the manager to a string under a preferences key.
 * restoreState reads that string back, and loadEvents reloads the queue on its own. The custom
 * writeObject and readObject write only the last send time and the low-battery fields, so the
 * queue is stored apart from them.
 */
package com.gemius.sdk.audience.internal;

import android.content.SharedPreferences;

import com.gemius.sdk.audience.internal.QueuedEvents.EventQueueHolder;
import com.gemius.sdk.internal.utils.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AudienceEventManagerSerializable extends AudienceEventManager implements Serializable {

	private static final long serialVersionUID = 1L;
	private static String prefKey = "pref_audience_event_manager_state";

	static AudienceEventManagerSerializable restoreState() {
		final SharedPreferences pref = UtilsAudience.getPreferences();
		final String serializedState = pref.getString(prefKey, "");

		// A missing key yields the empty default, meaning nothing was stored, so the caller gets
		// null.
		if (serializedState.length() == 0) {
			return null;
		}

		return (AudienceEventManagerSerializable) UtilsAudience.deserialize(serializedState);
	}

	/**
	 * loads event queue from local stroage
	 */
	@Override
	public void loadEvents() {
		EventQueueHolder q = UtilsAudience.loadUnsentTrackingList();
		// With no stored list, eventQueue keeps whatever it already held.
		if (q != null) {
			eventQueue = q.events;
		}
	}

	/**
	 * store the state in the storage
	 */
	@Override
	public void storeData() {
		saveEventQueue();
		// regardless if there's anything in the queue, we set the new state
		final SharedPreferences pref = UtilsAudience.getPreferences();
		final SharedPreferences.Editor editor = pref.edit();
		editor.putString(prefKey, UtilsAudience.serialize(this));
		Utils.commitOrApplyPreferences(editor);
	}

	private synchronized void saveEventQueue() {
		UtilsAudience.saveUnsentTrackingList(new EventQueueHolder(eventQueue));
	}

	/**
	 * The write order here must match the read order in readObject.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		s.writeLong(lastSendTime);
		s.writeBoolean(lowBatteryState);
		s.writeObject(lowBatteryHost);
		s.writeObject(lowBatteryScriptId);
	}

	private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		lastSendTime = s.readLong();
		lowBatteryState = s.readBoolean();
		lowBatteryHost = (String) s.readObject();
		lowBatteryScriptId = (String) s.readObject();
	}
}
