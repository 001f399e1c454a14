/*
 * A picture transform made of a rotation in degrees, a translation and a uniform scale. It can be
 * written to and read from text, copied, turned into an android Matrix and tweened between two
 * moves into a list of intermediate moves.
 */
package com.renlario.stickman.features.background;

import android.graphics.Matrix;
import android.support.annotation.Keep;

import com.renlario.stickman.generator.interpolator.Easing;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@Keep
public class PictureMove implements Cloneable{
    public float rotate;
    public float[] translate = new float[2];
    public float scale;


    public PictureMove() {
        reset();
        reset();
    }

    public void reset(){
        rotate = 0f;
        translate[0] = 0;
        translate[1] = 0;
        scale = 1f;
    }

    @Override
    public String toString(){
        return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
    }

    /**
     * The token order is scale, rotate, x, y, which differs from toString, and deserialize reads
     * it back in the same order.
     */
    public String serialize(){
        return  scale+" "+rotate+" "+translate[0]+" "+translate[1]+"";
    }

    /**
     * All four tokens are parsed before any field is assigned, so short or malformed text leaves
     * the move unchanged; the exception is printed and swallowed. For example, "1.5 90 10 -4"
     * gives scale 1.5, rotate 90 and translate (10, -4).
     */
    public void deserialize(String source){
        try {
            Scanner scanner = new Scanner(source);
            float scale = Float.parseFloat(scanner.next());
            float rotate = Float.parseFloat(scanner.next());
            float trX = Float.parseFloat(scanner.next());
            float trY = Float.parseFloat(scanner.next());

            this.scale = scale;
            this.rotate = rotate;
            this.translate[0] = trX;
            this.translate[1] = trY;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The translate values are copied into this object's own array, so the two moves never share
     * it.
     */
    public void set(PictureMove pictureMove){
        reset();
        this.rotate = pictureMove.rotate;
        this.translate[0] = pictureMove.translate[0];
        this.translate[1] = pictureMove.translate[1];
        this.scale = pictureMove.scale;
    }

    /**
     * Scales about the origin, then rotates, then translates. With scale 2, rotate 90 and
     * translate (5, 0), point (1, 0) becomes (2, 0), then (0, 2), then (5, 2).
     */
    public void setMoveToMatrix(Matrix target) {
        target.reset();
        target.setScale(scale, scale);
        target.postRotate(rotate);
        target.postTranslate(translate[0], translate[1]);
    }

    /**
     * scaleKoeff multiplies only the scale; the translation is applied unscaled.
     */
    public void setMoveToMatrix(Matrix target, float scaleKoeff) {
        target.reset();
        target.setScale(scale*scaleKoeff, scale*scaleKoeff);
        target.postRotate(rotate);
        target.postTranslate(translate[0], translate[1]);
    }

    @Override
    public PictureMove clone() {
        PictureMove clone = new PictureMove();
        clone.set(this);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        PictureMove move = (PictureMove)o;
        return move.scale == scale
                && move.rotate == rotate
                && move.translate[0] == translate[0]
                && move.translate[1] == translate[1]
                ;
    }

    /**
     * True when the move is the identity within 0.01 on each of scale, x, y and rotation.
     */
    public boolean isZero() {
        boolean isZero =  Math.abs(scale - 1f) < 0.01f
                && Math.abs(translate[0]) < 0.01f
                && Math.abs(translate[1]) < 0.01f
                && Math.abs(rotate) < 0.01f
                ;
        return isZero;
    }

    /**
     * count moves from a towards b along the easing: entry i sits at i / count of the curve, so
     * entry 0 equals a and b itself is not included. Easing.make samples NO at i / count but the
     * curved modes at (i + 1) / count, so their samples are shifted one entry on, after a.
     */
    public static List<PictureMove> tween(PictureMove a, PictureMove b, int count, Easing.EASING easing) {
        float[] rotates = Easing.make(easing, a.rotate, b.rotate, count);
        float[] xs = Easing.make(easing, a.translate[0], b.translate[0], count);
        float[] ys = Easing.make(easing, a.translate[1], b.translate[1], count);
        float[] scales = Easing.make(easing, a.scale, b.scale, count);
        int shift = easing == Easing.EASING.NO ? 0 : 1;

        List<PictureMove> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each entry is a fresh clone, so entries never share translate arrays, and entries
            // before shift stay equal to a. With count 3 and NO, the entries sit at 0, 1/3 and 2/3
            // of the way from a to b.
            PictureMove move = a.clone();
            if (i >= shift) {
                move.rotate = rotates[i - shift];
                move.translate[0] = xs[i - shift];
                move.translate[1] = ys[i - shift];
                move.scale = scales[i - shift];
            }
            result.add(move);
        }
        return result;
    }
}
