/*
 * Ordered command list; copy() builds a new stack holding each command's copy() result, in the
 * same order.
 */
package com.renlario.stickman.editor2.vector;

import com.renlario.stickman.editor2.commands.BaseCommand;

import java.util.LinkedList;

public class CommandStack extends LinkedList<BaseCommand> {
    public CommandStack copy(){
        CommandStack newStack = new CommandStack();
        for (BaseCommand c : this){
            newStack.add(c.copy());
        }
        return newStack;
    }
}
