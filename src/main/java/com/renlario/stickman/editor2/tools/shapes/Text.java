/*
 * Declares an empty Text class with no fields or methods.
 */
package com.renlario.stickman.editor2.tools.shapes;

public class Text {}
