/*
 * Keeps a service in the foreground with an ongoing notification that the user cannot clear and
 * that opens Mainframe when tapped. Show builds the notification and Hide removes it. Both look up
 * the Service foreground methods by reflection, and fall back to posting or cancelling the
 * notification through NotificationManager when those methods are missing. Both sides use the same
 * notification id, so Hide cancels what Show posted.
 */
package com.talvadex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class ClientServiceNotifier {
	private static final int CLIENT_SERVICE_NOTIFICATION = 1;
	
	public void Show(Service service) {
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.clientui;
        notification.when = 0;
        // Tapping the notification starts Mainframe; the same intent is passed to
        // setLatestEventInfo as its click action.
        notification.contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, Mainframe.class), 0);
        
        Resources res = service.getResources();
        notification.setLatestEventInfo(service, res.getString(R.string.app_name), res.getString(R.string.app_is_running), notification.contentIntent);

        startForegroundCompat(service, CLIENT_SERVICE_NOTIFICATION, notification);
	}

	public void Hide(Service service) {
        stopForegroundCompat(service, CLIENT_SERVICE_NOTIFICATION);
	}
	
    private void startForegroundCompat(Service service, int id, Notification notification) {
    	Method fnStartForeground = null;
    	try {
			// getMethod searches public methods including inherited ones, so any Service subclass
			// finds startForeground where the platform has it.
			fnStartForeground = service.getClass().getMethod("startForeground", int.class, Notification.class);
		} catch (NoSuchMethodException e) {
		}
		if (fnStartForeground != null) {
			try {
				// Errors raised inside startForeground, or access errors, are ignored.
				fnStartForeground.invoke(service, id, notification);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
        } else {
	        NotificationManager nm = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
	        nm.notify(id, notification);
        }
    }

    private void stopForegroundCompat(Service service, int id) {
    	Method fnStopForeground = null;
    	try {
    		fnStopForeground = service.getClass().getMethod("stopForeground", boolean.class);
		} catch (NoSuchMethodException e) {
		}
		if (fnStopForeground != null) {
			try {
				// Passing true also removes the notification, matching the cancel in the fallback
				// branch.
				fnStopForeground.invoke(service, true);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
        } else {
	        NotificationManager nm = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
	        nm.cancel(id);
        }
    }
}
