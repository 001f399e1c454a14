/*
 * Connects UnitPropertiesFragment's view fields to the views of its inflated layout and later
 * detaches them. The constructor keeps the fragment as the target and fills each field with a
 * required lookup by id, so a missing id or a view of the wrong class fails at bind time rather
 * than on first use. unbind() undoes this by nulling every field and the target, after which the
 * fields must not be used, and a second call throws.
 */
package com.renlario.stickman.features.editor.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;

public class UnitPropertiesFragment_ViewBinding implements Unbinder {
  private UnitPropertiesFragment target;

  @UiThread
  public UnitPropertiesFragment_ViewBinding(UnitPropertiesFragment target, View source) {
    this.target = target;

    // Each lookup is separate, but the first failing one throws and leaves the fields assigned
    // before it already set.
    target.mOpacitySeeker = Utils.findRequiredViewAsType(source, R.id.prop_opacity_bar, "field 'mOpacitySeeker'", SeekBar.class);
    target.mMask = Utils.findRequiredViewAsType(source, R.id.prop_set_mask, "field 'mMask'", Button.class);
    target.mCustomEdit = Utils.findRequiredViewAsType(source, R.id.prop_edit_custom, "field 'mCustomEdit'", Button.class);
    target.mFlip = Utils.findRequiredViewAsType(source, R.id.prop_flip, "field 'mFlip'", Button.class);
    target.mCopy = Utils.findRequiredViewAsType(source, R.id.prop_copy, "field 'mCopy'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.prop_delete, "field 'mDelete'", Button.class);
    target.mFace = Utils.findRequiredViewAsType(source, R.id.prop_face, "field 'mFace'", Button.class);
    target.mUp = Utils.findRequiredViewAsType(source, R.id.prop_rearrange_up, "field 'mUp'", Button.class);
    target.mDown = Utils.findRequiredViewAsType(source, R.id.prop_rearrange_down, "field 'mDown'", Button.class);
    target.mDetach = Utils.findRequiredViewAsType(source, R.id.prop_detach, "field 'mDetach'", Button.class);
    target.mSetText = Utils.findRequiredViewAsType(source, R.id.prop_set_text, "field 'mSetText'", Button.class);
    // The opacity and states panels each get a layout, an OK control and an opening button;
    // mStatesOk must be an ImageButton while mOpacityOk must be a Button, or the lookup fails.
    target.mOpacityLay = Utils.findRequiredViewAsType(source, R.id.unit_props_opacity_lay, "field 'mOpacityLay'", LinearLayout.class);
    target.mOpacityOk = Utils.findRequiredViewAsType(source, R.id.unit_props_opacity_ok, "field 'mOpacityOk'", Button.class);
    target.mOpenOpacity = Utils.findRequiredViewAsType(source, R.id.prop_set_opacity, "field 'mOpenOpacity'", Button.class);
    target.mStatesLay = Utils.findRequiredViewAsType(source, R.id.unit_props_states_lay, "field 'mStatesLay'", LinearLayout.class);
    target.mStatesOk = Utils.findRequiredViewAsType(source, R.id.unit_props_states_ok, "field 'mStatesOk'", ImageButton.class);
    target.mOpenStates = Utils.findRequiredViewAsType(source, R.id.prop_set_states, "field 'mOpenStates'", Button.class);
    target.mStatesList = Utils.findRequiredViewAsType(source, R.id.prop_states_list, "field 'mStatesList'", ListView.class);
    target.mLock = Utils.findRequiredViewAsType(source, R.id.prop_lock, "field 'mLock'", Button.class);
    target.mAdvanced = Utils.findRequiredViewAsType(source, R.id.prop_advanced, "field 'mAdvanced'", Button.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.prop_tween, "field 'mTween'", Button.class);
    target.mClip = Utils.findRequiredViewAsType(source, R.id.prop_clip, "field 'mClip'", Button.class);
    // mThumb is looked up as an ImageButton; the caption uses the same id as in
    // PresentUnitsFragment, but each binding searches only its own fragment's view.
    target.mThumb = Utils.findRequiredViewAsType(source, R.id.unit_props_thumb, "field 'mThumb'", ImageButton.class);
    target.mCaption = Utils.findRequiredViewAsType(source, R.id.unit_props_caption, "field 'mCaption'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied and its field cleared before the views are released, so the binding no
    // longer holds the fragment once unbind returns.
    UnitPropertiesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here so the fragment keeps no views of a
    // discarded layout; a field added to one list needs the matching entry in the other.
    target.mOpacitySeeker = null;
    target.mMask = null;
    target.mCustomEdit = null;
    target.mFlip = null;
    target.mCopy = null;
    target.mDelete = null;
    target.mFace = null;
    target.mUp = null;
    target.mDown = null;
    target.mDetach = null;
    target.mSetText = null;
    target.mOpacityLay = null;
    target.mOpacityOk = null;
    target.mOpenOpacity = null;
    target.mStatesLay = null;
    target.mStatesOk = null;
    target.mOpenStates = null;
    target.mStatesList = null;
    target.mLock = null;
    target.mAdvanced = null;
    target.mTween = null;
    target.mClip = null;
    target.mThumb = null;
    target.mCaption = null;
  }
}
