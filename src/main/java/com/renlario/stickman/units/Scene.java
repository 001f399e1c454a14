/*
 * Holds an animation as an ordered list of frames plus a pointer to the frame being shown, and
 * keeps related state (speed points, frame selection, unit assets, metadata) in step as frames are
 * added, inserted, replaced or removed. Navigation and editing methods find the current frame with
 * indexOf, so positions only mean something while the current frame is an element of mFrames.
 * Structural changes call updateSpeedPoints so the speed modifier tracks the frame count, and most
 * also clear the frame selection. Units are built from manifest items, either by parsing a bundled
 * model file or through SceneHelper, and their assets go into the shared UnitAssets.
 */
package com.renlario.stickman.units;

import android.graphics.PointF;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.audio.AudioData;
import com.renlario.stickman.generator.interpolator.ConstantLengthInterpolator;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.speed.SpeedModifier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.inject.internal.Preconditions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class Scene {
    public String mLastSavedName;
    /**
     * Receives this scene while field initializers run, so at that moment mSettings and mSize are
     * not yet assigned.
     */
    private SceneUndoManager mUndoManager = new SceneUndoManager(this);

    Scene mSource;
    /**
     * Positions are found with indexOf, which walks the list and compares with Frame.equals.
     */
    List<Frame> mFrames = new LinkedList<>();

    public SceneMetadata mMetadata = new SceneMetadata();
    public AudioData mAudioData = new AudioData();
    public HashMap<String, FBFAnimation> mUnitAnimations = new HashMap<>();
    public SpeedModifier mSpeedModifier = SpeedModifier.empty();
    public Masks mMasks = new Masks();

    /**
     * Starts empty, so every index reads as 1 in getSpeedMod until the array is filled.
     */
    float[] mSpeedMods = new float[0];
    boolean mIsMovie = false;
    public UnitAssets mUnitsAssets = new UnitAssets();
    /**
     * Declared after mUnitsAssets so the FaceSet receives the already-created asset store.
     */
    FaceSet mFaces = new FaceSet(mUnitsAssets);
    public SceneSize mSize;
    final StickmanApp.AppSettings mSettings;
    /**
     * Null until a frame is chosen; indexOf then returns -1, which showNext treats as a position
     * before the first frame.
     */
    private Frame mCurrentFrame;
    public int mInterframesNum;

    private FramesSelectionRange mFramesSelection = new FramesSelectionRange(this);
    private UnitSelection mUnitSelection = new UnitSelection();

    private static final String TAG = "scene";

    public Scene(StickmanApp.AppSettings settings, SceneSize size) {
        mSettings = settings;
        mSize = size;
        // Starts from the second entry of the settings' interframe-count array.
        mInterframesNum = mSettings.INTERFRAMES_NUMBER[1];
    }

    public Scene(StickmanApp.AppSettings settings) {
        this(settings, SceneSizes.getDefault());
    }

    // returns bounded to [0, n - 1] value
    public int bound(int v) {
        // Example: with 5 frames, bound(-2) gives 0 and bound(7) gives 4; with no frames, any v of
        // 0 or more gives -1.
        if(v < 0) {
            return 0;
        }
        if(v > getFramesNumber() - 1) {
            return getFramesNumber() - 1;
        }
        return v;
    }

    public Frame currentFrame() {
        return mCurrentFrame;
    }
    public void setCurrentFrame(Frame f) {
        mCurrentFrame = f;
    }

    public void setCurrentIndex(int index) {
        // Only the upper end is clamped: an index past the end selects the last frame, while a
        // negative index makes the current frame null.
        setCurrentFrame(getFrameByIndex(index >= getFramesNumber() ? getFramesNumber() - 1 : index));
    }

    public List<Frame> getFrames() {
        return mFrames;
    }

    public SceneUndoManager getUndoManager() {
        return mUndoManager;
    }

    public boolean isMovie() {
        return mIsMovie;
    }

    public void resetBackgroundMoves() {
        for (Frame frame : mFrames) {
            frame.mBgMove.reset();
        }
    }

    public FramesSelectionRange selectedRange() {
        return mFramesSelection;
    }

    public UnitSelection lockedUnit() {
        return mUnitSelection;
    }

    public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey key, int face) {
        return mUnitsAssets.getDrawable(key, face);
    }

    public int getEdgeWeight(String item, int from, int to, int angleCode, boolean inverse) {
        return mUnitsAssets.getEdgeWeight(item, from, to, angleCode, inverse);
    }

    public void addFrame(Frame fr) {
        // When no frame is current this is -1, so the new frame goes to position 0.
        int currentPos = mFrames.indexOf(currentFrame());
        fr.mScene = this;
        // The id is assigned before insertion, while generateFrameId still reads only the existing
        // frames.
        fr.setId(generateFrameId());
        fr.updateUnits();
        mFrames.add(currentPos + 1, fr);
        updateSpeedPoints();
        // Moves the current pointer onto the frame just inserted after it.
        showNext();
        try {
            Set<String> names = new HashSet<>();
            for (Unit u : fr.getUnits()) {
                // Only units whose name resolves to a manifest item contribute, and the set keeps
                // each item once; a loading failure is printed and the added frame stays.
                Manifest.Item item = Manifest.getInstance().findItemByFullName(u.getName());
                if(item != null) {
                    names.add(item.makeFullName());
                }
            }
            SceneHelper.loadResources(names, mUnitsAssets, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addFrame() {
        int currentPos = mFrames.indexOf(currentFrame());
        Frame fr;
        if(mFrames.isEmpty()) {
            // The first frame is appended without becoming current; when no frame is current,
            // showNext below selects it because indexOf gives -1.
            mFrames.add(new Frame(this, 0));
        }
        else if(isEnd()) {
            // At the last frame the new frame is a copy of the current one with its own id.
            fr = currentFrame().clone();
            fr.setId(generateFrameId());
            mFrames.add(currentPos + 1, fr);
        } else {
            Frame f1 = currentFrame();
            Frame f2 = mFrames.get(getCurrentIndex() + 1);
            // Between two frames the new one is element 1 of the list ConstantLengthInterpolator
            // builds from the current frame and its successor with a count of 2; the current
            // selection is then copied onto it.
            fr = new ConstantLengthInterpolator().interpolate(f1, f2, 2, this).get(1);
            fr.setId(generateFrameId());
            currentFrame().copySelectionOntoFrame(fr);
            fr.updateUnits();
            fr.onStructureChanged();
            mFrames.add(currentPos + 1, fr);
        }

        updateSpeedPoints();
        selectedRange().clear();
        showNext();
    }

    public void insertFrame(Frame frame, int where) {
        // Insertion is skipped at the frame limit, yet speed points are still adjusted and the
        // selection cleared; the frame's scene and id are not set here.
        if(getFramesNumber() < mSettings.mMaxFrames) {
            mFrames.add(where, frame);
        }
        updateSpeedPoints();
        selectedRange().clear();
    }

    public void setFrames(List<Frame> frames) {
        // The old position is reapplied to the new list: if the list is shorter the last frame
        // becomes current, and if no frame was current the result is null.
        int index = getCurrentIndex();
        mFrames.clear();
        mFrames.addAll(frames);
        updateSpeedPoints();
        selectedRange().clear();
        setCurrentIndex(index);
    }

    /**
     * Removes current frame from scene, updates playback speed points and
     * calls clear() on frames selection.
     * @return false if number of frames is 1, otherwise true.
     */
    public boolean removeCurrentFrame() {
        if(getFramesNumber() == 1) {
            return false;
        }
        // The position is taken before moving away so the right element is removed, and the
        // current frame ends on a surviving frame. Example: removing index 0 of 3 makes old index
        // 1 current, which is index 0 afterwards.
        int currentPos = mFrames.indexOf(currentFrame());
        if(currentPos == 0) {
            showNext();
        } else {
            showPrevious();
        }
        mFrames.remove(currentPos);
        updateSpeedPoints();
        selectedRange().clear();
        return true;
    }

    public SpeedModifier updateSpeedPoints() {
        return mSpeedModifier.adjustTo(getFramesNumber());
    }

    /**
     * Proceed to next frame
     * @return was moved
     */
    public boolean showNext() {
        int currentIndex = mFrames.indexOf(currentFrame());
        // With 3 frames and current index 2 nothing changes; with no current frame, -1 passes and
        // the first frame is selected.
        if(currentIndex < mFrames.size() - 1) {
            setCurrentFrame(mFrames.get(currentIndex + 1));
            return true;
        }
        return false;
    }
    /**
     * Proceed to previous frame
     * @return was moved
     */
    public boolean showPrevious() {
        int currentIndex = mFrames.indexOf(currentFrame());
        if(currentIndex > 0) {
            setCurrentFrame(mFrames.get(currentIndex - 1));
            return true;
        }
        return false;

    }

    public void ffToStart() {
        // Needs at least one frame, as does ffToEnd.
        setCurrentFrame(mFrames.get(0));
    }

    public void ffToEnd() {
        setCurrentFrame(mFrames.get(mFrames.size() - 1));
    }

    public boolean isStart() {
        return mFrames.indexOf(currentFrame()) == 0;
    }

    public boolean isEnd() {
        return mFrames.indexOf(currentFrame()) == mFrames.size() - 1;
    }

    public int getFramesNumber() {
        return mFrames.size();
    }

    public int getCurrentIndex() {
        return mFrames.indexOf(currentFrame());
    }

    public int getIndexOf(Frame frame) {
        return mFrames.indexOf(frame);
    }

    public Frame getFrameByIndex(int index) {
        if(index >= 0 && index < mFrames.size()) {
            return mFrames.get(index);
        } else {
            return null;
        }
    }

    public Frame getFrameById(final int id) {
        // Returns the first frame with that id, or null when none matches.
        return Iterables.find(mFrames, frame -> frame.getId() == id, null);
    }

    public List<Frame> getFramesRange(int lower, int upper) {
        FramesSelectionRange range = selectedRange();
        // confineTo gives inclusive bounds, hence the +1 on subList's exclusive end; the result is
        // a view of mFrames, not a copy.
        int border[] = range.confineTo(lower, upper);
        return mFrames.subList(border[0], border[1] + 1);
    }

    /**
     * Displays frame from given index, does nothing if index is
     * out of bounds
     * @param index frame index
     */
    public void setFrame(int index) {
        if(index >= 0 && index < mFrames.size()) {
            setCurrentFrame(mFrames.get(index));
        }
    }

    private int generateFrameId() {
        // One above the largest existing id, e.g. ids 0, 3 and 1 give 4; Ordering.max throws on an
        // empty list, so at least one frame must exist.
        return Ordering.natural().max(Iterables.transform(mFrames, Frame::getId)) + 1;
    }

    public Unit instantiateItem(Manifest.Item item, PointF where, Frame frame) throws Exception {
        Unit unit;
        // Custom and external-pack items are built through SceneHelper; other types are parsed
        // from a bundled model, with COMMON items loading shared assets.
        if(item.mType == Manifest.Item.TYPE.CUSTOM || item.mType == Manifest.Item.TYPE.EXTERNAL) {
            unit = loadCustomUnit(item, frame);
        } else {
            unit = loadNativeUnit(item, frame, item.mType == Manifest.Item.TYPE.COMMON);
        }
        frame.addUnit(unit, where);
        // Placed one level above the frame's highest arrange value so it is drawn over existing
        // units.
        unit.setArrange(frame.getTopArrange() + 1);
        unit.scaleBy(item.mScale, true);
        unit.updateBoundingBox();
        return unit;
    }

    public Unit instantiateItemOnFrames(Manifest.Item item, PointF where, List<Frame> frames) throws Exception {
        // Returns the unit made on the current frame, or null if the current frame is not in the
        // list; an exception stops the loop, leaving units already added to earlier frames.
        Unit result = null;
        for (Frame frame : frames) {
            Unit unit = instantiateItem(item, where, frame);
            if (frame == currentFrame()) {
                result = unit;
            }
        }
        return result;
    }

    private Unit loadNativeUnit(Manifest.Item item, Frame frame, boolean isCommon) throws Exception {
        // try-with-resources closes the asset stream even if parsing throws.
        String iniPath = item.getFullPath() + "/model.xml";
        Unit unit;
        try (InputStream in = StickmanApp.sInstance.getAssets().open(iniPath)) {
            unit = SceneHelper.parseItemModel(in, frame);
        }
        // The manifest name is kept for asset loading, while the unit gets a per-frame unique
        // name.
        String originalName = unit.getName();
        String uniqueName = frame.generateUnitNameWithNumber(unit);
        unit.setName(uniqueName);
        // assets are loaded only for the first instance of an item
        if(!uniqueName.contains("#") && !mUnitsAssets.isItemAssetsLoaded(originalName)) {
            if (isCommon) {
                mUnitsAssets.loadCommonItemAssets(originalName);
            } else {
                mUnitsAssets.loadOwnItemAssets(originalName);
            }
        }
        unit.updateInternalState();
        return unit;
    }

    private Unit loadCustomUnit(Manifest.Item item, Frame frame) throws Exception {
        Unit unit = SceneHelper.instantiateItem(frame, item);
        String uniqueName = frame.generateUnitNameWithNumber(unit);
        unit.setName(uniqueName);
        unit.updateInternalState();
        return unit;
    }

    private void instantiateLinks() {
        for(Frame fr : mFrames) {
            // Rebuilds each frame's structure-dependent data, then each unit's internal state.
            fr.onStructureChanged();
            for(Unit unit : fr.getUnits()) {
                unit.updateInternalState();
            }
        }
    }

    /**
     * Full names have the form <scenename>:<itemname>;
     * common items have no scene part.
     */
    public static String extractOwnName(String fullName) {
        // Example: 'park:tree' gives 'tree'; with several colons only the second segment is
        // returned.
        if(fullName.contains(":")) {
            return fullName.split(":")[1];
        } else {
            return fullName;
        }
    }

    public static String extractSceneName(String fullName) {
        // Common items have no colon, so their scene part is the empty string.
        if(fullName.contains(":")) {
            return fullName.split(":")[0];
        } else {
            return "";
        }
    }

    public static boolean isItemCommon(String fullName) {
        return !fullName.contains(":");
    }

    public static boolean isItemCustom(String fullName) {
        return fullName.startsWith("@:");
    }

    public static boolean isItemFromExternalPack(String fullName) {
        // Needs a dot with text on both sides before a colon followed by text, e.g. 'my.pack:hero'
        // matches but 'scene:hero' does not.
        return fullName.matches(".+\\..+:.+");
    }

    public void resetAssetsForUnit(String facedName) {
        // Clears the face id of the unit with exactly that name in the current frame; the unit
        // must exist there.
        currentFrame().findUnitByExactName(facedName).get().mState.mFaceId = -1;
    }

    public void reloadAssetsForUnit(String unitName) {
        try {
            // Reload failures are printed and otherwise ignored.
            mUnitsAssets.loadCustomItemAssets(unitName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isItemUsed(String itemShortName) {
        for (Frame frame : mFrames) {
            if (!frame.findInstancesOfUnitByName(itemShortName).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public long playtimeInMs() {
        return playtimeInMs(getFramesNumber() - 1);
    }

    public long playtimeInMs(int frameNum) {
        // Both checks throw IllegalArgumentException. Example: frameNum 3 gives just under 50,
        // truncated to 49 ms.
        Preconditions.checkArgument(isMovie());
        Preconditions.checkArgument(frameNum <= getFramesNumber() - 1);
        // duration of one frame in ms
        return (long) (frameNum * 16.666666F);
    }

    public boolean isEmpty() {
        // True only for a scene reduced to one frame with no units.
        return getFramesNumber() == 1 && getFrameByIndex(0).getUnits().isEmpty();
    }

    public synchronized float getSpeedMod(int idx) {
        // Indices past the end of the array read as 1.
        return idx >= mSpeedMods.length ? 1 : mSpeedMods[idx];
    }

    public boolean canDeleteSelection() {
        // Example: 5 frames with all 5 selected gives false.
        return getFramesNumber() - mFramesSelection.frames().size() > 0;
    }

    public FaceSet faces() {
        return mFaces;
    }

    public void applyOnActiveFrames(String item, @Nonnull IUnitOp op) {
        // Only units in the selected frames whose name equals item exactly reach op.
        for (Frame f : selectedRange().frames()) {
            for (Unit u : f.getUnits()) {
                if(item.equals(u.getName())) {
                    op.apply(u);
                }
            }
        }
    }

    void onLoaded() {
        // Links and unit state are rebuilt before onUnitsChanged runs; the first frame then
        // becomes current, so a loaded scene needs at least one frame.
        instantiateLinks();
        for (Frame frame : getFrames()) {
            frame.onUnitsChanged();
        }

        setCurrentFrame(mFrames.get(0));
    }
}
