/*
 * Holds a folder's name, path, cover image and images. Two folders are equal when their path
 * strings match under TextUtils.equals; any other type falls back to identity.
 */
package com.meizu.health.main.ui.imagescan.bean;

import android.text.TextUtils;

import java.util.List;

public class HFolder {
    public String name;
    public String path;
    public HImage cover;
    public List<HImage> images;

    @Override
    public boolean equals(Object o) {
        try {
            HFolder other = (HFolder) o;
            return TextUtils.equals(other.path, this.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
