/*
 * Stand-in for the IntelliJ platform's NotificationAction: a link shown in a notification, which
 * runs when the user clicks it.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class NotificationAction extends AnAction {
    protected NotificationAction(String text) {
        super(text);
    }

    public abstract void actionPerformed(Notification notification);

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(Notification notification) {
                action.run();
            }
        };
    }
}
