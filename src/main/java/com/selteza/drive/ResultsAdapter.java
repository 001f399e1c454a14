/*
 * Shows Drive Metadata items as single-line rows with a Drive icon. Folder entries are drawn as
 * empty views, and the row whose resource id equals mHightlight is painted green.
 */
package com.selteza.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

class ResultsAdapter extends DataBufferAdapter<Metadata> {
    private BitmapDrawable mIcon;
    /**
     * Drive resource id of the row to highlight; null turns highlighting off.
     */
    String mHightlight;

    ResultsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.drive_icon);
        mIcon = new BitmapDrawable(getContext().getResources(), bitmap);
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the bitmap
        // size once here.
        mIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Metadata metadata = getItem(position);

        // Folder entries come from the folder query that shares this adapter; an empty View leaves
        // no visible row for them.
        if (metadata.isFolder()) {
            return new View(getContext());
        }

        View view = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        textView.setCompoundDrawablePadding(20);
        textView.setCompoundDrawables(mIcon, null, null, null);
        // The .backup suffix is removed for display, so 3333(x).backup is shown as 3333(x).
        textView.setText(metadata.getTitle().replace(".backup", ""));
        // the resource id is null until the file has been synced to the server
        textView.setBackgroundColor(mHightlight != null && mHightlight.equals(metadata.getDriveId().getResourceId()) ? Color.GREEN : Color.TRANSPARENT);

        return view;
    }
}
