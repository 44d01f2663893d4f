/*
 * Stand-in for the IntelliJ platform's NotificationGroupManager: the notification groups that
 * plug-ins declare, by id. The host registers each group it reads from plugin.xml; an id nobody
 * registered finds nothing.
 */
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationGroupManager {
    private static final NotificationGroupManager instance = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    private NotificationGroupManager() {
    }

    public static NotificationGroupManager getInstance() {
        return instance;
    }

    public NotificationGroup getNotificationGroup(String groupId) {
        return groups.get(groupId);
    }

    /** The host's hook: declares a group, as a notificationGroup element of plugin.xml does. */
    public void registerNotificationGroup(NotificationGroup group) {
        groups.put(group.getDisplayId(), group);
    }
}
