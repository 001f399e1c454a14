/*
 * Robolectric tests of the scene model. They cover inserting native, installed-pack and custom
 * items on every frame, joint movement with and without kinematics, attaching a unit to another
 * unit's hand, and appending, inbetweening and deleting frames. They also cover copy and paste
 * through SceneManager's buffer and undo snapshots. Each test starts from Fixtures.newScene. The
 * custom item "@:bot" from Fixtures.customItem has point 6 as its master attach point, a slave
 * base and kinematics on by default.
 */
package com.renlario.stickman;

import static com.renlario.stickman.Fixtures.customItem;
import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static com.renlario.stickman.Fixtures.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.speed.SpeedPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inserting items into a scene and editing the model. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditingTest {

    /**
     * The tolerance for float coordinates compared after geometry is computed.
     */
    private static final float EPS = 0.5f;

    private static List<String> unitNames(Frame frame) {
        List<String> names = new ArrayList<>();
        for (Unit u : frame.getUnits()) {
            names.add(u.getName());
        }
        return names;
    }

    private static void assertAt(UPoint expected, UPoint actual) {
        assertEquals(expected.x, actual.x, EPS);
        assertEquals(expected.y, actual.y, EPS);
    }

    @Test
    public void insertsNativeInstalledAndCustomItemsWithTheirAssetsOnEveryFrame() throws Exception {
        Scene scene = newScene();
        scene.addFrame();
        // Creating the custom item writes its archive and reloads the catalogue. Its full name is
        // "@:bot".
        String custom = customItem("bot").getFullName();

        Unit man = insert(scene, "stickman:stickman", 200, 200);
        insert(scene, "sample.pack:robot", 300, 200);
        Unit bot = insert(scene, custom, 100, 200);
        // A second stickman gets the "#1" suffix so that unit names stay unique within a frame.
        insert(scene, "stickman:stickman", 250, 200);

        for (Frame f : scene.getFrames()) {
            assertEquals(Arrays.asList("stickman:stickman", "sample.pack:robot", "@:bot", "stickman:stickman#1"),
                    unitNames(f));
        }
        // The base lands at the insertion point, and the neck (point 1) sits 50 above it, at y
        // 150.
        assertEquals(200, man.getBasePoint().x, EPS);
        assertEquals(150, man.findPointById(1).y, EPS);
        // The fourth unit inserted is expected to have arrangement 4.
        assertEquals(4, unit(scene.currentFrame(), "stickman:stickman#1").getArrange());
        // Comes from the "kinematicDefault":true in the custom item's meta.txt.
        assertTrue(bot.mUseKinematics);
        // the body edge (0-1) has weight 2 in every item's assets.xml
        for (String name : Arrays.asList("stickman:stickman", "sample.pack:robot", "@:bot")) {
            assertEquals(name, 2, scene.getEdgeWeight(name, 0, 1, 0, false));
        }
    }

    @Test
    public void jointTurnsAboutItsParentOrFabrikReachesTheTargetWithKinematics() throws Exception {
        Scene scene = newScene();
        Unit man = insert(scene, "stickman:stickman", 200, 200);
        UPoint hand = man.findPointById(4), elbow = man.findPointById(3), neck = man.findPointById(1);
        PointF elbowBefore = elbow.coordinates();

        // Without kinematics, the hand turns about its parent, the elbow. The elbow stays put, the
        // 30 px bone is kept, and the hand cannot reach x 100.
        man.move(hand, 100, 300);
        assertEquals(elbowBefore, elbow.coordinates());
        assertEquals(30, hand.distance(elbow), EPS);
        assertNotEquals(100, hand.x, 5);

        // Turns kinematics on for this unit on the active frames, so the next move is solved as a
        // chain.
        scene.applyOnActiveFrames(man.getName(), u -> u.mUseKinematics = true);
        // The target (230, 120) is about 85 px from the base (sqrt(30^2 + 80^2)). That is within
        // the 110 px of bones (50 + 30 + 30), so it is reachable. The base stays fixed and every
        // bone keeps its length.
        man.move(hand, 230, 120);
        assertEquals(230, hand.x, 1);
        assertEquals(120, hand.y, 1);
        assertEquals(new PointF(200, 200), man.getBasePoint().coordinates());
        assertEquals(30, hand.distance(elbow), EPS);
        assertEquals(30, elbow.distance(neck), EPS);
        assertEquals(50, neck.distance(man.getBasePoint()), EPS);
    }

    @Test
    public void attachedUnitFollowsItsMasterThroughMoveAndFlipUntilDetached() throws Exception {
        Scene scene = newScene();
        String bot = customItem("bot").getFullName();
        Unit master = insert(scene, bot, 200, 200);
        Unit slave = insert(scene, bot, 400, 200);
        UPoint hand = master.findPointById(6);

        // The slave's base is placed 10 px right of and 10 px below the hand, about 14 px away.
        // The test expects attemptAttach to succeed from there and snap the base onto the hand.
        slave.move(slave.getBasePoint(), hand.x + 10, hand.y + 10);
        assertTrue(slave.attemptAttach());
        assertSame(master, slave.getMaster());
        assertAt(hand, slave.getBasePoint());

        // Moving the master carries the attached slave with it.
        master.move(master.getBasePoint(), 150, 250);
        assertAt(hand, slave.getBasePoint());

        float handX = hand.x;
        master.flip();
        // The flip mirrors the unit about its base at x 150: a hand at x 180 goes to 300 - 180 =
        // 120. The slave flips with it.
        assertEquals(2 * 150 - handX, hand.x, EPS);
        assertTrue(slave.isFlipped());
        assertAt(hand, slave.getBasePoint());

        slave.detach();
        assertFalse(slave.isEnslaved());
        // Detaching leaves the slave's base ATTACH_RADIUS to the right of the hand, and it no
        // longer follows the master's moves.
        assertEquals(hand.x + Unit.ATTACH_RADIUS, slave.getBasePoint().x, EPS);
        float slaveX = slave.getBasePoint().x;
        master.move(master.getBasePoint(), 100, 100);
        assertEquals(slaveX, slave.getBasePoint().x, 0);
    }

    @Test
    public void framesAreAppendedInbetweenedAndDeletedDownToOne() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        Frame first = scene.currentFrame();

        // addFrame on the last frame appends a frame with a new id and makes it current, at index
        // 1.
        scene.addFrame();
        Frame last = scene.currentFrame();
        assertEquals(1, scene.getCurrentIndex());
        assertNotEquals(first.getId(), last.getId());
        Unit later = unit(last, "stickman:stickman");
        later.move(later.getBasePoint(), 300, 200);

        // With frame 0 current, addFrame inserts an inbetween frame at index 1. Its base is
        // interpolated between 200 and 300, giving 250.
        scene.setFrame(0);
        scene.addFrame();
        assertEquals(3, scene.getFramesNumber());
        assertEquals(1, scene.getCurrentIndex());
        assertEquals(250, unit(scene.currentFrame(), "stickman:stickman").getBasePoint().x, EPS);

        // Removing the middle frame makes the first current again. Removing that leaves only the
        // last frame, and a scene's last remaining frame cannot be removed.
        assertTrue(scene.removeCurrentFrame());
        assertSame(first, scene.currentFrame());
        assertTrue(scene.removeCurrentFrame());
        assertFalse(scene.removeCurrentFrame());
        assertEquals(Arrays.asList(last), scene.getFrames());
    }

    @Test
    public void copiedFramesAndUnitsPasteAsNewFramesAndRenumberedUnits() throws Exception {
        Scene scene = newScene();
        Unit man = insert(scene, "stickman:stickman", 200, 200);
        CopyPasteBuffer buffer = SceneManager.getInstance().mCPBuffer;

        // Copying the selected frames and pasting them adds one new frame with its own id and
        // makes it current.
        buffer.setFrames(scene, scene.selectedRange().frames());
        buffer.pasteFrame(scene);
        assertEquals(2, scene.getFramesNumber());
        assertEquals(1, scene.getCurrentIndex());
        assertNotEquals(scene.getFrames().get(0).getId(), scene.currentFrame().getId());

        // The unit and the units connected to it are copied. Pasting them onto a frame that
        // already holds the stickman renames the copy with "#1".
        buffer.setUnits(man.getAllConnected());
        buffer.pasteUnits(scene.currentFrame());
        assertEquals(Arrays.asList("stickman:stickman", "stickman:stickman#1"), unitNames(scene.currentFrame()));
    }

    @Test
    public void undoRestoresFramesJointsAndSpeed() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        SceneUndoManager undo = scene.getUndoManager();

        // Each commit takes a snapshot of one aspect before the change, and restore rolls the
        // scene back to that snapshot. Here, restoring drops the added frame.
        undo.commit(SceneUndoManager.WHAT.ALL_FRAMES);
        scene.addFrame();
        undo.restore();
        assertEquals(1, scene.getFramesNumber());

        undo.commit(SceneUndoManager.WHAT.SELECTION);
        Unit man = unit(scene.currentFrame(), "stickman:stickman");
        man.move(man.getBasePoint(), 50, 60);
        // After a unit moves, the SELECTION snapshot is reported as having something to restore.
        assertTrue(undo.hasToRestore(SceneUndoManager.WHAT.SELECTION));
        undo.restore();
        assertEquals(new PointF(200, 200), unit(scene.currentFrame(), "stickman:stickman").getBasePoint().coordinates());

        scene.addFrame();
        // A SPEED_EFFECTS snapshot is taken, and restoring it puts the first speed point back to 1
        // after it was set to 2.
        undo.commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
        scene.mSpeedModifier.setPoints(new SpeedPoint[]{new SpeedPoint(0, 2f), new SpeedPoint(1, 2f)});
        undo.restore();
        assertEquals(1f, scene.mSpeedModifier.mPoints[0].speedValue, 0);
        // All three snapshots have been used up by their restores, so none remain.
        assertFalse(undo.hasSnapshots());
    }
}
