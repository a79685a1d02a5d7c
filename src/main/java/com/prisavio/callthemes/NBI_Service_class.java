package com.prisavio.callthemes;

import android.service.notification.NotificationListenerService;

/**
 * Notification listener. While the user has it enabled, the app may read the active media sessions,
 * which NBI_Incoming_Service uses to answer a call through the telecom session.
 */
public class NBI_Service_class extends NotificationListenerService {
}
