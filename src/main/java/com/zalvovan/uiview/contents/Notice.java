package com.zalvovan.uiview.contents;

/** The notices, at the game's start (Intro) or in the game (InGame): noticeUrl. */
public abstract class Notice extends PlatformContents {
    Notice(int location) {
        super("notice", "noticeUrl");
        // Intro sends location 1 and InGame sends 2, each as text in the query.
        put("location", String.valueOf(location));
    }

    public static class Intro extends Notice {
        public Intro() {
            super(1);
        }
    }

    public static class InGame extends Notice {
        public InGame() {
            super(2);
        }
    }
}
