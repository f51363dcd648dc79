/*
 * Stand-in for the skin library's SkinConfig (package solid.ren.skinlibrary), which no package
 * registry serves. Written from the callers in cn.lorrolor (NSDKMsgUtils.initSkin).
 */
package solid.ren.skinlibrary;

/** Process-wide switches of the skin stand-in. */
public class SkinConfig {
    private static volatile boolean canChangeStatusColor = false;
    private static volatile boolean debug = false;

    /** When true, skinned activities tint the status bar with the colour named "colorPrimaryDark". */
    public static void setCanChangeStatusColor(boolean can) {
        canChangeStatusColor = can;
    }

    public static boolean isCanChangeStatusColor() {
        return canChangeStatusColor;
    }

    /** When true, SkinManager logs what it loads. */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
