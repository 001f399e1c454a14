/*
 * Parses SVG text with AndroidSVG and turns top-level shapes into editor commands.
 * readVectorCommandsFromString builds a CommandStack of BezierCommands, plus a Properties object
 * that holds the background fill. The deprecated readers build a CommandsQueue of path, erase and
 * bitmap commands instead. Both routes pass each path's data through BezierPathConverter, which
 * replays the SVG segments as BezierPoints on one BezierCurve. Only direct children of the root
 * element are read, so paths nested inside groups are not imported.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Pair;

import com.caverock.androidsvg.SVG;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.BitmapCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.renlario.stickman.editor2.fingerpaint.commands.EraseCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.PathCommand;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.vector.CommandStack;

import java.io.FileInputStream;
import java.io.InputStream;

public class SVGHelper {
    /**
     * Parse errors from AndroidSVG and exceptions thrown by the converter, such as one for an
     * unsupported segment type, reach the caller.
     */
    public static Pair<CommandStack, Properties> readVectorCommandsFromString(String svgString) throws Exception {
        return convertToVectorCommands(SVG.getFromString(svgString));
    }

    private static Pair<CommandStack, Properties> convertToVectorCommands(SVG svg) {
        Properties props = new Properties();
        CommandStack commands = new CommandStack();

        for (SVG.SvgObject child : svg.getRootElement().getChildren()) {
            if (child instanceof SVG.Path) {
                SVG.Path path = (SVG.Path) child;

                // Fill and stroke are cast straight to SVG.Colour, so each imported path is
                // expected to give both as plain colours.
                final int fillColor = ((SVG.Colour) path.style.fill).colour;
                // Opacity in 0..1 is scaled to a byte and truncated: 0.5 gives 127 and 1.0 gives
                // 255. The mask keeps the low eight bits before the value is shifted into the
                // alpha byte.
                final int fillAlpha = (int) (path.style.fillOpacity * 0xFF) & 0xFF;

                final int strokeColor = ((SVG.Colour) path.style.stroke).colour;
                final int strokeAlpha = (int) (path.style.strokeOpacity * 0xFF) & 0xFF;

                // A path with id background carries no shape. Only its fill, forced to full alpha,
                // is kept in props, and the path adds no command. Both colours are read above
                // before this check, so this path must also give plain colours.
                if ("background".equals(path.id)) {
                    props.bgFill = fillColor | 0xFF000000;
                    continue;
                }

                BezierPathConverter pc = new BezierPathConverter(path.d);
                BezierCurve curve = pc.mCurve;

                // The alpha taken from the separate opacity value is ORed into the top byte of the
                // colour, giving the ARGB value stored on the curve.
                curve.mFillColor = fillColor | (fillAlpha << 24);
                curve.mStrokeColor = strokeColor | (strokeAlpha << 24);
                curve.mStrokeWidth = path.style.strokeWidth.floatValue();

                // Fully transparent paths are skipped.
                if (curve.getFillOpacity() == 0 && curve.getStrokeOpacity() == 0) {
                    continue;
                }

                curve.updatePath(true);

                commands.add(new BezierCommand(curve));
            }
        }

        return new Pair<>(commands, props);
    }

    /**
     * Holds document-level settings found during import. bgFill stays transparent when the SVG has
     * no background path.
     */
    public static class Properties {
        public int bgFill = Color.TRANSPARENT;
    }

    @Deprecated
    public static CommandsQueue readCommandsFromString(String svgString) throws Exception {
        return convertToCommands(SVG.getFromString(svgString));
    }

    @Deprecated
    public static CommandsQueue readCommandsFromStream(InputStream svgStream) throws Exception {
        return convertToCommands(SVG.getFromInputStream(svgStream));
    }

    @Deprecated
    public static CommandsQueue readCommandsFromPath(String svgPath) throws Exception {
        return convertToCommands(SVG.getFromInputStream(new FileInputStream(svgPath)));
    }


    @Deprecated
    private static CommandsQueue convertToCommands(SVG svg) {
        CommandsQueue commands = new CommandsQueue();
        for (SVG.SvgObject child : svg.getRootElement().getChildren()) {
            if (child instanceof SVG.Path) {
                SVG.Path path = (SVG.Path) child;

                // An eraser path keeps only its geometry and stroke width. Its colours are never
                // read.
                boolean isEraser = "eraser".equals(path.id);

                BezierPathConverter pc = new BezierPathConverter(path.d);
                BezierCurve curve = pc.mCurve;

                if (isEraser) {
                    curve.mStrokeWidth = path.style.strokeWidth.floatValue();
                    commands.add(new EraseCommand(curve));
                } else {

                    int fillColor = ((SVG.Colour) path.style.fill).colour;
                    curve.mFillColor = fillColor | (((int) (path.style.fillOpacity * 0xFF) & 0xFF) << 24);

                    int strokeColor = ((SVG.Colour) path.style.stroke).colour;
                    curve.mStrokeColor = strokeColor | (((int) (path.style.strokeOpacity * 0xFF) & 0xFF) << 24);

                    // The mode depends on which colours are non-zero ARGB values: both set gives
                    // SQUARE, fill only gives FILL, and anything else gives BRUSH. For example, a
                    // black fill at opacity 0 yields 0, so with an opaque stroke the mode is
                    // BRUSH. The test compares the whole int, so a zero alpha with non-zero RGB
                    // still counts as set.
                    FingerPaint.DRAW_MODE mode = FingerPaint.DRAW_MODE.BRUSH;

                    if (curve.mFillColor != Color.TRANSPARENT && curve.mStrokeColor != Color.TRANSPARENT) {
                        mode = FingerPaint.DRAW_MODE.SQUARE;
                    } else if (curve.mFillColor != Color.TRANSPARENT) {
                        mode = FingerPaint.DRAW_MODE.FILL;
                    }

                    curve.mStrokeWidth = path.style.strokeWidth.floatValue();
                    commands.add(new PathCommand(curve, mode));
                }
            } else if (child instanceof SVG.Image) {
                SVG.Image image = (SVG.Image) child;

                // Only images embedded as base64 PNG data URIs are imported. Any other href is
                // skipped without a command.
                if (image.href.startsWith("data:image/png;base64,")) {
                    String imagePNG = image.href.replace("data:image/png;base64,", "");

                    Bitmap bitmap = decodeBitmap(imagePNG);

                    BitmapCommand command = new BitmapCommand(bitmap);
                    // The image's SVG transform is copied into the command's own matrix, which
                    // SVGSerializer writes back as the transform attribute.
                    command.mTransform.set(image.transform);
                    commands.add(command);
                }
            }
        }

        return commands;
    }

    /**
     * Uses the same Base64.DEFAULT flag as SVGSerializer.encodeBitmap. BitmapFactory returns null
     * when the bytes are not a decodable image.
     */
    public static Bitmap decodeBitmap(String base64String) {
        byte[] imageAsBytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Receives path segments from PathDefinition.enumeratePath in order and appends them to
     * mCurve. Each BezierPoint holds its incoming handle in mControl1 and its outgoing handle in
     * mControl2, the same layout that SVGSerializer.cubicString reads. Only move, cubic and close
     * segments are accepted. Line, quadratic and arc segments throw, which aborts the whole
     * import.
     */
    private static class BezierPathConverter implements SVG.PathInterface {
        public BezierCurve mCurve = new BezierCurve();

        public BezierPathConverter(SVG.PathDefinition pathDef) {
            // A path without data leaves mCurve with no points.
            if (pathDef == null) {
                return;
            }

            pathDef.enumeratePath(this);
        }

        @Override
        public void moveTo(float x, float y) {
            BezierPoint p = new BezierPoint(x, y);
            mCurve.addPoints(p);
        }

        @Override
        public void lineTo(float x, float y) {
            throw new RuntimeException();
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            // The first control point becomes the outgoing handle of the point that starts this
            // segment, and the second becomes the incoming handle of the new end point. For
            // example, C1,2 3,4 5,6 sets the previous point's mControl2 to (1,2) and adds (5,6)
            // with mControl1 at (3,4).
            mCurve.getLastPoint().mControl2.set(x1, y1);

            BezierPoint p = new BezierPoint(x3, y3);
            p.mControl1.set(x2, y2);

            mCurve.addPoints(p);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            throw new RuntimeException();
        }

        @Override
        public void arcTo(float rx, float ry,
                          float xAxisRotation,
                          boolean largeArcFlag,
                          boolean sweepFlag,
                          float x2, float y2) {
            throw new RuntimeException();
        }

        @Override
        public void close() {
            // Closing only flags the curve; no point is added for the return to the start.
            mCurve.setClosed(true);
        }
    }
}
