package com.zalvovan.uiview.contents;

/** The game's forum (Official) or a guild's (Guild): cafeUrl. */
public abstract class Forum extends PlatformContents {
    /**
     * Official adds nothing to the query. Guild adds its guildId after the player's values.
     */
    Forum() {
        super("forum", "cafeUrl");
    }

    public static class Official extends Forum {
        public Official() {
        }
    }

    public static class Guild extends Forum {
        public Guild(String guildId) {
            put("guildId", guildId);
        }
    }
}
