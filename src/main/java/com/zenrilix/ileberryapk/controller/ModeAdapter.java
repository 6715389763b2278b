/*
 * Builds list rows for ModeItem entries. Each row shows the mode's name, a selection marker when
 * the item is selected, and a picture decoded from the item's file path. The picture is scaled
 * only after layout has run, inside a global-layout listener registered for each row. It is sized
 * to the intrinsic width and height of the image view's background drawable.
 */
package com.zenrilix.ileberryapk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class ModeAdapter extends ArrayAdapter<ModeItem>{

    private Logger mLogger;
    private final Context mContext;
    private final List<ModeItem> mItemsArrayList;

    public ModeAdapter(Context context, List<ModeItem> itemArrayList) {

        super(context, R.layout.mode_item, itemArrayList);

        mContext = context;
        mItemsArrayList = itemArrayList;
        mLogger = Logger.getLogger(ModeAdapter.class);

    }

    /**
     * Inflates a new row on every call and ignores convertView, so each row starts from the
     * layout's defaults and the selection marker is only ever switched on here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater

		View rowView = inflater.inflate(R.layout.mode_item, parent, false);

        // 2.1 set mode pic based on the view size
        final ImageView modePic =
                rowView.findViewById(R.id.modePic);

        ViewTreeObserver vto = modePic.getViewTreeObserver();
        // Waits for layout because the target size is read from the laid-out view's background.
        // The listener removes itself only after a bitmap decodes, so an unreadable file keeps it
        // registered, and it runs again on later layouts.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = modePic.getViewTreeObserver();
                int width = modePic.getBackground().getIntrinsicWidth();
                int height = modePic.getBackground().getIntrinsicHeight();

                // Guards against the list having shrunk between getView and the layout callback.
                if (mItemsArrayList.size() > position) {
                    File f = new File(mItemsArrayList.get(position).getPicFileName());
                    Bitmap originBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (originBitmap != null) {
                        Bitmap resizeBmp = Bitmap.createScaledBitmap(originBitmap, width, height, false);
                        modePic.setImageBitmap(resizeBmp);
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        // 3. Get the mode name
		TextView nameView = rowView.findViewById(R.id.modeName);

        // 4. Set the text for textView
        nameView.setText(mItemsArrayList.get(position).getName());

        // 5. set the onCheck flag
        ImageView modeSelected = rowView.findViewById(R.id.selected);

        if(mItemsArrayList.get(position).isSelected()){
            modeSelected.setVisibility(View.VISIBLE);
        }

        // 6. return rowView
        return rowView;
    }

}
