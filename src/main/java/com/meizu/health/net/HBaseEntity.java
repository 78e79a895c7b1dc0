/*
 * Base for serializable entities, giving them a shallow clone and Gson conversion to and from JSON
 * text or trees.
 */
package com.meizu.health.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public abstract class HBaseEntity implements Serializable, Cloneable {

    @Override
    public Object clone() {
        // Stays null only if Object.clone refuses; subclasses inherit Cloneable, so it normally
        // succeeds.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public String toJsonString() {
     return new Gson().toJson(this).toString();
   }

    public JsonObject toJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

    /**
     * Returns null for empty text, a null class or any Gson failure, so callers must check the
     * result and cast it.
     */
    public static Object parseJson(String json,Class<?> clazz){
        Object o = null;
        if(!TextUtils.isEmpty(json) && clazz != null){
            try {
                o = new Gson().fromJson(json, clazz);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return o;
    }
}
