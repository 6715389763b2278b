/*
 * Supplies image cells for a set of modes by decoding each mode's picture file and scaling it to a
 * fixed width and height given at construction. It reports one fewer cell than there are modes,
 * and its items and IDs are simply the positions. A private helper reads a UID from the status
 * JSON file.
 */
package com.zenrilix.ileberryapk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeImageAdapter extends BaseAdapter {

    private Logger mLogger = Logger.getLogger(ModeImageAdapter.class);
    private LayoutInflater mInflater;
    private List<ModeItem> mModeItems;
    private int mNewWidth;
    private int mNewHeight;

    public ModeImageAdapter(Context context, List<ModeItem> modeItems, int newWidth, int newHeight) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mModeItems   = modeItems;
        mNewWidth  = newWidth;
        mNewHeight = newHeight;
    }

    /**
     * Returns an empty string when the status file cannot be read or parsed or lacks the UID key.
     * JSON errors print a stack trace and any other throwable is swallowed.
     */
    private String getUID() {
        /* Get UID from the status file */
        String uid = "";

        try {
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
                uid = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

            } catch(JSONException e){
                    e.printStackTrace();
            }
        } catch (Throwable e) {
        }

        return uid;
    }

    @Override
    public int getCount() {
        // One fewer cell than modes, never negative: 5 modes give 4 cells, and 0 or 1 mode gives
        // 0.
        return mModeItems.size() <= 1 ? 0 : mModeItems.size() - 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled cell when one is given and inflates only when none exists.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mode_image, null);
        }

        ImageView imgView = convertView.findViewById(R.id.imgView);
        Bitmap originBitmap = null;
        try {
                 // A negative position is clamped to 0; an out-of-range index is caught and
                 // logged, leaving the bitmap null.
                 originBitmap = BitmapFactory.decodeFile(mModeItems.get(position < 0 ? 0 : position).getPicFileName());
        } catch (IndexOutOfBoundsException e) {
                mLogger.error("there is no modes ,you need to download modes");
        }

        // A failed decode leaves the cell's previous image in place, because a recycled view is
        // not cleared.
        if (originBitmap != null) {
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(originBitmap, mNewWidth, mNewHeight, false);
            imgView.setImageBitmap(resizeBitmap);
        }
        else
            mLogger.info("originBitmap is null. skip setImageBitmap");

        return convertView;
    }
}
