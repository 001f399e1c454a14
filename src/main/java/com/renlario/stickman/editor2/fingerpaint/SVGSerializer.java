/*
 * Writes editor drawings as SVG text and SVG files, in the shape that SVGHelper reads back. Each
 * serialize overload emits an svg root sized to the current screen from ScrProps, followed by one
 * element per supported command. The CommandsQueue form writes path, erase and bitmap commands,
 * while the CommandStack form writes only BezierCommands. Curves become path elements: cubicString
 * builds the d string from each BezierPoint's handles, and each colour is split into hex RGB plus
 * a 0..1 opacity. The save overloads wrap serialize and write to either a file path or a caller's
 * stream.
 */
package com.renlario.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.commands.Command;
import com.renlario.stickman.editor2.fingerpaint.commands.BitmapCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.CommandsQueue;
import com.renlario.stickman.editor2.fingerpaint.commands.EraseCommand;
import com.renlario.stickman.editor2.fingerpaint.commands.ICommand;
import com.renlario.stickman.editor2.fingerpaint.commands.PathCommand;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.vector.CommandStack;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class SVGSerializer {
    /**
     * %1s and the like are string conversions with a minimum width of 1, so each float appears as
     * Float.toString gives it, e.g. 12.5, whatever the locale.
     */
    private static final String CUBIC_FORMAT = "C%1s,%2s %3s,%4s %5s,%6s";
    private static final String ABS_MOVE_FORMAT = "M%1s,%2s";

    public static String serialize(CommandsQueue queue) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "svg");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        // width and height match the viewBox, so one user unit equals one screen pixel when the
        // image is rendered at this size.
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        // start_x, start_y, w, h
        serializer.attribute("", "viewBox", String.format(Locale.US, "%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        // Commands of any other type in the queue produce no output.
        for (ICommand cmd : queue.mList) {
            if (cmd instanceof PathCommand) {
                BezierCurve curve = ((PathCommand) cmd).mBezierCurve;
                serializeCurve(serializer, curve, false);
            } else if (cmd instanceof EraseCommand) {
                BezierCurve curve = ((EraseCommand) cmd).mBezierCurve;
                serializeCurve(serializer, curve, true);
            } else if (cmd instanceof BitmapCommand) {
                Bitmap bitmap = ((BitmapCommand) cmd).mBitmap;
                Matrix matrix = ((BitmapCommand) cmd).mTransform;
                serializeImageBase64(serializer, bitmap, matrix);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();
    }

    public static String serialize(CommandStack stack) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "svg");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        // start_x, start_y, w, h
        serializer.attribute("", "viewBox", String.format(Locale.US, "%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        // Only BezierCommands are written; every other command type in the stack is left out of
        // the file.
        for (Command cmd : stack) {
            if (cmd instanceof BezierCommand) {
                serializeBezierCommand(serializer, (BezierCommand) cmd);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();
    }

    private static void serializeImageBase64(XmlSerializer serializer, Bitmap bitmap, Matrix matrix) throws IOException {
        serializer.startTag("", "image");
        serializer.attribute("", "x", "0");
        serializer.attribute("", "y", "0");
        serializer.attribute("", "width", bitmap.getWidth() + "");
        serializer.attribute("", "height", bitmap.getHeight() + "");
        // The image is placed at the origin at its own pixel size, so its position and scale come
        // only from the transform attribute.
        serializer.attribute("", "xlink:href", "data:image/png;base64," + encodeBitmap(bitmap));

        // Android's getValues order is scaleX, skewX, transX, skewY, scaleY, transY, then the
        // perspective row, which is dropped. Values are rounded to two decimals. A translation by
        // (10,20) is written as matrix(1.00,0.00,0.00,1.00,10.00,20.00).
        float[] m = new float[9];
        matrix.getValues(m);

        //  ScaleX SkewX TransX
        //  SkewY ScaleY TransY
        //  Persp0 Persp1 Persp2

        // matrix(a,b,c,d,e,f) =>  /-  a  c  e - \    | -  sx kx  x -  |
        //                         -  b  d  f  -    => | -  ky sy  y -  |
        //                         \-  0  0  1 -/     \-  0  0  1 -/

        serializer.attribute("", "transform",
                String.format(Locale.US, "matrix(%.2f,%.2f,%.2f,%.2f,%.2f,%.2f)", m[0], m[3], m[1], m[4], m[2], m[5]));

        serializer.endTag("", "image");
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT output
     * contains line breaks, and these end up inside the href attribute.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    private static void serializeBezierCommand(XmlSerializer serializer, BezierCommand cmd) throws IOException {
        // Trivial commands write no element at all, so they vanish after a save and reload.
        if (cmd.isTrivial()) {
            return;
        }
        BezierCurve curve = cmd.mCurve;

        serializer.startTag("", "path");

        // The command's name becomes the element id, which is how SVGHelper recognises a path
        // named background when the file is read back.
        if (!TextUtils.isEmpty(cmd.mName)) {
            serializer.attribute("", "id", cmd.mName);
        }

        BezierPoint firstPoint = curve.getFirstPoint();
        // d starts with an absolute move to the first point, then one cubic for each consecutive
        // pair of points. A closed curve gets one more cubic from the last point back to the
        // first, then z. Three closed points give M p0, C to p1, C to p2, C to p0, z.
        StringBuilder d = new StringBuilder(String.format(ABS_MOVE_FORMAT, firstPoint.x, firstPoint.y));
        for (int i = 0; i < curve.mPoints.size() - 1; i++) {
            BezierPoint from = curve.mPoints.get(i);
            BezierPoint to = curve.mPoints.get(i + 1);
            d.append(" ");
            d.append(cubicString(from, to));
        }
        if (curve.isClosed()) {
            d.append(" ");
            d.append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
            d.append(" z");
        }
        serializer.attribute("", "d", d.toString());
        // w3c style.
        // fill:#CCCCCC; stroke-width:1; stroke:#000000; fill-opacity:0.59; stroke-opacity:0.88;

        String fill_color = String.format("#%06X", (0xFFFFFF & curve.mFillColor));
        // Open curves are always written with fill-opacity 0, so their fill never shows. Alpha is
        // shifted down with an arithmetic shift, so the mask is needed, then divided by 255: alpha
        // 0x80 gives 128/255 = 0.5019608.
        String fill_opac = curve.isClosed() ? ((0x000000FF & (curve.mFillColor >> 24))) / 255f + "" : "0";
        // Only the RGB bits go into the hex colour, e.g. 0x80FF8000 becomes #FF8000.
        String stroke_color = String.format("#%06X", (0xFFFFFF & curve.mStrokeColor));
        String stroke_opac = ((0x000000FF & (curve.mStrokeColor >> 24)) / 255f) + "";

        // Every path gets round joins and caps; SVGHelper does not read these back.
        String pattern = "fill:%1s; stroke:%2s; " +
                "stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; " +
                "stroke-linejoin:round;stroke-linecap:round";

        serializer.attribute("", "style", String.format(
                pattern,
                fill_color,
                stroke_color,
                curve.mStrokeWidth + "",
                fill_opac,
                stroke_opac));

        serializer.endTag("", "path");
    }

    /**
     * Produces the same path element as serializeBezierCommand for a bare curve. The only
     * difference is the id: it is eraser for erase commands, which SVGHelper.convertToCommands
     * turns back into an EraseCommand, and absent otherwise.
     */
    @Deprecated
    @SuppressWarnings("ConstantConditions")
    private static void serializeCurve(XmlSerializer serializer, BezierCurve curve, boolean eraser) throws IOException {
        if (curve.isTrivial()) {
            return;
        }
        serializer.startTag("", "path");

        if (eraser) {
            serializer.attribute("", "id", "eraser");
        }

        BezierPoint firstPoint = curve.getFirstPoint();
        StringBuilder d = new StringBuilder(String.format(ABS_MOVE_FORMAT, firstPoint.x, firstPoint.y));
        for (int i = 0; i < curve.mPoints.size() - 1; i++) {
            BezierPoint from = curve.mPoints.get(i);
            BezierPoint to = curve.mPoints.get(i + 1);
            d.append(" ");
            d.append(cubicString(from, to));
        }
        if (curve.isClosed()) {
            d.append(" ");
            d.append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
            d.append(" z");
        }
        serializer.attribute("", "d", d.toString());
        // w3c style.
        // fill:#CCCCCC; stroke-width:1; stroke:#000000; fill-opacity:0.59; stroke-opacity:0.88;

        String fill_color = String.format("#%06X", (0xFFFFFF & curve.mFillColor));
        String fill_opac = curve.isClosed() ? ((0x000000FF & (curve.mFillColor >> 24))) / 255f + "" : "0";
        String stroke_color = String.format("#%06X", (0xFFFFFF & curve.mStrokeColor));
        String stroke_opac = ((0x000000FF & (curve.mStrokeColor >> 24)) / 255f) + "";

        String pattern = "fill:%1s; stroke:%2s; " +
                "stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; " +
                "stroke-linejoin:round;stroke-linecap:round";

        serializer.attribute("", "style", String.format(
                pattern,
                fill_color,
                stroke_color,
                curve.mStrokeWidth + "",
                fill_opac,
                stroke_opac));

        serializer.endTag("", "path");
    }

    /**
     * Emits one SVG cubic segment: the start point's outgoing handle, the end point's incoming
     * handle, then the end point itself. The start point is implied by the command that comes
     * before it in d.
     */
    private static String cubicString(BezierPoint from, BezierPoint to) {
        return String.format(CUBIC_FORMAT,
                from.mControl2.x, from.mControl2.y,
                to.mControl1.x, to.mControl1.y, to.x, to.y);
    }

    /**
     * Every exception, including a file that cannot be opened, is printed and not passed on, so
     * the caller cannot tell whether the file was written.
     */
    public static void save(CommandsQueue curQueue, String out) {
        try {
            FileOutputStream stream = new FileOutputStream(out);
            SVGSerializer.save(curQueue, stream);
            IOUtils.closeQuietly(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save(CommandsQueue queue, OutputStream outputStream) {
        try {
            // The writer is flushed but not closed, which leaves outputStream open for the caller.
            // SaveTools relies on this to close the zip entry afterwards.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            String svgString = SVGSerializer.serialize(queue);
            writer.write(svgString);
            writer.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the CommandsQueue overloads, failures propagate as IOException, and the file stream
     * is closed in the finally block whether or not writing succeeds.
     */
    public static void save(CommandStack stack, String out) throws IOException {
        FileOutputStream stream = new FileOutputStream(out);
        try {
            SVGSerializer.save(stack, stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Flushes without closing, like the queue overload, so it can write into an open zip entry.
     */
    public static void save(CommandStack stack, OutputStream stream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        String svgString = SVGSerializer.serialize(stack);
        writer.write(svgString);
        writer.flush();
    }
}
