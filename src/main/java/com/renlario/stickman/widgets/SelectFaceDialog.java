/*
 * Static helpers for giving a scene unit a face image. show opens a dialog with three actions:
 * pick an image from the albums, reset the face, or open the tutorial. Choosing an image starts a
 * picker with REQUEST_PICK_IMG. The host fragment must pass its activity results to onResult,
 * which sends the picked image to the vector crop (REQUEST_VECTOR_CUT). A second call to onResult
 * then turns the cropped bitmap into a Face, registers it with the scene and assigns it to the
 * unit across the active frames.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.editor.events.UpdateEvent;
import com.renlario.stickman.tutorial.TutorialEvent;
import com.renlario.stickman.units.Face;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.ItemInformation;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.IntentConnections;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import org.greenrobot.eventbus.EventBus;

public class SelectFaceDialog {

    public static int REQUEST_PICK_IMG = 21;
    /**
     * The two request codes differ by one, so onResult can tell a picker result from a crop
     * result.
     */
    public static int REQUEST_VECTOR_CUT = REQUEST_PICK_IMG + 1;

    public static void show(final Fragment activity, final Unit unit) {
        final Context context = activity.requireContext();
        // The title is filled with the unit's human-readable name, looked up in the manifest by
        // the unit's full name.
        String title = String.format(activity.getString(R.string.face_dialog_title), Manifest.getInstance().findItemByFullName(unit.getName()).mHumanName);
        // The title colour -1 is the ARGB int for opaque white.
        final MaterialDialog faceDialog = new MaterialDialog.Builder(context)
                .title(title)
                .titleColor(-1)
                .customView(R.layout.frag_lay_face3, true)
                .backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .show();
        View customView = faceDialog.getCustomView();
        customView.findViewById(R.id.face_method_albums).setOnClickListener(view -> {
            pickFromAlbums(activity);
            faceDialog.dismiss();
        });

        // Reset sets face id -1 through the scene's active-frame helper, tells the current frame
        // its units changed, drops the unit's stored assets and broadcasts an UpdateEvent.
        customView.findViewById(R.id.face_method_reset).setOnClickListener(view -> {
            Scene scene = unit.getScene();
            scene.applyOnActiveFrames(unit.getName(), u -> {
                scene.applyOnActiveFrames(u.getName(), abstractUnit3 -> abstractUnit3.setFaceId(-1));
                scene.currentFrame().onUnitsChanged();
            });
            unit.getScene().resetAssetsForUnit(unit.getName());
            updateActivity();
            faceDialog.dismiss();
        });

        TextView faceHintText = (TextView) customView.findViewById(R.id.face_method_hint);
        // The hint shows 1-based frame numbers. For example, a selection from start 2 to end 5
        // shows 3 to 6; with no selection it shows 1 to the frame count.
        int min = 1;
        int max = unit.getScene().getFramesNumber();
        if (!unit.getScene().selectedRange().isEmpty()){
            min = unit.getScene().selectedRange().start + 1;
            max = unit.getScene().selectedRange().end + 1;
        }
        faceHintText.setText(String.format(context.getString(R.string.face_range_hint), min, max));
        // Tapping the hint posts TutorialEvent 0 and closes the dialog.
        faceHintText.setOnClickListener(view -> {
            EventBus.getDefault().post(new TutorialEvent(0));
            faceDialog.dismiss();
        });
    }

    private static void pickFromAlbums(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        EnvUtils.startActivityForResultSafely(fragment, intent, REQUEST_PICK_IMG);
    }

    /**
     * isFaceable returns the id of the point that carries the face; checkArgument throws
     * IllegalArgumentException when it is negative.
     */
    private static void launchVectorCut(Fragment container, Uri img, Unit key) {
        int mainph = key.isFaceable();

        Preconditions.checkArgument(mainph > -1);

        // The crop radius is the original length of the segment from the face point to its parent
        // point, scaled to the screen.
        float radiusPh = ItemInformation.originalLength(key.getName(),
                key.findPointById(mainph).getParent().getId(), mainph);

        Intent intent = IntentConnections.vectorCrop(container.getActivity(), img,
                ScrProps.scale(radiusPh), StickmanApp.INTERNAL_UTIL_1, 0, ScrProps.getMultiplier())
                .putExtra("extra_make_face", true);

        container.startActivityForResult(intent, REQUEST_VECTOR_CUT);
    }


    public static final String TAG = "SelectFaceDialog";

    /**
     * Handles only the two request codes set here and ignores any other code.
     */
    public static void onResult(final Fragment fragment, final Unit target, int requestCode, Intent data) {
        if (requestCode == REQUEST_VECTOR_CUT) {
            // The crop result supplies a file path and x/y paddings; the paddings are negated into
            // the offsets passed to Face.makeFace.
            Bundle edgeBundle = data.getBundleExtra("edge_bundle");
            Bitmap vector = BitmapFactory.decodeFile(edgeBundle.getString("path"));
            float xPad = -edgeBundle.getFloat("xpad");
            float yPad = -edgeBundle.getFloat("ypad");
            Log.d(TAG, "Got face bm " + vector.getWidth() + "x" + vector.getHeight());

            Scene scene = target.getScene();
            Face face = Face.makeFace(vector, scene, xPad, yPad);
            scene.faces().registerFace(face);
            scene.applyOnActiveFrames(target.getName(), abstractUnit -> abstractUnit.setFaceId(face.mId));
            scene.currentFrame().onUnitsChanged();
        } else if (requestCode == REQUEST_PICK_IMG) {
            // A pick that returns no URI ends the flow without starting the crop.
            Uri returnUri = data.getData();
            if (returnUri != null)
                launchVectorCut(fragment, returnUri, target);
        }
    }

    private static void updateActivity() {
        EventBus.getDefault().post(new UpdateEvent());
    }
}
