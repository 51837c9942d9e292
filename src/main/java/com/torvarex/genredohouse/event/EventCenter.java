/*
 * Keeps subscribers in a list guarded by the instance lock and delivers each posted event on the
 * main thread. post delivers at once when called on the main thread and otherwise queues delivery
 * to the main Looper. deliver looks up each subscriber's public onEvent(BaseEvent) by reflection
 * and skips objects that have none.
 */
package com.torvarex.genredohouse.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted events on the main thread to every registered object's public
 * onEvent(BaseEvent) method.
 */
public class EventCenter {
	private static EventCenter _ins;
	private final List<Object> subscribers = new ArrayList<Object>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized EventCenter share() {
		if (_ins == null)
			_ins = new EventCenter();
		return _ins;
	}

	public synchronized void regist(Object obj) {
		if (obj != null && !subscribers.contains(obj))
			subscribers.add(obj);
	}

	public synchronized void unRegist(Object obj) {
		subscribers.remove(obj);
	}

	public void post(final BaseEvent event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(event);
				}
			});
		}
	}

	private void deliver(BaseEvent event) {
		List<Object> targets;
		synchronized (this) {
			// The loop walks a copy, so handlers may register or unregister during delivery
			// without changing the list being iterated. The lock is not held while handlers run.
			targets = new ArrayList<Object>(subscribers);
		}
		for (Object obj : targets) {
			synchronized (this) {
				// one that unregistered while an earlier one was handling the event gets nothing
				if (!subscribers.contains(obj))
					continue;
			}
			Method m;
			try {
				// getMethod finds only public methods, inherited ones included, whose single
				// parameter is exactly BaseEvent.
				m = obj.getClass().getMethod("onEvent", BaseEvent.class);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				m.setAccessible(true);
				m.invoke(obj, event);
			} catch (InvocationTargetException e) {
				// A handler that throws is logged with its cause, and the remaining subscribers
				// still get the event.
				Log.e("EventCenter", "onEvent of " + obj.getClass().getName() + " failed", e.getCause());
			} catch (IllegalAccessException e) {
				Log.e("EventCenter", "onEvent of " + obj.getClass().getName() + " not callable", e);
			}
		}
	}
}
