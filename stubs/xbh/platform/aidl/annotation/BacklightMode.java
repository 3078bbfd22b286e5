/* Stand-in for the OEM backlight modes of Hisense panels: the manual mode XbhBacklightBridge sets. */
package xbh.platform.aidl.annotation;

public final class BacklightMode {
    public static final int CUSTOM = 3;

    private BacklightMode() {}
}
