package com.gemius.sdk.audience.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.QueuedEvents.EventQueueHolder;
import com.gemius.sdk.audience.internal.QueuedEvents.TimedEvent;
import com.gemius.sdk.internal.communication.HTTPUtils;
import com.gemius.sdk.internal.communication.UserAgentBuilder;
import com.gemius.sdk.internal.utils.AppContext;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Class which is responsible for sending events from the queue to Netpanel servers.
 * It tries to send event from the oldest to the newest. If sending event fails, another try 
 * to send this event is done in exponential manner.
 * 
 */

public class NetpanelTrackerService {

	/** Single instance of the NetpanelTrackerService class */
	static NetpanelTrackerService instance;
	
	/** Saved queue of {@link NetpanelEvent} */
	static Queue trackingQueue;

	
	/**
	 * Only checked for null in release; sending guards against starting a second thread.
	 */
	static Thread sendThread;
	/** Indicates if the events queue is being sent to the server */
	static boolean sending = false;

	/**
	 * Set by release or when the network is lost; it is cleared again each time a new send thread
	 * starts.
	 */
	static boolean stopRequested;
	
	/** Delay to wait before retrying in case of a failure */
	static int retryDelay = 5;
	
	/** lock for synchronization */
	static Object lock = new Object();
	
	/** debug value */
	static boolean debug = false;
	
	static boolean networkAvailable = false;
	static BroadcastReceiver connectivityReceiver;
	
	public static NetpanelTrackerService getSingleton() {
		return instance;
	}

	static {
		// Built when the class is first loaded, so AppContext must already be set or the receiver
		// registration fails.
		instance = new NetpanelTrackerService();
	}
	
	
	
