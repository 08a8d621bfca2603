package com.telradex.ballistics.ab.BulletLibrary;

import android.view.View;

/**
 * One row of the bullet library lists: a title, a second line and the bullet id it stands for.
 */
public class AmmoData {
    private final String title;
    private final String count;
    private final long id;
    public View.OnClickListener mClickListener;

    public AmmoData(String title, String count, long id) {
        this.title = title;
        this.count = count;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public long getID() {
        return id;
    }
}
