/*
 * Holds a scene's faces, deduplicated by bitmap content when they are registered. A face whose
 * bitmap matches a stored one takes that face's id and is not added. A new face is stored and
 * passed to the unit assets.
 */
package com.renlario.stickman.units;

import android.util.Log;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FaceSet{
    public HashSet<Face> mSet = new HashSet<>();
    private UnitAssets mUnitsAssets;

    FaceSet(UnitAssets assets){
        mUnitsAssets =assets;
    }
    public Face findFaceById(int id) {
        for (Face face : mSet) {
            if (face.mId==id)
                return face;
        }
        return null;
    }
    /**
     * A null bitmap is only logged; the face is still compared and may still be added.
     */
    public void registerFace(Face newFace) {
        if (newFace.mBitmap==null)
            Log.e("FaceSet", "null bitmap");
        boolean same=false;
        for (Face face:mSet){
            if ((BitmapUtils.same(face.mBitmap,newFace.mBitmap))){
                newFace.mId = face.mId;
                same=true;
                break;
            }
        }
        if (!same){
            mSet.add(newFace);
            mUnitsAssets.addAssetWithFace(newFace);
        }
    }
    /**
     * Faces without a bitmap are left out of the JSON array.
     */
    public String makeJsonDescription(){
        ArrayList<Face> list = new ArrayList<>(mSet.size());
        for (Face face : mSet) {
            if (face.mBitmap!=null)
                list.add(face);
        }
        Face[] arrr = list.toArray(new Face[0]);
        return StickmanApp.sGson.toJson(arrr);
    }
}
