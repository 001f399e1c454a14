/*
 * Shows the bone pictures held by the UnitDrawingScene singleton as a vertical RecyclerView of
 * thumbnail rows, with an optional leading add button that opens FingerPaint for a new picture. A
 * tap on a row attaches its picture to the point selected in the EditView, and a long press opens
 * FingerPaint on it with an onion-skin image of the unit. Each row's more button opens the
 * activity's context menu, tagged with the picture id. The highlighted picture is kept in a field
 * and broadcast locally so that visible rows update their markers. Calls must go onCreate then
 * init, since init refreshes the adapter and installs the listener that tap and long press need.
 */
package com.renlario.stickman.editor2.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.skeleton.model.EditEdge;
import com.renlario.stickman.editor2.skeleton.model.EditPoint;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.utils.MathUtils;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class BonesGalleryFragment extends Fragment {
    /**
     * Local broadcast action that carries the highlighted picture id to every row currently
     * attached to a window.
     */
    public final static String ACTION_UPDATE_MARKER = "update_marker";
    public static final String EXTRA_UPDATE_MARKER_ID = "id";

    /**
     * Request code for FingerPaint launches; they are started on the host activity, so the result
     * arrives in the activity's onActivityResult.
     */
    public static final int REQUEST_BONE = 83;
    public static final int ACTION_ATTACH = 0;
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_COPY = 2;

    BonesAdapter mAdapter;

    public EditView mEditView;

    /**
     * Id of the highlighted picture; rows read it when bound, and -1 leaves every row unmarked
     * unless a picture has that id.
     */
    int mHighlightId = -1;
    /**
     * When true the add header is dropped, positions map straight onto the list and taps no longer
     * attach; long-press editing still works.
     */
    public boolean mEditBitmapsOnly = false;
    private OnBoneListener mOnBoneListener;
    private RecyclerView mList;
    /**
     * Set when a picture is attached or an edit is requested.
     */
    public boolean mTweaked = false;
    private Button mAddBone;

    public void update() {
        mAdapter.update();
    }

    /**
     * Stores the id before broadcasting so that rows bound later start with the right marker,
     * while rows already on screen switch theirs through their receivers; needs the fragment to be
     * attached to an activity.
     */
    public void highlight(int id) {
        mHighlightId = id;
        Intent i = new Intent(ACTION_UPDATE_MARKER);
        i.putExtra(EXTRA_UPDATE_MARKER_ID, id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mAdapter = new BonesAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mList = new RecyclerView(getActivity());
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mList.setAdapter(mAdapter);

        root.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    /**
     * The listener created here is what attach and edit call, so both do nothing until this runs;
     * mAdapter must already exist, meaning onCreate has run.
     */
    public void init(EditView editView) {
        mEditView = editView;
        mOnBoneListener = new OnBoneListener() {
            @Override
            public void onBoneSelected(BonePicture bone) {
                EditPoint selected = mEditView.getSelectedPoint();
                // Without a selected point nothing is attached and the vacant points blink
                // instead: shown at 0 ms, hidden at 200, shown at 400 and hidden at 600, ending
                // hidden.
                if (selected == null) {
                    Toast.makeText(getActivity(), getString(R.string.select_point), Toast.LENGTH_LONG).show();
                    // showing them points
                    final Runnable show = () -> mEditView.toggleVacantPoints(true);
                    final Runnable hide = () -> mEditView.toggleVacantPoints(false);
                    Handler h = new Handler();
                    h.postDelayed(show, 0);
                    h.postDelayed(hide, 200);
                    h.postDelayed(show, 400);
                    h.postDelayed(hide, 600);
                } else {
                    mTweaked = true;
                    // Grows a new point off the selected one, then sets the default length and
                    // this picture id on the edge found above the new point, then redraws.
                    EditPoint newPoint = mEditView.unit().addPointWithEdge(selected);
                    EditEdge edge = mEditView.unit().getUpperEdgeOf(newPoint);
                    edge.setLength(BonePicture.DEFAULT_LEN);
                    edge.setPictureId(bone.mId);
                    mEditView.invalidate();
                }
            }

            @Override
            public void onBonedEdit(BonePicture bone) {
                mTweaked = true;
                List<EditEdge> edges = UnitDrawingScene.getInstance().getEdgesUsingPicture(bone.mId);
                // The editor gets the length of the first edge using this picture, or the default
                // length when no edge uses it yet.
                int elen = edges.isEmpty() ? BonePicture.DEFAULT_LEN : edges.get(0).getLength();
                requestEditBone(bone, elen);
            }
        };

        mAdapter.update();
    }

    /**
     * Packs the picture and edge length into the archive extra, adds the onion-skin bundle only
     * when one was made, and starts FingerPaint; any failure is printed and reported through
     * DevTools, and no editor opens.
     */
    final void requestEditBone(BonePicture bone, int edgeLength) {
        try {
            Intent intent = new Intent(getActivity(), FingerPaint.class);
            intent.setAction(FingerPaint.ACTION_EDIT_PICTURE);
            Bundle arch = CustomUnitIO.packBonePictureData(bone, edgeLength, bone.mId, null);
            intent.putExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE, arch);
            Bundle onion = makeOnion(bone);
            if (!onion.isEmpty())
                intent.putExtra(FingerPaint.EXTRA_ONION_PATH, makeOnion(bone));
            getActivity().startActivityForResult(intent, REQUEST_BONE);
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(getActivity(), e);
        }
    }


    /**
     * A new picture gets the default length and the next generated id, and no onion skin, since no
     * edge uses it yet.
     */
    private void requestNewBone() {
        Intent intent = new Intent(getActivity(), FingerPaint.class);
        intent.setAction(FingerPaint.ACTION_NEW_PICTURE);
        Bundle arch = new Bundle();
        arch.putFloat(FingerPaint.EXTRA_BONEPIC_LENGTH, BonePicture.DEFAULT_LEN);
        arch.putInt(FingerPaint.EXTRA_BONEPIC_ID, BonePicture.genNextPictureId());

        intent.putExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE, arch);
        getActivity().startActivityForResult(intent, REQUEST_BONE);
    }

    /**
     * Ignored in bitmaps-only mode, for an unknown id, or before init has installed the listener.
     */
    protected void attach(int boneId) {
        if (mEditBitmapsOnly) return;
        BonePicture bone = UnitDrawingScene.getInstance().getPictureById(boneId, false);
        if (bone != null && mOnBoneListener != null)
            mOnBoneListener.onBoneSelected(bone);
    }

    protected void edit(int boneId) {
        BonePicture bone = UnitDrawingScene.getInstance().getPictureById(boneId, false);
        if (bone != null && mOnBoneListener != null)
            mOnBoneListener.onBonedEdit(bone);
    }

    /**
     * Asks the scene to copy the picture, then reloads the list so the copy appears; an unknown id
     * does nothing.
     */
    protected void copy(int boneId) {
        BonePicture bone = UnitDrawingScene.getInstance().getPictureById(boneId, false);
        if (bone != null) {
            UnitDrawingScene.getInstance().copy(boneId);
            update();
        }
    }

    public interface OnBoneListener {
        void onBoneSelected(BonePicture bone);

        void onBonedEdit(BonePicture bone);
    }

    /**
     * Renders the whole unit into a 600 by 600 bitmap so that the edge using this picture starts
     * at the center and runs along the positive x axis. It saves the bitmap as onion.png and
     * returns its path with the pad values. The bundle is empty when no edge uses the picture or
     * the save fails, which the caller checks.
     */
    private Bundle makeOnion(BonePicture bone) {
        Bundle bb = new Bundle();
        final float BUFFER_SIZE = 600;
        final float center = BUFFER_SIZE / 2;

        Bitmap onion = Bitmap.createBitmap((int) BUFFER_SIZE, (int) BUFFER_SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(onion);

        EditEdge edge = null;
        // There is no break, so when several edges use the picture the last one in the list wins.
        for (EditEdge e : UnitDrawingScene.getInstance().unit().mEdges) {
            if (e.getPictureId() == bone.mId) {
                edge = e;
            }
        }
        if (edge == null) { return bb;}

        // align the bone's edge horizontally, starting at the buffer center
        double bonedAngle = MathUtils.getAngle(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y);
        Matrix m = new Matrix();
        m.setTranslate(-edge.mStart.x, -edge.mStart.y);
        // Translate, rotate, translate: an edge starting at (100, 50) moves to (0, 0), is turned
        // by minus its angle onto the x axis, and lands at (300, 300).
        m.postRotate((float) -Math.toDegrees(bonedAngle));
        m.postTranslate(BUFFER_SIZE / 2, BUFFER_SIZE / 2);
        c.setMatrix(m);

        // Uses mEditView, so init must have run.
        mEditView.drawUnit(c);

        // save the onion skin to a file
        String onionPath = null;
        try {
            onionPath = BitmapUtils.saveTo(onion, BitmapUtils.sDefaultUtilDir, "onion.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return bb;
        }

        bb.putString("path", onionPath);
        // Both pads are 300, the position of the edge start inside the image.
        bb.putFloat("xpad", center);
        bb.putFloat("ypad", center);
        return bb;
    }

    /**
     * The add button is inflated here, and it must exist before the adapter builds its header
     * holder.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAddBone = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.colorful_img_btn, null);
        mAddBone.setOnClickListener(v -> requestNewBone());
        mList.setAdapter(mAdapter);
    }

    /**
     * The adapter is not notified here; counts and positions change at the next update().
     */
    public void setBitmapsOnlyMode() {
        mEditBitmapsOnly = true;
    }

    /**
     * One list row: the picture thumbnail, a highlight marker and a more button, each acting on
     * the owning fragment by picture id.
     */
    public static class BonesElement extends RelativeLayout {
        private BonePicture mBone;
        private BonesGalleryFragment mFrag;

        private ImageView mThumb;
        private IntentFilter mFilter = new IntentFilter(ACTION_UPDATE_MARKER);
        private View mHl;
        private ImageButton mMore;

        public BonesElement(BonesGalleryFragment frag, OnBoneListener l) {
            super(frag.getActivity());
            mFrag = frag;
            LayoutInflater.from(mFrag.getActivity()).inflate(R.layout.bones_gallery_elem, this);

            mThumb = (ImageView) this.findViewById(R.id.item_view);
            mHl = this.findViewById(R.id.elem_highlight);
            mMore = (ImageButton) this.findViewById(R.id.bone_more);
        }

        /**
         * A picture whose first frame has no bitmap is skipped, leaving the row's previous
         * picture, thumbnail and listeners in place.
         */
        public void setBone(BonePicture bone) {
            if (bone.first().mBitmap == null) {
                Log.e("bonesgall", "setBone: null");
                return;
            }
            mBone = bone;

            mThumb.setImageBitmap(mBone.first().mThumb);
            // The handlers read mBone at click time, so a recycled row acts on whatever picture it
            // was last bound to.
            mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFrag.attach(mBone.mId);
                }
            });

            mThumb.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mFrag.edit(mBone.mId);
                    return true;
                }
            });

            mMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreContextMenu(mMore);
                }
            });

            // The marker starts from the current highlight, then follows the latest highlight
            // broadcast; an id matching no bone hides it.
            mHl.setVisibility(mBone.mId == mFrag.mHighlightId ? View.VISIBLE : View.GONE);
        }

        /**
         * Shows the marker only when the broadcast id equals this row's picture id; a missing
         * extra reads as -1, and unbound rows ignore broadcasts.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mBone == null) return;
                int id = intent.getIntExtra(EXTRA_UPDATE_MARKER_ID, -1);
                if (id == mBone.mId)
                    mHl.setVisibility(View.VISIBLE);
                else
                    mHl.setVisibility(View.GONE);
            }
        };

        /**
         * Because rows register only while attached, off-screen rows miss broadcasts; they catch
         * up from mHighlightId when bound again.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, mFilter);
        }

        @Override
        protected void onDetachedFromWindow() {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            super.onDetachedFromWindow();
        }

        /**
         * The picture id is stored as the view tag so the activity's context menu handling can
         * tell which picture was chosen; the view is registered each time before the menu opens.
         */
        private void showMoreContextMenu(View srcView) {
            srcView.setTag(mBone.mId);
            mFrag.getActivity().registerForContextMenu(srcView);
            mFrag.getActivity().openContextMenu(srcView);
        }
    }

    /**
     * Position 0 is the add header unless in bitmaps-only mode, so pictures shift by one: with
     * three pictures there are four positions and position 1 shows mBones[0], while in
     * bitmaps-only mode there are three and position 0 shows mBones[0].
     */
    private class BonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * Snapshot of the scene's pictures, refreshed only by update().
         */
        private LinkedList<BonePicture> mBones = new LinkedList<>();

        public void update() {
            mBones.clear();
            mBones.addAll(UnitDrawingScene.getInstance().getBonesPictures());
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                BonesElement bone = new BonesElement(BonesGalleryFragment.this, mOnBoneListener);
                ViewHolder holder = new ViewHolder(bone);
                holder.mBoneElement = bone;
                return holder;
            } else if (viewType == TYPE_HEADER) {
                // The header always wraps the single mAddBone view, 80 scaled units high.
                mAddBone.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScrProps.scale(80)));
                return new HeaderHolder(mAddBone);
            }
            // Any other view type is a programming error.
            throw new RuntimeException();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header holders have nothing to bind.
            if (holder instanceof ViewHolder) {
                ViewHolder bh = ((ViewHolder) holder);
                bh.mBoneElement.setBone(getItem(position));
            }
        }

        @Override
        public int getItemCount() {
            return mBones.size() + (mEditBitmapsOnly ? 0 : 1);
        }

        private boolean isPositionHeader(int position) {
            return !mEditBitmapsOnly && position == 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        private BonePicture getItem(int pos) {
            LinkedList<BonePicture> bl = mEditBitmapsOnly ? mBones : mBones;
            return bl.get(mEditBitmapsOnly ? pos : pos - 1);
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View itemView) {
                super(itemView);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            BonesElement mBoneElement;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
