/*
 * Connects MainEditor's view fields to the views with matching ids inside a source view, and
 * clears them again. The constructor looks up every view once; a missing view or a view of the
 * wrong class makes Butterknife's Utils throw an error that quotes the field description. unbind
 * nulls the same fields in the same set, and it can succeed only once per binding.
 */
package com.renlario.stickman.features.editor;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.widgets.DualNavigation;
import com.renlario.stickman.widgets.ScreenFlash;
import com.lansatro.commons.utils.ui.FullscreenHint;

public class MainEditor_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards, which unbind uses to detect a second call.
   */
  private MainEditor target;

  @UiThread
  public MainEditor_ViewBinding(MainEditor target) {
    // Uses the window's decor view as the search root, so the lookups cover the whole content of
    // the activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainEditor_ViewBinding(MainEditor target, View source) {
    this.target = target;

    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
    target.mNavBtn = Utils.findRequiredViewAsType(source, R.id.main_btn_nav, "field 'mNavBtn'", ImageButton.class);
    target.mFrames = Utils.findRequiredViewAsType(source, R.id.main_btn_frame, "field 'mFrames'", Button.class);
    target.mUndoBtn = Utils.findRequiredViewAsType(source, R.id.main_btn_undo, "field 'mUndoBtn'", Button.class);
    target.mInsert = Utils.findRequiredViewAsType(source, R.id.main_btn_insert, "field 'mInsert'", Button.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.main_btn_props, "field 'mEdit'", Button.class);
    target.mAnimate = Utils.findRequiredViewAsType(source, R.id.main_btn_play, "field 'mAnimate'", Button.class);
    target.mControls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'mControls'", LinearLayout.class);
    target.mFragmentCont = Utils.findRequiredViewAsType(source, R.id.fragment_cont, "field 'mFragmentCont'", FrameLayout.class);
    target.mFlash = Utils.findRequiredViewAsType(source, R.id.scr_flash, "field 'mFlash'", ScreenFlash.class);
    target.mSidebarSave = Utils.findRequiredViewAsType(source, R.id.main_sidebar_save, "field 'mSidebarSave'", Button.class);
    target.mSidebarSceneProps = Utils.findRequiredViewAsType(source, R.id.main_sidebar_props, "field 'mSidebarSceneProps'", Button.class);
    target.mSidebarSettings = Utils.findRequiredViewAsType(source, R.id.main_sidebar_settings, "field 'mSidebarSettings'", Button.class);
    target.mSidebarStepShare = Utils.findRequiredViewAsType(source, R.id.main_sidebar_share, "field 'mSidebarStepShare'", Button.class);
    target.mAddAudio = Utils.findRequiredViewAsType(source, R.id.main_sidebar_audio, "field 'mAddAudio'", Button.class);
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.main_sidebar_bg, "field 'mBackground'", Button.class);
    target.mVarSpeeds = Utils.findRequiredViewAsType(source, R.id.main_sidebar_varspeeds, "field 'mVarSpeeds'", Button.class);
    target.mPromo = Utils.findRequiredViewAsType(source, R.id.main_sidebar_promo, "field 'mPromo'", Button.class);
    target.mSidebarConstr = Utils.findRequiredViewAsType(source, R.id.main_sidebar_constr, "field 'mSidebarConstr'", Button.class);
    target.mHelp = Utils.findRequiredViewAsType(source, R.id.main_sidebar_tutorials, "field 'mHelp'", Button.class);
    target.mCamera = Utils.findRequiredViewAsType(source, R.id.main_sidebar_camera, "field 'mCamera'", Button.class);
    // Uses the untyped lookup, so this field gets a plain View and no class check.
    target.mFramesContainer = Utils.findRequiredView(source, R.id.seekbar_margin, "field 'mFramesContainer'");
    target.mFullscreenHint = Utils.findRequiredViewAsType(source, R.id.fs_hint, "field 'mFullscreenHint'", FullscreenHint.class);
    // Panels is looked up like any other view; its constructor has already run during layout
    // inflation, so its fragments are fetched before this binding sees it.
    target.mPanels = Utils.findRequiredViewAsType(source, R.id.main_tools, "field 'mPanels'", Panels.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainEditor target = this.target;
    // A second call throws instead of silently doing nothing, because target was set to null on
    // the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so the activity is no longer held by this binding even
    // though the field resets below use the local copy.
    this.target = null;

    target.mDrawerLayout = null;
    target.mStickmanView = null;
    target.mDualNav = null;
    target.mNavBtn = null;
    target.mFrames = null;
    target.mUndoBtn = null;
    target.mInsert = null;
    target.mEdit = null;
    target.mAnimate = null;
    target.mControls = null;
    target.mFragmentCont = null;
    target.mFlash = null;
    target.mSidebarSave = null;
    target.mSidebarSceneProps = null;
    target.mSidebarSettings = null;
    target.mSidebarStepShare = null;
    target.mAddAudio = null;
    target.mBackground = null;
    target.mVarSpeeds = null;
    target.mPromo = null;
    target.mSidebarConstr = null;
    target.mHelp = null;
    target.mCamera = null;
    target.mFramesContainer = null;
    target.mFullscreenHint = null;
    target.mPanels = null;
  }
}