	private NetpanelTrackerService(){
		//start watching network connection
		networkAvailable = Utils.isNetworkAvailable();
		connectivityReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Restarts sending, with a reset backoff, only when connectivity goes from absent
				// to present.
				if (!networkAvailable && Utils.isNetworkAvailable()) {
					if(debug)Log.d("DEV_TEST","On network connection!");
					networkAvailable = Utils.isNetworkAvailable();
					retryDelay = 5; 
					if (!sending){
						startSendThread();
					}
				}
				networkAvailable = Utils.isNetworkAvailable();
			}
		};

		final IntentFilter filter =
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AppContext.get().registerReceiver(connectivityReceiver, filter);
			
		
		final EventQueueHolder q = UtilsAudience.loadUnsentTrackingList();
		Queue ttq = q == null ? null : q.events;
		if (ttq != null) {
			trackingQueue = ttq;
			if (!sending) {
				startSendThread();
			}
		}
		else
		{
			trackingQueue = new LinkedList();
		}
	}

	/**
	 * Adds an {@link NetpanelEvent} to the queue. If the limit of the queue size is reached,
	 * the oldest event from the queue is discarded. 
	 * 
	 * @param tEvent
	 *            the {@link NetpanelEvent} to add to the queue
	 */
	public void addEventToQueue(final NetpanelEvent tEvent) {
		// temporary disabled on API level < 9
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
		}

		synchronized (lock) {
			TimedEvent te = new TimedEvent(tEvent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				synchronized (lock) {
					// An event already in the queue is not added twice, although the send thread
					// is still started.
					if (!trackingQueue.contains(te)) {
						if (trackingQueue.size() >= NetpanelConfig.getSingleton()
								.getBufferSize()) {
							// Drops oldest events until there is room; the isEmpty check stops the
							// loop when the buffer size is zero or less.
							while (!trackingQueue.isEmpty()
									&& trackingQueue.size() >= NetpanelConfig
											.getSingleton().getBufferSize()) {
								trackingQueue.poll();
							}
							retryDelay = 5;
							trackingQueue.add(te);
							if(debug)Log.d("DEV_TEST","out size "+ trackingQueue.size()+"; first "+((TimedEvent) trackingQueue.peek()).event.getHitCollectorHost() + ((TimedEvent) trackingQueue.peek()).event.getScriptIdentifier());
							
						} else {
							trackingQueue.add(te);
						}
						persistQueue();

					}
					SDKLog.d("NetpanelTrackerService - Added track event:"+ trackingQueue.size());
					if (!sending) {
						startSendThread();
					}
				}
			}
		}
	}
	
	/**
	 * checks if queue is not empty.
	 * 
	 * @return true if queue is not empty, false otherwise
	 */
	static boolean hasMoreEvents() {
		boolean hasMore;
		synchronized (lock) {
			hasMore = !trackingQueue.isEmpty();
			SDKLog.d("NetpanelTrackerService - More updates:" + hasMore + " size:" + trackingQueue.size());
		}
		return hasMore;
	}

	/**
	 * Return the oldest event
	 * 
	 * @return oldest {@link NetpanelEvent} or <code>null</code> if there are no tracking events
	 */
	static TimedEvent nextEvent() {
		TimedEvent te = null;
		synchronized (lock) {
			while (!trackingQueue.isEmpty()) {
				te = (TimedEvent) trackingQueue.peek();
				long time = System.currentTimeMillis();
				// The buffering timeout is in seconds; expired head events are dropped and the
				// queue is persisted.
				long timeout = te.timestamp + NetpanelConfig.getSingleton().getBufferingTimeout() * 1000;
				if (time > timeout) {
					if(debug)Log.d("DEV_TEST",te.event.getScriptIdentifier() + " time out! created: "+ te.timestamp + " ; now: "+ System.currentTimeMillis());
					trackingQueue.poll();
					te = null;
					retryDelay = 5;
					persistQueue();
				} else {
					break;
				}
			}
		}
		return te;
	}
	
	
	/**
	 * Start thread which sends tracking events to collector host. If the
	 * HTTP request failed, will retry later.
	 */
	static void startSendThread() {
		// temporary disabled on API level < 9
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
		}

		synchronized (lock) {
			if (!sending) {
				sending = true;
				sendThread = new Thread(new Runnable() {
					public void run() {
						stopRequested = false;
						// Events are sent one per request, oldest first.
						while (hasMoreEvents() && !stopRequested) {
							if (!networkAvailable) {
								if(debug)Log.d("DEV_TEST","no connection");
								stopRequested = true;
								break;
							}
								
							TimedEvent te = nextEvent();
							if (te!=null){
								// Events that are not NetpanelEvent are left at the head of the
								// queue.
								if(te.event != null  && te.event instanceof NetpanelEvent) {
									NetpanelEvent event = (NetpanelEvent)te.event;
									String request = UtilsAudience.getUri(event);
									if(debug)Log.d("DEV_TEST", "Netpanel final uri : "+request);
									boolean done = true;
									try {
										URL url = new URL(request);

										String userAgent = event.getCustomUserAgent();
										if(userAgent != null){
											userAgent += UtilsAudience.getDeviceId();
										}else{
											userAgent = UserAgentBuilder.getUserAgent() + UtilsAudience.getDeviceId();
										
											// log if AppInfo is not set
											if (Config.getAppInfo() == null) {
												SDKLog.e("NetpanelTrackerService AppInfor has not been set");
											}
										}
										String uid = NetpanelConfig.getSingleton().getNetPanelUID() !=  null? NetpanelConfig.getSingleton().getNetPanelUID() : null;
										HttpURLConnection h = HTTPUtils.makeRequest(url, userAgent, uid, null);
										HTTPUtils.doRequest(h, userAgent, uid, null, null);
									} catch (Throwable e) {
										// on failure keep the current event
										// in the queue
										done = false;
									}
									if (done) {
										// reset retry delay time 
										retryDelay = 5;
										synchronized (lock) {
											try {
												// Removes the event just sent; one already gone
												// after clearQueue or an expiry is ignored.
												trackingQueue.remove(te);
											} catch (NoSuchElementException e) {
												// ignore
											}
										}
										persistQueue();
									}
									if (!stopRequested && !done) {
										try {
											// Adds a random amount from about 0 to twice the
											// current delay, rounded, capped at one hour; from 5
											// the next delay falls between 5 and 15 seconds.
											retryDelay += (int) (Math.random() * (retryDelay << 1) + 0.5);
											if (retryDelay >= 3600) {
												retryDelay = 3600;
											}
											if(debug)Log.d("DEV_TEST","delay time "+retryDelay);
											Thread.sleep(retryDelay * 1000);
										} catch (Exception e) {
											// ignore
										}
									}
								}
								
							}
						}
						synchronized (lock) {
							sending = false;
							sendThread = null;
							// An event added after the loop found the queue empty saw sending still set.
							if (!stopRequested && !trackingQueue.isEmpty()) {
								startSendThread();
							}
						}
					}
				});
				sendThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						SDKLog.w("Exception " + e.toString());
						sending = false;
						sendThread = null;
						startSendThread();
					}
				});
				sendThread.start();
			}
		}
	}
	
	/**
	 * Requests the thread which sends updates to stop.
	 */
	static public void release() {
		SDKLog.v("release");
		if (sendThread != null) {
			SDKLog.v("release stopping Tracking events thread");
			// Takes effect only when the loop checks again, so a request or sleep already in
			// progress still finishes.
			stopRequested = true;
		}
	}

	/**
	 * Save event queue to local stroage
	 */
	static void persistQueue() {
		synchronized(lock) {
			if (trackingQueue.size() > 0) {
				UtilsAudience.saveUnsentTrackingList(new EventQueueHolder(
						trackingQueue));
			} else {
				// Storing null clears the saved list when the queue is empty.
				UtilsAudience.saveUnsentTrackingList(null);
			}
		}
	}
	
	public Queue getTrackingEvents(){
		 // Called to drop expired events before the queue is returned; the live queue is handed
		 // out, not a copy.
		 nextEvent();
		 return trackingQueue;
	}
	
	/**
	 * clears NetpanelTrackerService queue
	 */
	public static void clearQueue(){
		synchronized(lock) {
			trackingQueue.clear();
			persistQueue();
		}
	}
	
}
