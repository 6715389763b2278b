/*
 * Builds list rows for ModeDetailItem entries. Each row shows the mode name and one button whose
 * background drawable reflects the item's downloaded flag.
 */
package com.zenrilix.ileberryapk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.ShowButtonTouched;

import java.util.List;

public class ModeDetailsAdapter extends ArrayAdapter<ModeDetailItem> {

    private final Context mContext;
    private final List<ModeDetailItem> mItemsArrayList;
    Bitmap bmpPic;
    private int pos;

    public ModeDetailsAdapter(Context context, List<ModeDetailItem> itemArrayList) {

        super(context, R.layout.mode_details, itemArrayList);

        mContext = context;
        mItemsArrayList = itemArrayList;

    }

    /**
     * Inflates a fresh row per call without reusing convertView. The button is passed to
     * ShowButtonTouched.setButtonFocusChanged before its background is chosen.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.mode_details, parent, false);
        // One field shared by all rows, so it holds whichever position getView rendered most
        // recently, not the position of any particular row.
        pos = position;

        // 3. Get the name view and the download button from the rowView
        TextView nameView       =  rowView.findViewById(R.id.modeName);
        // The button comes from this row's own layout, so each row's button is a separate view.
        ImageButton button      =  rowView.findViewById(R.id.download);
        ShowButtonTouched.setButtonFocusChanged(button);

        // 4. Set the text for textView
        nameView.setText(    mItemsArrayList.get(position).getName());

        // Items not yet downloaded show the bg_download drawable, and downloaded ones show
        // mode_details_delete.
        if (mItemsArrayList.get(position).mDownloaded == false) {
            button.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_download));
        } else {
            button.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mode_details_delete));
        }

        // 5. return rowView
        return rowView;
    }
}
