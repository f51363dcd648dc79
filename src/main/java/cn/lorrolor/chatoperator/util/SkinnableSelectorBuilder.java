/*
 * Builds a StateListDrawable from drawable resource ids, loading each drawable through
 * XNThemeManager. A builder can only be made through the static normal() factory. The pressed,
 * selected, checked and focused setters can be chained after it. A resource id of 0 means the
 * state is left out. build() returns null when no normal drawable was given.
 */
package cn.lorrolor.chatoperator.util;

import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;

import cn.lorrolor.utils.common.XNThemeManager;

public class SkinnableSelectorBuilder {
    private int normal, pressed, selected, checked, focused;

    private SkinnableSelectorBuilder() {
    }

    public static SkinnableSelectorBuilder normal(@DrawableRes int normal) {
        SkinnableSelectorBuilder builder = new SkinnableSelectorBuilder();
        builder.normal = normal;
        return builder;
    }

    public SkinnableSelectorBuilder pressed(@DrawableRes int pressed) {
        this.pressed = pressed;
        return this;
    }

    public SkinnableSelectorBuilder selected(@DrawableRes int selected) {
        this.selected = selected;
        return this;
    }

    @SuppressWarnings("unused")
    public SkinnableSelectorBuilder checked(@DrawableRes int checked) {
        this.checked = checked;
        return this;
    }

    @SuppressWarnings("unused")
    public SkinnableSelectorBuilder focused(@DrawableRes int focused) {
        this.focused = focused;
        return this;
    }

    @SuppressWarnings("deprecation")
    public StateListDrawable build() {
        StateListDrawable drawable = null;
        // Without a normal drawable there is nothing to fall back to, so null is returned.
        if (normal != 0) {
            drawable = new StateListDrawable();
            // Note: 如果定义了有效的selector资源，上述属性必须首先被加入
            if (pressed != 0) {
                drawable.addState(new int[]{android.R.attr.state_pressed}, XNThemeManager.getDrawable(pressed));
            }
            if (selected != 0) {
                drawable.addState(new int[]{android.R.attr.state_selected}, XNThemeManager.getDrawable(selected));
            }
            if (checked != 0) {
                drawable.addState(new int[]{android.R.attr.state_checked}, XNThemeManager.getDrawable(checked));
            }
            if (focused != 0) {
                drawable.addState(new int[]{android.R.attr.state_focused}, XNThemeManager.getDrawable(focused));
            }
            // The empty state set matches every state, so it must be added last; added earlier, it
            // would hide every entry after it.
            drawable.addState(new int[]{}, XNThemeManager.getDrawable(normal));
        }
        return drawable;
    }
}
