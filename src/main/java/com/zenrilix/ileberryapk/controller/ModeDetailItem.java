/*
 * Plain value holder for one mode's details; only the name has a getter, and mDownloaded is read
 * directly by same-package code such as ModeDetailsAdapter.
 */
package com.zenrilix.ileberryapk.controller;

public class ModeDetailItem {
    protected int    mId;
    protected String mName;
    protected String mDesc;
    protected int    mPrice;
    protected String mPicKey;
    protected String mPublicTimestamp;
    boolean mDownloaded;                 // downloaded flag

    public ModeDetailItem(int id, String name, String imgKey, int price,
            String publicTime, String pickey, boolean downloaded)
    {
        mId              = id;
        mName            = name;
        // The imgKey argument is stored as the description, while pickey fills mPicKey.
        mDesc            = imgKey;
        mPrice           = price;
        mPicKey          = pickey;
        mPublicTimestamp = publicTime;
        mDownloaded      = downloaded;
    }

    public String getName() {
        return mName;
    }
}
