package com.zalvovan.uiview.contents;

/** The game guide at a menu: webviewUrl, menu gameGuide. */
public class GameGuide extends PlatformContents {
    public GameGuide(String menuId) {
        super("gameGuide", "webviewUrl");
        // menu is always gameGuide, so menuId alone picks the page.
        put("menu", "gameGuide");
        put("menuId", menuId);
    }
}
