package com.telradex.ballistics.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telradex.ballistics.ab.BulletLibrary.AmmoData;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity class for all subsequent list activities.
 * <p>
 * For this reason, it is assumed that all sub types of the BulletLibraryList have only
 * a linearlayout (with a id of linearLayoutInsertionPoint) which accepts a set list item layout.
 */
public abstract class BulletLibraryList extends Activity {

    /**
     * Request codes for the vendor, type and ammo pickers. Any of them returning a non-cancelled
     * result is passed back up the chain.
     */
    protected static final int SELECT_VENDOR = 1;
    protected static final int SELECT_TYPE = 2;
    protected static final int SELECT_AMMO = 3;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private List<LinearLayout> layoutList;

    // Override in inheriting objects.
    protected abstract List<AmmoData> getListItems();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public List<LinearLayout> getLayoutList() {
        if (null == layoutList) {
            layoutList = new ArrayList<LinearLayout>();
        }
        return layoutList;
    }

    /**
     * Created lazily from the base context and cached for later calls.
     */
    @Override
    public LayoutInflater getLayoutInflater() {
        if (null == layoutInflater) {
            layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    /**
     * Cached only once found. A call made before the content view is set returns null, and the
     * lookup is tried again next time.
     */
    public LinearLayout getLinearLayout() {
        if (null == linearLayout) {
            linearLayout = findViewById(R.id.linearLayoutInsertionPoint);
        }
        return linearLayout;
    }

    /**
     * Each non-cancelled pick finishes this list with RESULT_OK, unwinding the whole picker stack.
     * Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((requestCode == SELECT_VENDOR || requestCode == SELECT_TYPE || requestCode == SELECT_AMMO) && resultCode != RESULT_CANCELED) {
            // A vendor, type, or amm selection has been made, so pass the  results back through.
            setResult(RESULT_OK);
            finish();
        }
    }

}
