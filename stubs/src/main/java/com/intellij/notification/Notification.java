/*
 * Stand-in for the IntelliJ platform's Notification: a message with its group, title, content, type
 * and actions. notify shows it; here that prints one line with the group, type, title and content,
 * then one line per action, and hands it to the host's listener, if one is set.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Notification {
    private static volatile Consumer<Notification> listener;

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new ArrayList<>();

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public List<AnAction> getActions() {
        return actions;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public void notify(Project project) {
        System.out.println("notification [" + groupId + "] " + type + ": " + title + ": " + content);
        for (AnAction action : actions) {
            System.out.println("  action: " + action.getTemplateText());
        }
        Consumer<Notification> shown = listener;
        if (shown != null) {
            shown.accept(this);
        }
    }

    /** The host's hook: called with every notification shown from now on; null for none. */
    public static void setListener(Consumer<Notification> listener) {
        Notification.listener = listener;
    }
}
