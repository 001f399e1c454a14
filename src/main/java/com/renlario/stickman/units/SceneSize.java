/*
 * Plain holder for a scene's width, height, display name and numeric id.
 */
package com.renlario.stickman.units;

public class SceneSize {
    public int w;
    public int h;
    public String mName;
    public int id;

    public SceneSize(int id, int w, int h, String name) {
        this.w = w;
        this.h = h;
        this.mName = name;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        SceneSize s = (SceneSize) o;
        // Equality uses only width and height, so id and name are ignored.
        return s.h == h && s.w == w;
    }
}
