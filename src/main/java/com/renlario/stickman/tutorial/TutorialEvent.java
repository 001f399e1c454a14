/*
 * Holds a single public tutorial id, set at construction.
 */
package com.renlario.stickman.tutorial;

public class TutorialEvent {
    public int tutorialId;

    public TutorialEvent(int id) {
        this.tutorialId = id;
    }
}
