// Stand-in for the host platform's web console: pages registered by path and listed in the console menu.
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.web.page.IPageHandler;

public interface IWebConsole {

    /** Serves the page at {@code path} (and the paths below it) of the console. */
    void registerPageHandler(String path, IPageHandler handler);

    /** Adds a menu entry (message keys for group and label) pointing at a console path. */
    void registerMenuItem(String groupKey, String labelKey, String path);
}
