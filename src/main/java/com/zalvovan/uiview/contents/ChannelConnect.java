/*
 * Builds the query of the channel-connect page. Each nested subclass fixes one type value, so the
 * three variants share one page kind name and one URL key.
 */
package com.zalvovan.uiview.contents;

/** The page that connects the player's channel accounts: webviewUrl, menu channelConnect. */
public abstract class ChannelConnect extends PlatformContents {
    ChannelConnect(String type) {
        super("channelConnect", "webviewUrl");
        put("menu", "channelConnect");
        // It is put after menu, so menu comes first in the query, because the query map keeps
        // insertion order.
        put("type", type);
    }

    public static class Default extends ChannelConnect {
        public Default() {
            super("default");
        }
    }

    public static class Guest extends ChannelConnect {
        public Guest() {
            super("guest");
        }
    }

    public static class Link extends ChannelConnect {
        public Link() {
            super("link");
        }
    }
}
