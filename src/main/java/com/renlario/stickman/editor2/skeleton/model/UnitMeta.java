/*
 * Plain data describing a unit, converted to and from JSON with the shared Gson in Stuff. @Keep
 * stops code shrinking from removing or renaming the class.
 */
package com.renlario.stickman.editor2.skeleton.model;

import android.support.annotation.Keep;

import com.lansatro.commons.utils.Stuff;

@Keep
public class UnitMeta {
    public float scale = 1.0f;
    public String name = "";
    public String author = "";
    public String pack = "@";
    public int appVersion = -1;
    public int face_len = 0;
    public boolean multiframed = false;
    public boolean kinematicDefault = false;

    public String toJson() {
        return Stuff.sGson.toJson(this);
    }


    public static UnitMeta fromJson(String src) {
        return Stuff.sGson.fromJson(src, UnitMeta.class);
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Copies only scale, name, author, multiframed and kinematicDefault; pack, appVersion and
     * face_len keep their current values.
     */
    public void set(UnitMeta meta) {
        scale = meta.scale;
        name = meta.name;
        author = meta.author;
        multiframed = meta.multiframed;
        kinematicDefault = meta.kinematicDefault;
    }
}
