/*
 * Represents one mode: its metadata, a picture path, a selection flag, a compensation value, and a
 * hex command string with a kept copy of the original. Strengths A, B and C are stored as two hex
 * digits each at characters 12-17 of a 24-character command. updateCommand rewrites them, the
 * strength getters decode them, and reset restores the original. toJSON serializes the item under
 * keys taken from string resources.
 */
package com.zenrilix.ileberryapk.controller;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeItem {

    protected int     mId;
    protected String  mName;
    protected String  mDesc;
    protected int     mPrice;
    protected String  mPublicTimestamp;
    protected String  mPicFileName;      // path of the mode picture file
    protected boolean mSelected;         // user selecting our favorite mode
    protected int     mCompensation;
    protected String  mCommand;          // current command as hex string
    protected String  mOriginCommand;    // original provided
    /**
     * The strength getters decode only commands of exactly this length and otherwise report "0".
     */
    private final int COMMAND_LENGTH = 24;

    public ModeItem(int id, String name, String desc, int price,
            String ts, String picfilename, String cmd, boolean selected, int compensation ) {
        mId                 = id;
        mName               = name;
        mDesc               = desc;
        mPrice              = price;
        mPublicTimestamp    = ts;
        mPicFileName        = picfilename;
        mSelected           = selected;
        mCompensation       = compensation;
        mCommand            = cmd;
        mOriginCommand      = cmd;
    }

    /**
     * Placeholder item with id -1 and empty strings, including an empty command, so the strength
     * getters return "0" for it.
     */
    public ModeItem(String name, boolean selected ) {
        this(-1, name, "", 0, "", "", "", selected, 0);
    }

    public String getName() {
        return mName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean checked) {
        mSelected = checked;
    }

    public int getID() {
        return mId;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getPublicTimestamp() {
        return mPublicTimestamp;
    }

    public String getPicFileName() {
        return mPicFileName;
    }

    public int getCompensation() {
        return mCompensation;
    }

    public void setCompensation(int compensation) {
        mCompensation = compensation;
    }

    /**
     * Both branches yield the current command, which equals the original until updateCommand runs
     * and again after reset.
     */
    public String getCommand() {
        if (mCommand.equals(mOriginCommand)) {
            return mOriginCommand;
        } else {
            return mCommand;
        }
    }

    /* replace the A/B/C strengths (chars 12-17) and the trailing reset part of the command */
    public void updateCommand(int newA, int newB, int newC, String reset) {

        // The command must have at least 22 characters or substring throws. Example: newA=10,
        // newB=200, newC=0 put "0a", "c8" and "00" at characters 12-17, and characters 22 onward
        // become the reset string.
        mCommand = mCommand.substring(0, 12) +
                genNewStrength(newA) +
                genNewStrength(newB) +
                genNewStrength(newC) +
                mCommand.substring(18, 22) +
                reset;
    }

    /**
     * Compensation is not written, so a mode reloaded from this JSON starts at 0. On a
     * JSONException the partly filled object is returned rather than null.
     */
    public JSONObject toJSON() {
        JSONObject mode = null;

        try {
            mode = new JSONObject();

            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeID),            getID());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeName),          getName());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeDesc),          getDesc());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePrice),         getPrice());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePublicTimestamp), getPublicTimestamp());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeCmd),           getCommand());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModePic),           getPicFileName());
            mode.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryModeChecked),       isSelected());

        } catch (JSONException e) {
        }

        return mode;
    }

    public String getAStrength(){
        String value = "0";

        if ((mCommand != null) && (mCommand.length() == COMMAND_LENGTH)) {
            // Parses characters 12-13 as hex and returns decimal text: "0a" gives "10". A non-hex
            // pair throws NumberFormatException.
            value = Integer.toString(Integer.parseInt(mCommand.substring(12, 14), 16));
        }

        return value;
    }

    public String getBStrength(){
        String value = "0";

        if ((mCommand != null) && (mCommand.length() == COMMAND_LENGTH)) {
            // Same decoding for characters 14-15.
            value = Integer.toString(Integer.parseInt(mCommand.substring(14, 16), 16));
        }

        return value;
    }

    public String getCStrength(){
        String value = "0";

        if ((mCommand != null) && (mCommand.length() == COMMAND_LENGTH)) {
            // Same decoding for characters 16-17.
            value = Integer.toString(Integer.parseInt(mCommand.substring(16, 18), 16));
        }

        return value;
    }

    public void reset() {
        /* put back original mode command */
        mCommand = mOriginCommand;
    }

    /**
     * Formats a value as lowercase hex padded to two digits: 5 gives "05", 16 gives "10", 255
     * gives "ff".
     */
    private String genNewStrength(int value) {
        String newStr;

        if (value <= 0)
            newStr = "00"; /* clamp zero and negative values to "00" */

        else if (value < 16)
            newStr = "0" + Integer.toHexString(value);

        else
            newStr = Integer.toHexString(value);

        return newStr;
    }
}
