/*
 * Holds one shared instance of each tool, created once in the static block, and tracks which tool
 * is current. Switching tools reuses the same instance, so per-tool state such as mCommand carries
 * over between selections.
 */
package com.renlario.stickman.editor2.tools;

import com.renlario.stickman.editor2.commands.BezierCommand;

import java.util.HashMap;
import java.util.Map;

public class ToolsManager {

    public static BaseTool sCurrentTool;

    private static Map<TOOL, BaseTool> sTools = new HashMap<>(5);
    static {
        sTools.put(TOOL.SELECTOR, new SelectorTool());
        sTools.put(TOOL.RECTANGLE, new RectangleTool());
        sTools.put(TOOL.OVAL, new OvalTool());
        sTools.put(TOOL.BEZIER, new BezierTool());
        sTools.put(TOOL.FREEHAND, new FreeHandTool());
        sTools.put(TOOL.SLICE, new SliceTool());
        sTools.put(TOOL.SMUDGE, new SmudgeTool());
    }

    public static OnToolChangedListener mOnToolChangedListener;

    public interface OnToolChangedListener {
        void onToolSelected(TOOL tool);
    }

    public static BaseTool setTool(TOOL tool) {
        sCurrentTool = getTool(tool);
        if (mOnToolChangedListener != null) {
            mOnToolChangedListener.onToolSelected(tool);
        }
        return sCurrentTool;
    }

    public static BaseTool getCurrentTool() {
        // Falls back to the selector instance without storing it as the current tool.
        if (sCurrentTool == null) { // insurance policy
            return getTool(TOOL.SELECTOR);
        }
        return sCurrentTool;
    }

    public static BaseTool getTool(TOOL tool) {
        return sTools.get(tool);
    }

    public static boolean is(TOOL tool) {
        // Compares tool instances, not the results of getType.
        return sTools.get(tool) == sCurrentTool;
    }


    public static BezierCommand selectedBC() {
        // Only the bezier, selector and smudge tools expose a selected command; any other current
        // tool gives null.
        if (is(TOOL.BEZIER) || is(TOOL.SELECTOR) || is(TOOL.SMUDGE)) {
            return getCurrentTool().mCommand;
        } else {
            return null;
        }
    }

    public enum TOOL {
        SELECTOR, FREEHAND, RECTANGLE, OVAL, BEZIER, SLICE, SMUDGE;
    }


}
