/*
 * Holds one gallery image's path, name, time and selection flag. Two images count as equal when
 * their paths match, whatever their other fields.
 */
package cn.lorrolor.album.cameraselect.bean;

import android.text.TextUtils;

public class Image {
    public String path;
    public String name;
    public long time;
    public boolean isChecked;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null paths as equal. A non-Image argument triggers the
        // caught ClassCastException and falls back to identity equality.
        try {
            Image other = (Image) o;
            return TextUtils.equals(this.path, other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "Image{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                ", isChecked=" + isChecked +
                '}';
    }
}
