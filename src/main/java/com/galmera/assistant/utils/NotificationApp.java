package com.galmera.assistant.utils;

/**
 * One row of a settings list: a package and whether it is selected. The selection lives in memory.
 */
public class NotificationApp {
    String packageName;
    boolean selected;

    public NotificationApp(String packageName, boolean selected)
    {
        this.packageName = packageName;
        this.selected = selected;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
