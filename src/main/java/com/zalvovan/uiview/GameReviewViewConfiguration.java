/*
 * Holds the display options for a review web view, assembled through Builder from defaults,
 * setters and an optional JSON object, and written back to JSON by toJSONObject under the same
 * keys. ControllerBarConfiguration is a mutable holder for five toolbar button flags with its own
 * JSON read and write. ImmersiveMode maps the integers 0–2 used in JSON to enum values. The
 * Builder's ControllerBarConfiguration instance is handed by reference into each built object, so
 * changes to it after build show up in every configuration built from that Builder.
 */
package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReviewViewConfiguration {

    private final boolean useTitleBar;
    private final boolean useDetailTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useControllerBar;
    /**
     * toJSONObject dereferences this, so it must be non-null; Builder provides a fresh instance
     * unless setControllerBarConfiguration replaces it.
     */
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useProgressBar;

    private final boolean useNotShowToday;
    private final boolean useLocalData;
    private final ImmersiveMode useImmersiveSticky;

    /**
     * Copies each builder field. controllerBarConfiguration is the very object the builder holds,
     * not a copy, so its setters or the builder's later setJSONObject also change configurations
     * already built.
     */
    private GameReviewViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    @Deprecated
    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    @Deprecated
    public boolean isUseLocalData() {
        return useLocalData;
    }

    @Deprecated
    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    /**
     * Five mutable flags that all default to true. Both constructors and setJSONObject set them,
     * and the individual setters change them after construction.
     */
    public static class ControllerBarConfiguration {

        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration() {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare() {
            return useShare;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Overlays only the keys that are present; absent keys, or values optBoolean cannot read
         * as booleans, keep their current value. A null object changes nothing. For example,
         * {"useShare":false} disables only the share button.
         */
        public void setJSONObject(JSONObject object) {
            if (null == object) {
                return;
            }

            useBack = object.optBoolean("useBack", useBack);
            useForward = object.optBoolean("useForward", useForward);
            useRefresh = object.optBoolean("useRefresh", useRefresh);
            useBrowser = object.optBoolean("useBrowser", useBrowser);
            useShare = object.optBoolean("useShare", useShare);
        }

        /**
         * Writes the same five keys that setJSONObject reads, so passing this output to
         * setJSONObject restores every flag.
         */
        public JSONObject toJSONObject() {
            JSONObject object = new JSONObject();

            try {
                object.put("useBack", useBack);
                object.put("useForward", useForward);
                object.put("useRefresh", useRefresh);
                object.put("useBrowser", useBrowser);
                object.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }
    }

    /**
     * Collects options starting from the constructor defaults. Each setter returns this for
     * chaining, and build may be called any number of times.
     */
    public static class Builder {
        private final static String TAG = Builder.class.getName();

        private boolean useTitleBar;
        private boolean useDetailTitleBar;
        private String strokeColor;
        private boolean useDim;
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useProgressBar;

        private boolean useNotShowToday;
        private boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        /**
         * Defaults: both title bars and the progress bar on, dim and controller bar off, stroke
         * colour "#FFCC00", a controller bar with all buttons enabled, and immersive mode NONE.
         */
        public Builder() {
            useTitleBar = true;
            useDetailTitleBar = true;
            useDim = false;
            strokeColor = "#FFCC00";
            useControllerBar = false;
            controllerBarConfiguration = new ControllerBarConfiguration();
            useProgressBar = true;

            useNotShowToday = false;
            useLocalData = false;
            useImmersiveSticky = ImmersiveMode.NONE;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        @Deprecated
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        @Deprecated
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        @Deprecated
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Order matters: JSON values override earlier setter calls, and setters called afterwards
         * override the JSON. A null object leaves every value unchanged.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (null == jsonObject) {
                return this;
            }

            useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);
            useDetailTitleBar = jsonObject.optBoolean("useDetailTitleBar", useDetailTitleBar);
            strokeColor = jsonObject.optString("strokeColor", strokeColor);
            useDim = jsonObject.optBoolean("useDim", useDim);
            useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);

            // The nested controller bar object is merged into the existing instance rather than
            // replacing it. A configuration given earlier through setControllerBarConfiguration is
            // therefore modified in place.
            JSONObject object = jsonObject.optJSONObject("controllerBarConfiguration");
            if (null != object) {
                controllerBarConfiguration.setJSONObject(object);
            }

            useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
            useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
            useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
            // Read as an int with the current mode's code as fallback. For example, 1 gives USE,
            // an absent key keeps the current mode, and 5 falls to NONE.
            useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));

            return this;
        }

        public GameReviewViewConfiguration build() {
            return new GameReviewViewConfiguration(this);
        }

        /**
         * Maps codes 1 and 2 to USE and NOT_USE; 0 and every other integer give NONE.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 1:
                    return ImmersiveMode.USE;
                case 2:
                    return ImmersiveMode.NOT_USE;
                default:
                    return ImmersiveMode.NONE;
            }
        }
    }

    /**
     * Serialises every field under the keys Builder.setJSONObject reads, with the immersive mode
     * stored as its integer code. As a result, new
     * Builder().setJSONObject(config.toJSONObject()).build() reproduces the same settings.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();

        try {
            object.put("useTitleBar", useTitleBar);
            object.put("useDetailTitleBar", useDetailTitleBar);
            object.put("strokeColor", strokeColor);
            object.put("useDim", useDim);
            object.put("useControllerBar", useControllerBar);
            object.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            object.put("useProgressBar", useProgressBar);

            object.put("useNotShowToday", useNotShowToday);
            object.put("useLocalData", useLocalData);
            object.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }


    /**
     * The integer codes 0, 1 and 2 are the JSON form of this enum: toJSONObject writes them with
     * getValue, and Builder.getImmersiveMode reads them back.
     */
    @Deprecated
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;
        private ImmersiveMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
