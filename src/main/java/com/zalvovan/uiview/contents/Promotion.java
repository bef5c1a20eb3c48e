/*
 * Selects a promotion location by number. Each nested subclass passes a fixed location, which the
 * query carries as a decimal string, so Event sends location=2.
 */
package com.zalvovan.uiview.contents;

/** The promotions of a location: marblePopUrl. */
public class Promotion extends PlatformContents {
    /**
     * The constructor is public, so locations other than the four presets can be requested
     * directly.
     */
    public Promotion(int location) {
        super("promotion", "marblePopUrl");
        put("location", String.valueOf(location));
    }

    public static class Main extends Promotion {
        public Main() {
            super(1);
        }
    }

    public static class Event extends Promotion {
        public Event() {
            super(2);
        }
    }

    public static class Etc extends Promotion {
        public Etc() {
            super(3);
        }
    }

    public static class Monitoring extends Promotion {
        public Monitoring() {
            super(801);
        }
    }
}
