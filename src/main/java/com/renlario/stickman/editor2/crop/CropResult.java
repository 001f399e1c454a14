package com.renlario.stickman.editor2.crop;

import android.graphics.Bitmap;

import com.renlario.stickman.editor2.tools.shapes.BezierCurve;

/**
 * This is some sort of pojo that contains cropResult result.
 */
class CropResult {
  /**
   * The cropped picture and the outline used to draw its border in the setup preview.
   */
  public Bitmap crop;
  public BezierCurve curve;

  CropResult(Bitmap crop, BezierCurve curve){
    this.crop = crop;
    this.curve = curve;
  }

}
