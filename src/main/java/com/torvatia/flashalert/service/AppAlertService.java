/*
 * Acts only on notification-state events that carry a package name. The name must pass
 * MainApplication.isAppOn and the current time must pass isCurrentTimeInPeriod. Only then does it
 * start a counted blink run, using the cached vibrate setting and no finish handler.
 */
package com.torvatia.flashalert.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.torvatia.flashalert.MainApplication;
import com.torvatia.flashalert.torch.GalaxyTorchService;

/**
 * Blinks on a notification from an app that MainApplication.isAppOn allows.
 */
public class AppAlertService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// A null package name is dropped here because the toString call below would throw on it.
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				|| event.getPackageName() == null)
			return;
		MainApplication application = MainApplication.getInstance();
		if (application.isAppOn(event.getPackageName().toString())
				&& application.isCurrentTimeInPeriod()) {
			GalaxyTorchService.flashOn(this, true, application.vibrate, null);
		}
	}

	/**
	 * Nothing is stopped on interrupt, so a blink run that has already started keeps going.
	 */
	@Override
	public void onInterrupt() {
	}
}
