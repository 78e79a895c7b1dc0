/*
 * Holds an image's path, name and time. Equality compares paths ignoring case. Another image whose
 * path is empty never counts as equal.
 */
package com.meizu.health.main.ui.imagescan.bean;

import android.text.TextUtils;

public class HImage {
    public HImage(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }


    public String path;
    public String name;
    public long time;

    @Override
    public boolean equals(Object o) {
        try {
            HImage other = (HImage) o;
            if (!TextUtils.isEmpty(other.path)) {
                return this.path.equalsIgnoreCase(other.path);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            // A non-HImage argument falls back to Object identity.
            return super.equals(o);
        }
        return false;
    }
}
