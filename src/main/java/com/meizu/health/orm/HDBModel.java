/*
 * Serves as the base class for ORM-stored records: it supplies the bm column, which is constrained
 * to be non-null, a shallow clone, and JSON conversion in both directions through a Gson instance
 * built with HTML escaping disabled.
 */
package com.meizu.health.orm;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.litesuits.orm.db.annotation.Check;

import java.io.Serializable;

public class HDBModel implements Serializable,Cloneable {

    /**
     * The SQL CHECK constraint rejects a null bm; the default empty string satisfies it.
     */
    @Check("bm NOT NULL")
    public String bm = "";

    @Override
    public Object clone() {
        // super.clone makes a shallow field copy. Because the class implements Cloneable, the
        // catch path that leaves null is not reached by this class.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public String toJsonString() {
        Gson gson = getVaiteGson();
        String jsonstr = gson.toJson(this).toString();
        return jsonstr;
    }

    public JsonObject toJson() {
        Gson gson = getVaiteGson();
        // Serializes the runtime object, so the tree includes subclass fields as well as bm.
        JsonObject jsonObject = gson.toJsonTree(this).getAsJsonObject();
        return jsonObject;
    }

    public static Object parseJson(String json,Class<?> clazz) {
        Object object = null;
        json = json.trim();
        // Returns null for blank input after trimming, for a null class, or when Gson throws a
        // syntax or state error.
        if (!TextUtils.isEmpty(json) && clazz != null) {
            try {
                Gson gson = getVaiteGson();
                object = gson.fromJson(json, clazz);
            } catch (IllegalStateException | JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return object;
    }
    // Gson 类提供了一些可用于创建解析器实例的便捷工厂方法，
    // 如未进行其它配置的 new Gson()。
    // 但是，如果从头开始生成实例比较困难，则可以使用 GsonBuilder 类。
    // 使用 GsonBuilder 进行配置的实例可以进行多种配置，
    // 如版本控制、添加自己的类型适配器或注册类型层次结构，等等。

    private static Gson getVaiteGson() {
        Gson gs = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        return gs;
    }
}
