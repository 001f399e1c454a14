// Stand-in for the androidsvg library (com.caverock.androidsvg) with only the members this app calls
// (SVGHelper walks the parsed tree, BitmapUtils rasterizes). The library's tree types are not public,
// so this own, small implementation replaces it.
// Parsed: <svg> (width, height, viewBox, preserveAspectRatio), <g>, <path>, <rect>, <circle>, <ellipse>,
// <line>, <polyline>, <polygon>, <image> (data: URIs); attributes id, transform, style="..." and the
// presentation attributes fill, fill-opacity, fill-rule, stroke, stroke-opacity, stroke-width,
// stroke-linecap, stroke-linejoin, stroke-miterlimit, opacity, display. Colours: #rgb, #rrggbb, rgb(),
// basic names. Other elements (defs, text, gradients, CSS <style>...) are skipped.
package com.caverock.androidsvg;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SVG {
    private final Svg mRoot;

    private SVG(Svg root) {
        mRoot = root;
    }

    // ---------------------------------------------------------------- loading

    public static SVG getFromString(String svg) throws SVGParseException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(svg));
            return new SVG(new Parser().parse(p));
        } catch (SVGParseException e) {
            throw e;
        } catch (Exception e) {
            throw new SVGParseException("Cannot parse SVG: " + e.getMessage(), e);
        }
    }

    /** The stream is closed afterwards. */
    public static SVG getFromInputStream(InputStream is) throws SVGParseException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(is, null);
            return new SVG(new Parser().parse(p));
        } catch (SVGParseException e) {
            throw e;
        } catch (Exception e) {
            throw new SVGParseException("Cannot parse SVG: " + e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static SVG getFromAsset(AssetManager assets, String filename) throws SVGParseException, IOException {
        return getFromInputStream(assets.open(filename));
    }

    public Svg getRootElement() {
        return mRoot;
    }

    public void setDocumentWidth(float pixels) {
        mRoot.width = new Length(pixels, "px");
    }

    public void setDocumentHeight(float pixels) {
        mRoot.height = new Length(pixels, "px");
    }

    // ---------------------------------------------------------------- tree

    public abstract static class SvgObject {
    }

    public abstract static class SvgElement extends SvgObject {
        public String id;
        /** Resolved style: inherited properties from the parents plus this element's own. */
        public Style style;
        /** Null when the element has no transform attribute. */
        public Matrix transform;
        public boolean display = true;
    }

    public abstract static class SvgContainer extends SvgElement {
        final List<SvgObject> children = new ArrayList<>();

        public List<SvgObject> getChildren() {
            return children;
        }
    }

    /** The root element. Nested svg elements are read as groups. */
    public static class Svg extends SvgContainer {
        /** Null when absent: the canvas size is used. */
        public Length width, height;
        /** x, y, w, h, or null. */
        public float[] viewBox;
        public String preserveAspectRatio;
    }

    public static class Group extends SvgContainer {
    }

    public static class Path extends SvgElement {
        /** Null when the element has no d attribute. */
        public PathDefinition d;
    }

    /** rect, circle, ellipse, line, polyline or polygon, with its outline as path data. */
    public static class Shape extends SvgElement {
        public String kind;
        /** Null when the geometry is empty (e.g. zero width or radius). */
        public PathDefinition d;
    }

    public static class Image extends SvgElement {
        public String href = "";
        public float x, y, width, height;
        public String preserveAspectRatio;
        Bitmap decoded;
        boolean decodeTried;
    }

    public static class Style {
        public SvgPaint fill = new Colour(0);
        public Float fillOpacity = 1f;
        public boolean fillEvenOdd;
        public SvgPaint stroke;
        public Float strokeOpacity = 1f;
        public Length strokeWidth = new Length(1, "");
        public Paint.Cap strokeLineCap = Paint.Cap.BUTT;
        public Paint.Join strokeLineJoin = Paint.Join.MITER;
        public float strokeMiterLimit = 4;
        /** Not inherited. */
        public float opacity = 1;

        Style inherit() {
            Style s = new Style();
            s.fill = fill;
            s.fillOpacity = fillOpacity;
            s.fillEvenOdd = fillEvenOdd;
            s.stroke = stroke;
            s.strokeOpacity = strokeOpacity;
            s.strokeWidth = strokeWidth;
            s.strokeLineCap = strokeLineCap;
            s.strokeLineJoin = strokeLineJoin;
            s.strokeMiterLimit = strokeMiterLimit;
            return s;
        }
    }

    public abstract static class SvgPaint {
    }

    public static class Colour extends SvgPaint {
        /** 0xRRGGBB; the alpha byte is always zero (opacity is kept separately in Style). */
        public final int colour;

        public Colour(int rgb) {
            colour = rgb & 0xFFFFFF;
        }
    }

    public static class Length {
        public final float value;
        /** "" for user units, or px, pt, pc, mm, cm, in, em, ex, %. */
        public final String unit;

        public Length(float value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        public float floatValue() {
            return value;
        }

        /** At 96 dpi; a percentage is taken of percentBase. */
        public float toPixels(float percentBase) {
            switch (unit) {
                case "%": return value * percentBase / 100f;
                case "pt": return value * 96f / 72f;
                case "pc": return value * 16f;
                case "mm": return value * 96f / 25.4f;
                case "cm": return value * 96f / 2.54f;
                case "in": return value * 96f;
                // em and ex are fixed at 16 and 8 pixels in this stub, while the library scales
                // them by the element's current font size and x-height.
                case "em": return value * 16f;
                case "ex": return value * 8f;
                default: return value;
            }
        }
    }

    /** Receives path data as absolute coordinates; H/V arrive as lineTo, S as cubicTo, T as quadTo. */
    public interface PathInterface {
        void moveTo(float x, float y);

        void lineTo(float x, float y);

        void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

        void quadTo(float x1, float y1, float x2, float y2);

        void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y);

        void close();
    }

    public static class PathDefinition implements PathInterface {
        private static final float MOVE = 0, LINE = 1, CUBIC = 2, QUAD = 3, ARC = 4, CLOSE = 5;
        /** Each entry is {op, args...}. */
        private final List<float[]> mSegments = new ArrayList<>();

        public void enumeratePath(PathInterface out) {
            for (float[] s : mSegments) {
                switch ((int) s[0]) {
                    case 0: out.moveTo(s[1], s[2]); break;
                    case 1: out.lineTo(s[1], s[2]); break;
                    case 2: out.cubicTo(s[1], s[2], s[3], s[4], s[5], s[6]); break;
                    case 3: out.quadTo(s[1], s[2], s[3], s[4]); break;
                    case 4: out.arcTo(s[1], s[2], s[3], s[4] != 0, s[5] != 0, s[6], s[7]); break;
                    default: out.close();
                }
            }
        }

        public boolean isEmpty() {
            return mSegments.isEmpty();
        }

        @Override public void moveTo(float x, float y) { mSegments.add(new float[]{MOVE, x, y}); }

        @Override public void lineTo(float x, float y) { mSegments.add(new float[]{LINE, x, y}); }

        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            mSegments.add(new float[]{CUBIC, x1, y1, x2, y2, x3, y3});
        }

        @Override public void quadTo(float x1, float y1, float x2, float y2) {
            mSegments.add(new float[]{QUAD, x1, y1, x2, y2});
        }

        @Override public void arcTo(float rx, float ry, float rot, boolean large, boolean sweep, float x, float y) {
            mSegments.add(new float[]{ARC, rx, ry, rot, large ? 1 : 0, sweep ? 1 : 0, x, y});
        }

        @Override public void close() { mSegments.add(new float[]{CLOSE}); }
    }

    // ---------------------------------------------------------------- rendering

    /**
     * Draws the document into the document size (setDocumentWidth/Height or the svg width/height;
     * the canvas size when absent), mapping the viewBox into it.
     */
    public void renderToCanvas(Canvas canvas) {
        float w = mRoot.width == null ? canvas.getWidth() : mRoot.width.toPixels(canvas.getWidth());
        float h = mRoot.height == null ? canvas.getHeight() : mRoot.height.toPixels(canvas.getHeight());
        int save = canvas.save();
        canvas.clipRect(0, 0, w, h);
        float[] vb = mRoot.viewBox;
        if (vb != null) {
            fit(canvas, 0, 0, w, h, vb[0], vb[1], vb[2], vb[3], mRoot.preserveAspectRatio);
        }
        render(canvas, mRoot);
        canvas.restoreToCount(save);
    }

    /** Maps the box (bx, by, bw, bh) into the viewport (x, y, w, h) per preserveAspectRatio. */
    private static void fit(Canvas c, float x, float y, float w, float h,
                            float bx, float by, float bw, float bh, String par) {
        if (bw <= 0 || bh <= 0) {
            return;
        }
        float sx = w / bw, sy = h / bh, tx = x, ty = y;
        String a = par == null ? "xMidYMid" : par.trim();
        if (!a.startsWith("none")) {
            float s = a.endsWith("slice") ? Math.max(sx, sy) : Math.min(sx, sy);
            sx = sy = s;
            if (a.contains("xMid")) tx += (w - bw * s) / 2;
            else if (a.contains("xMax")) tx += w - bw * s;
            if (a.contains("YMid")) ty += (h - bh * s) / 2;
            else if (a.contains("YMax")) ty += h - bh * s;
        }
        c.translate(tx, ty);
        c.scale(sx, sy);
        c.translate(-bx, -by);
    }

    private static void render(Canvas c, SvgElement e) {
        if (!e.display) {
            return;
        }
        Style s = e.style;
        int save = s.opacity < 1
                ? c.saveLayerAlpha(null, alpha(s.opacity), Canvas.ALL_SAVE_FLAG)
                : c.save();
        if (e.transform != null) {
            c.concat(e.transform);
        }
        if (e instanceof SvgContainer) {
            for (SvgObject child : ((SvgContainer) e).children) {
                render(c, (SvgElement) child);
            }
        } else if (e instanceof Image) {
            drawImage(c, (Image) e);
        } else {
            drawPath(c, e instanceof Path ? ((Path) e).d : ((Shape) e).d, s);
        }
        c.restoreToCount(save);
    }

    private static int alpha(float opacity) {
        return Math.round(Math.max(0, Math.min(1, opacity)) * 255);
    }

    private static void drawPath(Canvas c, PathDefinition d, Style s) {
        if (d == null || d.isEmpty()) {
            return;
        }
        PathBuilder b = new PathBuilder();
        d.enumeratePath(b);
        b.path.setFillType(s.fillEvenOdd ? android.graphics.Path.FillType.EVEN_ODD
                : android.graphics.Path.FillType.WINDING);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (s.fill instanceof Colour && s.fillOpacity > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(alpha(s.fillOpacity) << 24 | ((Colour) s.fill).colour);
            c.drawPath(b.path, paint);
        }
        // A percentage stroke-width resolves against 0 here, so its stroke is not drawn, while the
        // library takes the percentage of the viewport diagonal.
        float width = s.strokeWidth.toPixels(0);
        if (s.stroke instanceof Colour && s.strokeOpacity > 0 && width > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(alpha(s.strokeOpacity) << 24 | ((Colour) s.stroke).colour);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(s.strokeLineCap);
            paint.setStrokeJoin(s.strokeLineJoin);
            paint.setStrokeMiter(s.strokeMiterLimit);
            c.drawPath(b.path, paint);
        }
    }

    private static void drawImage(Canvas c, Image img) {
        if (!img.decodeTried) {
            img.decodeTried = true;
            int comma = img.href.indexOf(',');
            if (img.href.startsWith("data:") && comma > 0 && img.href.substring(0, comma).endsWith(";base64")) {
                try {
                    byte[] bytes = Base64.decode(img.href.substring(comma + 1), Base64.DEFAULT);
                    img.decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IllegalArgumentException ignored) {
                    // bad base64: nothing is drawn
                }
            }
        }
        Bitmap bm = img.decoded;
        if (bm == null || img.width <= 0 || img.height <= 0) {
            return;
        }
        int save = c.save();
        c.clipRect(img.x, img.y, img.x + img.width, img.y + img.height);
        fit(c, img.x, img.y, img.width, img.height, 0, 0, bm.getWidth(), bm.getHeight(), img.preserveAspectRatio);
        c.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        c.restoreToCount(save);
    }

    /** Turns path data into an android Path; arcs become cubic Béziers. */
    private static class PathBuilder implements PathInterface {
        final android.graphics.Path path = new android.graphics.Path();
        float lastX, lastY, startX, startY;

        @Override public void moveTo(float x, float y) {
            path.moveTo(x, y);
            lastX = startX = x;
            lastY = startY = y;
        }

        @Override public void lineTo(float x, float y) {
            path.lineTo(x, y);
            lastX = x;
            lastY = y;
        }

        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.cubicTo(x1, y1, x2, y2, x3, y3);
            lastX = x3;
            lastY = y3;
        }

        @Override public void quadTo(float x1, float y1, float x2, float y2) {
            path.quadTo(x1, y1, x2, y2);
            lastX = x2;
            lastY = y2;
        }

        @Override public void close() {
            path.close();
            lastX = startX;
            lastY = startY;
        }

        /** Endpoint to centre parameterization (SVG 1.1 appendix F.6), then up to 90° per cubic. */
        @Override public void arcTo(float rx, float ry, float angle, boolean large, boolean sweep, float x, float y) {
            float x0 = lastX, y0 = lastY;
            if (x0 == x && y0 == y) {
                return;
            }
            if (rx == 0 || ry == 0) {
                lineTo(x, y);
                return;
            }
            double rX = Math.abs(rx), rY = Math.abs(ry);
            double phi = Math.toRadians(angle % 360), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx2 = (x0 - x) / 2.0, dy2 = (y0 - y) / 2.0;
            double x1p = cos * dx2 + sin * dy2, y1p = -sin * dx2 + cos * dy2;
            double lambda = x1p * x1p / (rX * rX) + y1p * y1p / (rY * rY);
            if (lambda > 1) {
                rX *= Math.sqrt(lambda);
                rY *= Math.sqrt(lambda);
            }
            double num = rX * rX * rY * rY - rX * rX * y1p * y1p - rY * rY * x1p * x1p;
            double den = rX * rX * y1p * y1p + rY * rY * x1p * x1p;
            double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
            double cxp = coef * rX * y1p / rY, cyp = -coef * rY * x1p / rX;
            double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0, cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
            double theta = Math.atan2((y1p - cyp) / rY, (x1p - cxp) / rX);
            double dTheta = Math.atan2((-y1p - cyp) / rY, (-x1p - cxp) / rX) - theta;
            if (sweep && dTheta < 0) dTheta += 2 * Math.PI;
            else if (!sweep && dTheta > 0) dTheta -= 2 * Math.PI;
            int n = Math.max(1, (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-6));
            double delta = dTheta / n, t = 4.0 / 3.0 * Math.tan(delta / 4);
            float[] pts = new float[6];
            for (int i = 0; i < n; i++) {
                double a = theta + i * delta, b = a + delta;
                double[] unit = {Math.cos(a) - t * Math.sin(a), Math.sin(a) + t * Math.cos(a),
                        Math.cos(b) + t * Math.sin(b), Math.sin(b) - t * Math.cos(b), Math.cos(b), Math.sin(b)};
                for (int k = 0; k < 6; k += 2) {
                    double ux = rX * unit[k], uy = rY * unit[k + 1];
                    pts[k] = (float) (cx + ux * cos - uy * sin);
                    pts[k + 1] = (float) (cy + ux * sin + uy * cos);
                }
                if (i == n - 1) {
                    pts[4] = x;
                    pts[5] = y;
                }
                path.cubicTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
            }
            lastX = x;
            lastY = y;
        }
    }

    // ---------------------------------------------------------------- parsing

    private static class Parser {
        private float mPctW, mPctH;

        Svg parse(XmlPullParser p) throws Exception {
            Svg root = null;
            Deque<SvgElement> stack = new ArrayDeque<>();
            int skip = 0;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    if (skip > 0 || (!stack.isEmpty() && !(stack.peek() instanceof SvgContainer))) {
                        skip++;
                        continue;
                    }
                    SvgElement e = create(localName(p.getName()), stack.isEmpty());
                    if (e == null) {
                        if (stack.isEmpty()) {
                            throw new SVGParseException("Root element is <" + p.getName() + ">, not <svg>");
                        }
                        skip++;
                        continue;
                    }
                    e.style = stack.isEmpty() ? new Style() : stack.peek().style.inherit();
                    readAttributes(p, e);
                    if (stack.isEmpty()) {
                        root = (Svg) e;
                    } else {
                        ((SvgContainer) stack.peek()).children.add(e);
                    }
                    stack.push(e);
                } else if (ev == XmlPullParser.END_TAG) {
                    if (skip > 0) {
                        skip--;
                    } else {
                        stack.pop();
                    }
                }
            }
            if (root == null) {
                throw new SVGParseException("No <svg> element");
            }
            return root;
        }

        private static String localName(String name) {
            return name.substring(name.indexOf(':') + 1);
        }

        private static SvgElement create(String name, boolean root) {
            switch (name) {
                case "svg": return root ? new Svg() : new Group();
                case "g": return new Group();
                case "path": return new Path();
                case "image": return new Image();
                case "rect": case "circle": case "ellipse": case "line": case "polyline": case "polygon":
                    Shape s = new Shape();
                    s.kind = name;
                    return s;
                // An unlisted element drops its whole subtree here, and that includes a, switch
                // and use, whose content the library renders.
                default: return null;
            }
        }

        private void readAttributes(XmlPullParser p, SvgElement e) throws SVGParseException {
            Map<String, String> geo = new HashMap<>();
            String style = null;
            for (int i = 0; i < p.getAttributeCount(); i++) {
                String name = localName(p.getAttributeName(i)), value = p.getAttributeValue(i).trim();
                switch (name) {
                    case "id": e.id = value; break;
                    case "style": style = value; break;
                    case "transform": e.transform = parseTransform(value); break;
                    default:
                        if (!applyProperty(e, name, value)) {
                            geo.put(name, value);
                        }
                }
            }
            if (style != null) {
                for (String decl : style.split(";")) {
                    int colon = decl.indexOf(':');
                    if (colon > 0) {
                        applyProperty(e, decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
                    }
                }
            }
            if (e instanceof Svg) {
                Svg svg = (Svg) e;
                svg.width = geo.containsKey("width") ? parseLength(geo.get("width")) : null;
                svg.height = geo.containsKey("height") ? parseLength(geo.get("height")) : null;
                svg.preserveAspectRatio = geo.get("preserveAspectRatio");
                if (geo.containsKey("viewBox")) {
                    float[] vb = numbers(geo.get("viewBox"));
                    if (vb.length != 4 || vb[2] < 0 || vb[3] < 0) {
                        throw new SVGParseException("Invalid viewBox: " + geo.get("viewBox"));
                    }
                    svg.viewBox = vb;
                }
                mPctW = vb(svg, 2, svg.width);
                mPctH = vb(svg, 3, svg.height);
            } else if (e instanceof Path) {
                ((Path) e).d = geo.containsKey("d") ? PathParser.parse(geo.get("d")) : null;
            } else if (e instanceof Image) {
                Image img = (Image) e;
                if (geo.containsKey("href")) img.href = geo.get("href");
                img.x = len(geo, "x", mPctW);
                img.y = len(geo, "y", mPctH);
                img.width = len(geo, "width", mPctW);
                img.height = len(geo, "height", mPctH);
                img.preserveAspectRatio = geo.get("preserveAspectRatio");
            } else if (e instanceof Shape) {
                ((Shape) e).d = outline((Shape) e, geo);
            }
        }

        private static float vb(Svg svg, int index, Length size) {
            if (svg.viewBox != null) return svg.viewBox[index];
            return size == null || "%".equals(size.unit) ? 0 : size.toPixels(0);
        }

        private float len(Map<String, String> geo, String name, float pctBase) {
            String v = geo.get(name);
            try {
                return v == null ? 0 : parseLength(v).toPixels(pctBase);
            } catch (SVGParseException ex) {
                return 0;
            }
        }

        private PathDefinition outline(Shape s, Map<String, String> geo) {
            PathDefinition d = new PathDefinition();
            switch (s.kind) {
                case "rect": {
                    float x = len(geo, "x", mPctW), y = len(geo, "y", mPctH);
                    float w = len(geo, "width", mPctW), h = len(geo, "height", mPctH);
                    if (w <= 0 || h <= 0) return null;
                    float rx = len(geo, "rx", mPctW), ry = len(geo, "ry", mPctH);
                    if (!geo.containsKey("rx")) rx = ry;
                    if (!geo.containsKey("ry")) ry = rx;
                    rx = Math.min(Math.max(rx, 0), w / 2);
                    ry = Math.min(Math.max(ry, 0), h / 2);
                    if (rx == 0 || ry == 0) {
                        d.moveTo(x, y);
                        d.lineTo(x + w, y);
                        d.lineTo(x + w, y + h);
                        d.lineTo(x, y + h);
                    } else {
                        d.moveTo(x + rx, y);
                        d.lineTo(x + w - rx, y);
                        d.arcTo(rx, ry, 0, false, true, x + w, y + ry);
                        d.lineTo(x + w, y + h - ry);
                        d.arcTo(rx, ry, 0, false, true, x + w - rx, y + h);
                        d.lineTo(x + rx, y + h);
                        d.arcTo(rx, ry, 0, false, true, x, y + h - ry);
                        d.lineTo(x, y + ry);
                        d.arcTo(rx, ry, 0, false, true, x + rx, y);
                    }
                    d.close();
                    return d;
                }
                case "circle":
                case "ellipse": {
                    float cx = len(geo, "cx", mPctW), cy = len(geo, "cy", mPctH), rx, ry;
                    if (s.kind.equals("circle")) {
                        rx = ry = len(geo, "r", (float) Math.sqrt((mPctW * mPctW + mPctH * mPctH) / 2));
                    } else {
                        rx = len(geo, "rx", mPctW);
                        ry = len(geo, "ry", mPctH);
                    }
                    if (rx <= 0 || ry <= 0) return null;
                    d.moveTo(cx + rx, cy);
                    d.arcTo(rx, ry, 0, false, true, cx, cy + ry);
                    d.arcTo(rx, ry, 0, false, true, cx - rx, cy);
                    d.arcTo(rx, ry, 0, false, true, cx, cy - ry);
                    d.arcTo(rx, ry, 0, false, true, cx + rx, cy);
                    d.close();
                    return d;
                }
                case "line":
                    d.moveTo(len(geo, "x1", mPctW), len(geo, "y1", mPctH));
                    d.lineTo(len(geo, "x2", mPctW), len(geo, "y2", mPctH));
                    return d;
                default: {
                    float[] pts = numbers(geo.containsKey("points") ? geo.get("points") : "");
                    if (pts.length < 2) return null;
                    d.moveTo(pts[0], pts[1]);
                    for (int i = 2; i + 1 < pts.length; i += 2) {
                        d.lineTo(pts[i], pts[i + 1]);
                    }
                    if (s.kind.equals("polygon")) d.close();
                    return d;
                }
            }
        }

        /** @return false when the name is not a style property */
        private static boolean applyProperty(SvgElement e, String name, String value) {
            Style s = e.style;
            boolean inherit = "inherit".equals(value);
            switch (name) {
                case "fill": if (!inherit) s.fill = parsePaint(value); return true;
                case "stroke": if (!inherit) s.stroke = parsePaint(value); return true;
                case "fill-opacity": if (!inherit) s.fillOpacity = opacity(value, s.fillOpacity); return true;
                case "stroke-opacity": if (!inherit) s.strokeOpacity = opacity(value, s.strokeOpacity); return true;
                case "opacity": if (!inherit) s.opacity = opacity(value, s.opacity); return true;
                case "fill-rule": if (!inherit) s.fillEvenOdd = "evenodd".equals(value); return true;
                case "stroke-width":
                    try {
                        if (!inherit) s.strokeWidth = parseLength(value);
                    } catch (SVGParseException ignored) {
                        // invalid value: keep the inherited one
                    }
                    return true;
                case "stroke-linecap":
                    if ("round".equals(value)) s.strokeLineCap = Paint.Cap.ROUND;
                    else if ("square".equals(value)) s.strokeLineCap = Paint.Cap.SQUARE;
                    else if ("butt".equals(value)) s.strokeLineCap = Paint.Cap.BUTT;
                    return true;
                case "stroke-linejoin":
                    if ("round".equals(value)) s.strokeLineJoin = Paint.Join.ROUND;
                    else if ("bevel".equals(value)) s.strokeLineJoin = Paint.Join.BEVEL;
                    else if ("miter".equals(value)) s.strokeLineJoin = Paint.Join.MITER;
                    return true;
                case "stroke-miterlimit":
                    try {
                        if (!inherit) s.strokeMiterLimit = Math.max(1, Float.parseFloat(value));
                    } catch (NumberFormatException ignored) {
                        // invalid value: keep the inherited one
                    }
                    return true;
                case "display": e.display = !"none".equals(value); return true;
                // Other presentation properties, such as visibility, clip-path, mask and the
                // marker properties, fall through to the geometry map and are ignored here, while
                // the library applies them.
                default: return false;
            }
        }

        /** A plain number (or percentage), clamped to 0..1; fallback when unreadable. */
        private static float opacity(String v, float fallback) {
            try {
                boolean pct = v.endsWith("%");
                float f = Float.parseFloat(pct ? v.substring(0, v.length() - 1) : v) / (pct ? 100 : 1);
                return Math.max(0, Math.min(1, f));
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }

        private static final Map<String, Integer> NAMED = new HashMap<>();

        static {
            String[] names = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000",
                    "lime", "00ff00", "blue", "0000ff", "yellow", "ffff00", "cyan", "00ffff", "aqua", "00ffff",
                    "magenta", "ff00ff", "fuchsia", "ff00ff", "gray", "808080", "grey", "808080",
                    "silver", "c0c0c0", "maroon", "800000", "olive", "808000", "purple", "800080",
                    "teal", "008080", "navy", "000080", "orange", "ffa500", "brown", "a52a2a", "pink", "ffc0cb"};
            for (int i = 0; i < names.length; i += 2) {
                NAMED.put(names[i], Integer.parseInt(names[i + 1], 16));
            }
        }

        /** A colour, or null for none, transparent, url() paints and anything unreadable. */
        private static SvgPaint parsePaint(String v) {
            if (v.startsWith("url(")) {
                int end = v.indexOf(')');
                return end > 0 ? parsePaint(v.substring(end + 1).trim()) : null;
            }
            String lower = v.toLowerCase();
            try {
                if (lower.startsWith("#")) {
                    String hex = lower.substring(1);
                    if (hex.length() == 3) {
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                    }
                    return hex.length() == 6 ? new Colour(Integer.parseInt(hex, 16)) : null;
                }
                if (lower.startsWith("rgb(") && lower.endsWith(")")) {
                    String[] parts = lower.substring(4, lower.length() - 1).split(",");
                    if (parts.length != 3) return null;
                    int rgb = 0;
                    for (String part : parts) {
                        part = part.trim();
                        float c = part.endsWith("%")
                                ? Float.parseFloat(part.substring(0, part.length() - 1)) * 255 / 100
                                : Float.parseFloat(part);
                        rgb = (rgb << 8) | Math.round(Math.max(0, Math.min(255, c)));
                    }
                    return new Colour(rgb);
                }
            } catch (NumberFormatException ex) {
                return null;
            }
            // Only the names in NAMED are known here, so other SVG colour keywords and
            // currentColor give null and no paint, while the library resolves them.
            Integer named = NAMED.get(lower);
            return named == null ? null : new Colour(named);
        }

        private static Length parseLength(String v) throws SVGParseException {
            v = v.trim();
            int end = v.length();
            while (end > 0 && (Character.isLetter(v.charAt(end - 1)) || v.charAt(end - 1) == '%')) {
                end--;
            }
            String unit = v.substring(end);
            // an exponent such as "1e5" is part of the number, not a unit
            if (end > 0 && unit.length() > 0 && (unit.charAt(0) == 'e' || unit.charAt(0) == 'E')
                    && !unit.startsWith("em") && !unit.startsWith("ex")) {
                end = v.length();
                unit = "";
            }
            try {
                return new Length(Float.parseFloat(v.substring(0, end)), unit.toLowerCase());
            } catch (NumberFormatException ex) {
                throw new SVGParseException("Invalid length: " + v);
            }
        }

        /** Numbers separated by whitespace and/or commas. */
        private static float[] numbers(String v) {
            PathParser pp = new PathParser(v);
            List<Float> list = new ArrayList<>();
            try {
                while (!pp.atEnd()) {
                    list.add(pp.number());
                }
            } catch (NumberFormatException ignored) {
                // keep the numbers read so far
            }
            float[] out = new float[list.size()];
            for (int i = 0; i < out.length; i++) out[i] = list.get(i);
            return out;
        }

        /** translate, scale, rotate, skewX, skewY and matrix, applied left to right. */
        private static Matrix parseTransform(String v) throws SVGParseException {
            Matrix result = new Matrix();
            int i = 0;
            while (i < v.length()) {
                char ch = v.charAt(i);
                if (Character.isWhitespace(ch) || ch == ',') {
                    i++;
                    continue;
                }
                int open = v.indexOf('(', i), close = v.indexOf(')', i);
                if (open < 0 || close < open) {
                    throw new SVGParseException("Invalid transform: " + v);
                }
                String fn = v.substring(i, open).trim();
                float[] a = numbers(v.substring(open + 1, close));
                i = close + 1;
                Matrix m = new Matrix();
                if (fn.equals("matrix") && a.length == 6) {
                    m.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
                } else if (fn.equals("translate") && (a.length == 1 || a.length == 2)) {
                    m.setTranslate(a[0], a.length == 2 ? a[1] : 0);
                } else if (fn.equals("scale") && (a.length == 1 || a.length == 2)) {
                    m.setScale(a[0], a.length == 2 ? a[1] : a[0]);
                } else if (fn.equals("rotate") && a.length == 1) {
                    m.setRotate(a[0]);
                } else if (fn.equals("rotate") && a.length == 3) {
                    m.setRotate(a[0], a[1], a[2]);
                } else if (fn.equals("skewX") && a.length == 1) {
                    m.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
                } else if (fn.equals("skewY") && a.length == 1) {
                    m.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
                } else {
                    throw new SVGParseException("Invalid transform: " + v);
                }
                result.preConcat(m);
            }
            return result;
        }
    }

    /** Path data (all SVG 1.1 commands, relative ones made absolute); stops at the first error. */
    private static class PathParser {
        private final String s;
        private int i;

        PathParser(String s) {
            this.s = s;
        }

        boolean atEnd() {
            skipSeparators();
            return i >= s.length();
        }

        private void skipSeparators() {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
        }

        float number() {
            skipSeparators();
            int start = i;
            if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
            boolean dot = false;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || (!dot && s.charAt(i) == '.'))) {
                dot |= s.charAt(i) == '.';
                i++;
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < s.length()
                    && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+')) {
                i += 2;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            }
            return Float.parseFloat(s.substring(start, i));
        }

        private boolean flag() {
            skipSeparators();
            char c = i < s.length() ? s.charAt(i++) : ' ';
            if (c != '0' && c != '1') throw new NumberFormatException("flag");
            return c == '1';
        }

        static PathDefinition parse(String d) {
            PathParser p = new PathParser(d);
            PathDefinition out = new PathDefinition();
            float cx = 0, cy = 0, sx = 0, sy = 0, ctrlX = 0, ctrlY = 0;
            char cmd = 0, prev = 0;
            try {
                while (!p.atEnd()) {
                    char c = p.s.charAt(p.i);
                    if (Character.isLetter(c)) {
                        cmd = c;
                        p.i++;
                    } else if (cmd == 0 || cmd == 'z' || cmd == 'Z') {
                        break;
                    }
                    boolean rel = Character.isLowerCase(cmd);
                    float ox = rel ? cx : 0, oy = rel ? cy : 0;
                    char up = Character.toUpperCase(cmd);
                    switch (up) {
                        case 'M':
                            cx = sx = p.number() + ox;
                            cy = sy = p.number() + oy;
                            out.moveTo(cx, cy);
                            cmd = rel ? 'l' : 'L';
                            break;
                        case 'L':
                            cx = p.number() + ox;
                            cy = p.number() + oy;
                            out.lineTo(cx, cy);
                            break;
                        case 'H':
                            cx = p.number() + ox;
                            out.lineTo(cx, cy);
                            break;
                        case 'V':
                            cy = p.number() + oy;
                            out.lineTo(cx, cy);
                            break;
                        case 'C':
                        case 'S': {
                            float x1, y1;
                            if (up == 'C') {
                                x1 = p.number() + ox;
                                y1 = p.number() + oy;
                            } else {
                                boolean reflect = prev == 'C' || prev == 'S';
                                x1 = reflect ? 2 * cx - ctrlX : cx;
                                y1 = reflect ? 2 * cy - ctrlY : cy;
                            }
                            ctrlX = p.number() + ox;
                            ctrlY = p.number() + oy;
                            cx = p.number() + ox;
                            cy = p.number() + oy;
                            out.cubicTo(x1, y1, ctrlX, ctrlY, cx, cy);
                            break;
                        }
                        case 'Q':
                        case 'T':
                            if (up == 'Q') {
                                ctrlX = p.number() + ox;
                                ctrlY = p.number() + oy;
                            } else {
                                boolean reflect = prev == 'Q' || prev == 'T';
                                ctrlX = reflect ? 2 * cx - ctrlX : cx;
                                ctrlY = reflect ? 2 * cy - ctrlY : cy;
                            }
                            cx = p.number() + ox;
                            cy = p.number() + oy;
                            out.quadTo(ctrlX, ctrlY, cx, cy);
                            break;
                        case 'A': {
                            float rx = p.number(), ry = p.number(), rot = p.number();
                            boolean large = p.flag(), sweep = p.flag();
                            cx = p.number() + ox;
                            cy = p.number() + oy;
                            out.arcTo(rx, ry, rot, large, sweep, cx, cy);
                            break;
                        }
                        case 'Z':
                            out.close();
                            cx = sx;
                            cy = sy;
                            break;
                        default:
                            return out;
                    }
                    prev = up;
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                // malformed data: keep what was read so far, as SVG renderers do
            }
            return out;
        }
    }
}
