/*
 * Panel of four frame buttons (add, delete, copy, paste) that pass the work to the hosting
 * MainEditor, so it must be attached to that activity. After each click it recomputes which
 * buttons are enabled from the clipboard buffer and the current scene. It then posts an
 * InvalidateEvent on the default EventBus so the editor redraws. update() lets owners trigger the
 * same refresh.
 */
package com.renlario.stickman.features.editor.widgets;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.editor.MainEditor;

import org.greenrobot.eventbus.EventBus;

public class FrameOpsFragment extends Fragment implements View.OnClickListener, IUpdatable {

    @BindView(R.id.frame_ops_add)
    public Button mAdd;

    @BindView(R.id.frame_ops_del)
    public Button mDelete;

    @BindView(R.id.frame_ops_copy)
    public Button mCopy;

    @BindView(R.id.frame_ops_paste)
    public Button mPaste;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_lay_frame_ops, null);
        ButterKnife.bind(this, view);
        // Consumes every touch on the panel so it does not fall through to views underneath.
        view.setOnTouchListener((view1, motionEvent) -> true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after ButterKnife has bound the buttons in onCreateView, since it reads them.
        updateUI();
        setListeners();
    }

    private void setListeners() {
        mAdd.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mCopy.setOnClickListener(this);
        mPaste.setOnClickListener(this);
    }

    public void updateUI() {
        boolean hasFrameToPaste = SceneManager.getInstance().mCPBuffer.hasFrameToPaste();
        // Unavailable actions are dimmed to 20% alpha and disabled, not hidden.
        mPaste.setAlpha(hasFrameToPaste ? 1.0f : 0.2f);
        mPaste.setEnabled(hasFrameToPaste);
        boolean canDeleteSelection = SceneManager.getInstance().getCurrentScene().canDeleteSelection();
        mDelete.setAlpha(canDeleteSelection ? 1.0f : 0.2f);
        mDelete.setEnabled(canDeleteSelection);
    }

    @Override
    public void onClick(View v) {
        MainEditor mainActivity = (MainEditor) requireActivity();
        switch (v.getId()) {
            case R.id.frame_ops_add:
                mainActivity.addFrame();
                break;
            case R.id.frame_ops_copy:
                mainActivity.copyFrame();
                break;
            case R.id.frame_ops_del:
                mainActivity.deleteFrame();
                break;
            case R.id.frame_ops_paste:
                mainActivity.pasteFrame();
                break;
            default:
                break;
        }
        // Refreshes after any click, because add, copy and delete can change whether paste and
        // delete are available.
        updateUI();
        invalidate();
    }

    @Override
    public void update() {
        updateUI();
    }

    private void invalidate() {
        EventBus.getDefault().post(new MainEditor.InvalidateEvent());
    }
}
