/*
 * Process-wide static map from integer keys to command lists; every caller shares one instance.
 */
package com.renlario.stickman.editor2.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandsHeap {
  public static Map<Integer, List<BaseCommand>> sCommands = new HashMap<>();
}
