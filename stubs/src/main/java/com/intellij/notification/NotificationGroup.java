/*
 * Stand-in for the IntelliJ platform's NotificationGroup: a named kind of notification, which
 * creates the notifications of its kind.
 */
package com.intellij.notification;

public final class NotificationGroup {
    private final String displayId;

    public NotificationGroup(String displayId) {
        this.displayId = displayId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(displayId, title, content, type);
    }
}
