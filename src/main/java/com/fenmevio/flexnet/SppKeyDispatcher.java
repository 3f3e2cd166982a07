/*
 * Injects key events into the app one at a time on a single background worker. add appends events
 * to a shared synchronized list; its first call starts the worker, and later calls wake it through
 * the lock. The worker removes events from the front in arrival order, sends each with
 * Instrumentation.sendKeySync, and waits on the lock when the list is empty.
 */
package com.fenmevio.flexnet;

import android.app.Instrumentation;
import android.view.KeyEvent;

import com.fenmevio.flexnet.bussinesslogic.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SppKeyDispatcher {
	private static Logger logger = Logger.getLogger(SppKeyDispatcher.class);
	
	private static List<KeyEvent> keyList = Collections.synchronizedList(new ArrayList<KeyEvent>());
	
	private static Object lock = new Object();
	
	private static Thread thread;
	
	private static Runnable runnable = new Runnable() {
		public void run() {
			try {
				Instrumentation instrumentation = new Instrumentation();
				while(true) {
					while(keyList.size() > 0) {
						KeyEvent event = keyList.remove(0);
						// A refused key, e.g. while another app's window has the focus, is dropped
						// and the worker goes on with the next one.
						try {
							// sendKeySync blocks until the event is dispatched and may not be
							// called on the main thread, which is why it runs on this worker.
							instrumentation.sendKeySync(event);
						} catch (Exception e) {
							logger.error("Exception while processing key events", e);
						}
					}
					
					synchronized(lock) {
						// The emptiness check is done inside the lock that add also takes before
						// notify, so an event added just after the inner loop ended is seen
						// instead of being slept through.
						if (keyList.isEmpty()) lock.wait();
					}
				}
			} catch (Exception e) {
				logger.error("Exception while processing key events", e);
			}	
		}
	};
	
	private SppKeyDispatcher() {	
	}
	
	public static void add(KeyEvent[] keys) {
		try {
			for (int i = 0; i < keys.length; i++) {
				keyList.add(keys[i]);
			}
			
			// Only the first call creates the worker; afterwards adding events just wakes the
			// waiting thread.
			if(thread == null) {
				thread = new Thread(runnable);
				thread.start();
			} else {
				synchronized (lock) {
					lock.notify();
				}
			}
		} catch (Exception e) {
			logger.error("Exception while adding key events", e);
		}
	}
}
