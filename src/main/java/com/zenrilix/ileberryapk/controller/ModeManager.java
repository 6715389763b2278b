/*
 * Keeps the process-wide list of modes, the index of the mode in use, and a flag that callers set
 * while mode data is in transit. Modes are persisted as a JSON array in a mode file under the
 * user's directory, and that user's UID is read from the status file. dump writes the whole list,
 * loadData appends stored entries whose ID is not yet present, and resetMode replaces one entry
 * with its stored copy. Additions reject duplicate IDs, and a valid setCurrentModeIdx leaves only
 * that item selected.
 */
package com.zenrilix.ileberryapk.controller;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeManager {
    private static ModeManager mInstance = null;
    /**
     * Returned as-is by getModes, so callers share this list and can change it directly.
     */
    private List<ModeItem> mModes = new ArrayList<ModeItem>();

    // set while mode data is in flight
    private boolean mDataOnFlight = false;

    // keep most recent mode index in use
    private int mCurrentModeIdx = 0;

    /**
     * Creates the single instance on first call; every caller shares it.
     */
    public static ModeManager getInstance() {
        if (mInstance == null) {
            mInstance = new ModeManager();
        }
        return mInstance;
    }

    public void reset() {
        /* clear the mode list and state */
        mModes.clear();
        mDataOnFlight = false;

        // The index returns to 0 while the list is empty, so getModeItemAt(0) returns null until
        // modes are added.
        mCurrentModeIdx = 0;
    }

    public List<ModeItem> getModes() {
        return mModes;
    }

    public boolean getDataOnFlight() {
        return mDataOnFlight;
    }

    public void setDataOnFlight(boolean flight){
        mDataOnFlight = flight;
    }

    /**
     * Ignores an item whose ID is already present, so the first item added with a given ID is
     * kept.
     */
    public void addMode(ModeItem modeItem){
        for (ModeItem mode: mModes) {
            if (mode.getID() == modeItem.getID()) {
                /* this mode already there */
                return;
            }
        }

        mModes.add(modeItem);
    }

    /**
     * Same ID check as addMode, then inserts at index and shifts later items right; index must lie
     * in 0..size or List.add throws.
     */
    public void addMode(int index, ModeItem modeItem) {
        for (ModeItem mode: mModes) {
            if (mode.getID() == modeItem.getID()) {
                /* this mode already there */
                return;
            }
        }

        mModes.add(index, modeItem);
    }

    /**
     * Only an index at or past the end becomes null here.
     */
    public ModeItem getModeItemAt(int index) {
        if (index >= mModes.size())
            return null;
        else
            return mModes.get(index);
    }

    /**
     * Overwrites the mode file with the full current list under the list key. A JSONException, for
     * example from a missing UID key, and an IOException from the write are printed rather than
     * thrown.
     */
    public void dump() {
        try {
            /* get uid first from status file */
            JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
            String uid = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

            /* dump current modes into mode json under user's home directory */
            JSONObject readyToDump = new JSONObject();
            JSONArray jsonModeArray = new JSONArray();
            for (ModeItem modeItem : mModes) {
                jsonModeArray.put(modeItem.toJSON());
            }
            readyToDump.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSOEntryModeList), jsonModeArray);

            ILBFileUtils.writeToFile(ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getModeDB(), readyToDump.toString());
        } catch (JSONException e) {
                e.printStackTrace();
        } catch (IOException ie) {
                ie.printStackTrace();
        }
    }

    public int getCurrentModeIdx() {
        return mCurrentModeIdx;
    }

    /**
     * Example with three modes: index 1 is stored, item 1 is selected, and the loop clears items 0
     * and 2. An out-of-range index such as 5 leaves mCurrentModeIdx unchanged but still clears
     * every item, so nothing is selected.
     */
    public void setCurrentModeIdx(int index) {
        if ((index >= 0) && (index <= mModes.size() - 1)) {
            mCurrentModeIdx = index;
            mModes.get(mCurrentModeIdx).setSelected(true);
        }

        for(ModeItem mi : mModes) {
            if (mModes.indexOf(mi) != index) {
                mi.setSelected(false);
            }
        }
    }

    private ModeManager() {
    }

    /* reset single mode parameters */
    public void resetMode(int idx) {

        // idx must be valid both in the stored array and in mModes. The JSON lookup throws a
        // JSONException, which is printed, while mModes.set throws an IndexOutOfBoundsException
        // that this catch does not handle. The restored item is marked selected and its
        // compensation is 0. Other items' selection and mCurrentModeIdx are left unchanged.
        try {
            /* get uid first from status file */
            JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
            String uid = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

            /* reload the mode from the mode json under user's home directory */
            if (ILBFileUtils.fileExists(ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getModeDB())) {
                JSONObject jsonObj = new JSONObject(
                        ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getModeDB()));

                JSONArray modeJSONArray =
                        jsonObj.getJSONArray(ILBContextUtil.getInstance().getResources().getString(R.string.JSOEntryModeList));

                    JSONObject modeJSON = new JSONObject(modeJSONArray.get(idx).toString());

                    ModeItem mi = new ModeItem(
                        Integer.parseInt(modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeID))),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeName)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeDesc)),
                        Integer.parseInt(modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePrice))),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePublicTimestamp)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePic)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeCmd)),
                        true,
                        0
                    );
                    mModes.set(idx, mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends stored modes in file order and skips any whose ID is already in the list, so
     * in-memory items and their edited commands win over the stored copies. Selection comes from
     * the stored checked flag, and compensation starts at 0.
     */
    public void loadData() {

        try {
            /* get uid first from status file */
            JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
            String uid = jsonObject.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

            /* load modes from the mode json under user's home directory */
            if (ILBFileUtils.fileExists(ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getModeDB())) {
                JSONObject jsonObj = new JSONObject(
                        ILBFileUtils.readFromFile(ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getModeDB()));

                JSONArray modeJSONArray =
                        jsonObj.getJSONArray(ILBContextUtil.getInstance().getResources().getString(R.string.JSOEntryModeList));

                for (int i = 0; i < modeJSONArray.length(); i++) {
                    JSONObject modeJSON = new JSONObject(modeJSONArray.get(i).toString());

                    // Numeric fields are read with getString and parsed with Integer.parseInt. A
                    // non-numeric value throws NumberFormatException, which is outside the
                    // JSONException catch.
                    ModeItem mi = new ModeItem(
                        Integer.parseInt(modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeID))),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeName)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeDesc)),
                        Integer.parseInt(modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePrice))),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePublicTimestamp)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePic)),
                        modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeCmd)),
                        Boolean.parseBoolean(modeJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeChecked))),
                        0
                    );

                    boolean exists = false;
                    for (ModeItem item : mModes) {
                        if (item.getID() == mi.getID()) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        mModes.add(mi);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
