package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's UiSettings (stubs/): which controls the map shows. */
public class UiSettings {
    private boolean compassEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
