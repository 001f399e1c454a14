// Stand-in for the androidsvg library (com.caverock.androidsvg) with only the members this app calls:
// thrown when SVG text cannot be read as an SVG document.
package com.caverock.androidsvg;

public class SVGParseException extends Exception {
    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
