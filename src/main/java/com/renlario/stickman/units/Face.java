/*
 * A face image with an id and drawing offsets. Equality and hashing use only the id, and the
 * transient bitmap is left out of serialization. makeFace reuses a scene face whose bitmap
 * matches; otherwise it builds a new face that is not yet stored.
 */
package com.renlario.stickman.units;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.lansatro.commons.utils.BitmapUtils;

@Keep
public class Face{
    public int mId=Face.EMPTY;
    public float x_offset=0, y_offset=0;
    transient Bitmap mBitmap;

    public static final int EMPTY = -1;

    public Face() {}

    /**
     * A matched face is returned as is, ignoring the new offsets. A new face gets the largest
     * existing id plus one, so ids {1, 4} give 5 and an empty set gives 1.
     */
    public static Face makeFace(Bitmap bmp, Scene scene, float xOffset, float yOffset) {
        for (Face face : scene.mFaces.mSet) {
            if ((BitmapUtils.same(bmp, face.mBitmap))) {
                return face;
            }
        }
        Face face = new Face();
        face.mBitmap = bmp;
        face.x_offset = xOffset;
        face.y_offset = yOffset;
        int newId = 0;
        for (Face face1 : scene.mFaces.mSet) {
            newId = Math.max(newId, face1.mId);
        }
        newId++;
        face.mId = newId;
        return face;
    }

    @Override
    public boolean equals(Object o) {
        if (o==null || o.getClass()!=getClass())
            return false;
        return this.mId == ((Face)o).mId;
    }

    @Override
    public int hashCode(){
        return mId;
    }
}
