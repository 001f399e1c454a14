/*
 * Dialog that shows a grid of face images for one scene. It lists the asset folder
 * "faces/<sceneName>", leaving out faces.xml, and decodes each image from assets as a thumbnail.
 * Thumbnails are cached by file name in the adapter for the dialog's lifetime. The column count is
 * set once, from the root width after the first layout. Tapping a thumbnail dismisses the dialog.
 */
package com.renlario.stickman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredefinedFaces extends Dialog {

    private String mSceneName;
    private FacesAdapter mAdapter;
    private GridView mGrid;

    /**
     * Thumbnail edge in pixels, scaled from 90 by ScrProps, shared by the column calculation and
     * the cell layout parameters.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);

    public PredefinedFaces(Context context, String sceneName) {
        super(context);

        mSceneName = sceneName;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.predefined_faces);

        mGrid = (GridView) findViewById(R.id.predefined_faces);
        mAdapter = new FacesAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setBackgroundColor(Color.WHITE);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bitmap face = mAdapter.getThumb( mAdapter.getItem(position).toString() );

                dismiss();
            }
        });

        final View root = findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Each column takes a thumbnail plus a 10-unit scaled gap. For example, at scale 1
                // a width of 1080 gives 1080 / 100 = 10 columns.
                int numCols = root.getWidth() / (THUMB_SIZE + ScrProps.scale(10));
                mGrid.setNumColumns(numCols);
                // Removing the listener makes the calculation run only on the first layout pass.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    class FacesAdapter extends BaseAdapter {

        private List<String> mFaces = new LinkedList<>();

        private Context mCtx;

        /**
         * Holds every decoded thumbnail by file name until the dialog goes away, so scrolling back
         * does not decode an image again.
         */
        private Map<String, Bitmap> mCache = new HashMap<>();

        public FacesAdapter() {
            mCtx = getContext();

            try {
                mFaces.clear();
                // Asset names are relative to "faces/<sceneName>". If the listing fails, the list
                // stays empty and the grid shows nothing.
                mFaces.addAll(Arrays.asList(mCtx.getAssets().list("faces/" + mSceneName)));
                // faces.xml sits in the same folder but is not an image, so it is dropped from the
                // grid.
                mFaces.remove("faces.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return mFaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            ImageView v;

            // Reuses a recycled cell when the grid offers one, and sets its size again either way.
            if( null == convertView ) {
                v = new ImageView(getContext());
            } else {
                v = (ImageView) convertView;
            }

            v.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));

            String path = getItem(pos).toString();

            Bitmap thumb;
            if (mCache.containsKey(path)) {
                thumb = mCache.get(path);
            } else {
                thumb = getThumb(path);
                // A null result from a failed decode is cached too, so that face is not retried.
                mCache.put(path, thumb);
            }

            v.setImageBitmap(thumb);
            return v;
        }

        private Bitmap getThumb(String path) {
            InputStream is = null;
            Bitmap b = null;
            try {
                is = mCtx.getAssets().open("faces/" + mSceneName + "/" + path);
                // Returns null if the asset cannot be opened or decoded, and the cell then shows
                // no image.
                b = BitmapFactory.decodeStream(is);
            } catch( IOException e ) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            return b;
        }
    }
}
