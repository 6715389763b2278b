/*
 * Wraps an Apache HttpClient Cookie so it can be written with Java serialization, which the Cookie
 * interface does not provide. The constructor takes a snapshot of every Cookie property into plain
 * fields. getCookie later turns those fields back into a Cookie, for example after the object has
 * been deserialized. The two steps share only the eleven fields, which are written once in the
 * constructor and then only read.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public class SerializableCookie implements Serializable {

    private String mCookieName;
    private String mCookieValue;
    private String mCookieComment;
    private String mCookieCommentURL;
    private String mCookieDomain;
    private String mCookiePath;
    private Date mCookieExpiryDate;
    private boolean mCookieIsPersistent;
    private boolean mCookieIsSecure;
    private int mCookieVersion;
    private int[] mCookiePorts;

    /**
     * Snapshot is taken once. Later changes to the source cookie's state are not seen, and the
     * fields are never reassigned after this.
     */
    public SerializableCookie(Cookie cookie) {
        mCookieName = cookie.getName();
        mCookieValue = cookie.getValue();
        mCookieComment = cookie.getComment();
        mCookieCommentURL = cookie.getCommentURL();
        mCookieDomain = cookie.getDomain();
        mCookiePath = cookie.getPath();
        mCookieExpiryDate = cookie.getExpiryDate();
        mCookieIsPersistent = cookie.isPersistent();
        mCookieIsSecure = cookie.isSecure();
        mCookieVersion = cookie.getVersion();
        mCookiePorts = cookie.getPorts();
    }

    /**
     * Each call returns a new anonymous Cookie. Its getters read this object's fields when they
     * are called. As an inner class, it keeps a reference to this SerializableCookie.
     */
    public Cookie getCookie() {
       return new Cookie() {
            @Override
            public String getName() {
                return mCookieName;
            }

            @Override
            public String getValue() {
                return mCookieValue;
            }

            @Override
            public String getComment() {
                return mCookieComment;
            }

            @Override
            public String getCommentURL() {
                return mCookieCommentURL;
            }

            @Override
            public Date getExpiryDate() {
                return mCookieExpiryDate;
            }

            @Override
            public boolean isPersistent() {
                return mCookieIsPersistent;
            }

            @Override
            public String getDomain() {
                return mCookieDomain;
            }

            @Override
            public String getPath() {
                return mCookiePath;
            }

            @Override
            public int[] getPorts() {
                // Returns the field's own array, not a copy, so writes to the returned array
                // change this object's ports.
                return mCookiePorts;
            }

            @Override
            public boolean isSecure() {
                return mCookieIsSecure;
            }

            @Override
            public int getVersion() {
                return mCookieVersion;
            }

            @Override
            public boolean isExpired(Date date) {
                // A null expiry date is never expired. Otherwise the cookie is expired only if its
                // expiry is strictly before the given date. With expiry 10:00, a check at 10:00
                // gives false and a check at 10:01 gives true.
                return (mCookieExpiryDate != null) ?
                        mCookieExpiryDate.before(date) : false;
            }
        };
    }
}
