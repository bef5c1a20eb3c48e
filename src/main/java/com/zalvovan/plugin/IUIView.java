package com.zalvovan.plugin;

import com.zalvovan.UIView;

/** A plugin that shows a screen for UIView locations (terms, review), listed in res/xml/nmplugin.xml. */
public interface IUIView extends ISessionPlugin {
    /** Gives the plugin its first location; the second value is the plugin's own. */
    void setLocation(int location, int order);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
