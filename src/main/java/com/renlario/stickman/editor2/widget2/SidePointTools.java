/*
 * A side panel of four point buttons (next, previous, copy, delete) inflated from the
 * side_point_tool layout, with this view as the one click listener for all of them. A click on
 * copy or delete posts ModelUpdated(true) on the default EventBus, a click on next or previous
 * posts nothing, and updateWidgets has an empty body.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.events.ModelUpdated;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

public class SidePointTools extends FrameLayout implements View.OnClickListener {


    private BezierCommand selected() {return ToolsManager.selectedBC();}


    private Button mNextPoint;
    private Button mPrevPoint;
    private Button mCopy;
    private Button mDelete;


    public SidePointTools(Context context) {
        super(context);
        initView();
    }

    public SidePointTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.side_point_tool, this);
        mNextPoint = (Button) findViewById(R.id.point_next);
        mPrevPoint = (Button) findViewById(R.id.point_prev);
        mCopy = (Button) findViewById(R.id.point_copy);
        mDelete = (Button) findViewById(R.id.point_del);

        // All four buttons share this listener, so onClick has to tell them apart by view id.
        for(View v : new View[]{mNextPoint,mPrevPoint,mCopy,mDelete}){
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Next and previous fall through with no event; copy and delete each post the same
        // ModelUpdated(true) and change nothing else here.
        if(id!=R.id.point_next && id!=R.id.point_prev){
            if(id==R.id.point_copy){
                EventBus.getDefault().post(new ModelUpdated(true));
            }else if(id==R.id.point_del){
                EventBus.getDefault().post(new ModelUpdated(true));
            }
        }

    }

    public void updateWidgets() {

    }
}
