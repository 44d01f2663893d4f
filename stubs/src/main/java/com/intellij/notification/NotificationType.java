/*
 * Stand-in for the IntelliJ platform's NotificationType: how serious a notification is.
 */
package com.intellij.notification;

public enum NotificationType {
    ERROR
}
