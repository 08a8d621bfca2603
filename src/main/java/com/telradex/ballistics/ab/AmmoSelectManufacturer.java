/*
 * Middle step of the bullet picker. It reads the caliber from the "type" extra, lists the vendors
 * the library has for it, and on a tap opens AmmoSelectBullet with both the caliber and the
 * vendor's title. onResume rebuilds the list from getListItems each time the activity resumes.
 * onStart and onStop update the shared count of running activities.
 */
package com.telradex.ballistics.ab;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.ballistics.ab.BulletLibrary.AmmoData;
import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;

import java.util.ArrayList;
import java.util.List;

public class AmmoSelectManufacturer extends BulletLibraryList {

    @Override
    protected List<AmmoData> getListItems(){
        Intent intent = getIntent();
        final String type = intent.getStringExtra("type");
        ArrayList<AmmoData> items = BulletLibrary.getInstance().getBulletsByVendor(type);

        for(AmmoData item : items) {
            // Each vendor item's title is later sent as vendor-name, which AmmoSelectBullet passes
            // to getBulletsByVendorAndSize together with the same type.
            final String vendor_name = item.getTitle();
            item.mClickListener = v -> {
                Intent bullets = new Intent(getBaseContext(), AmmoSelectBullet.class);
                // The caliber is forwarded unchanged, so the bullet screen filters on both caliber
                // and vendor.
                bullets.putExtra("type", type);
                bullets.putExtra("vendor-name", vendor_name);
                startActivityForResult(bullets, 3);
            };

        }

        return items;
    }

    @Override
    public void onResume() {

        super.onResume();

        setContentView(R.layout.list_bullet_library);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.library_selectmanufacturer));


        List<AmmoData> elements = getListItems();
        for(AmmoData item : elements) {

            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.list_bullet_library_row, null);

            TextView text_top = view.findViewById(R.id.textViewTop);
            TextView text_bot = view.findViewById(R.id.textViewBot);
            LinearLayout layout = view.findViewById(R.id.idListClick);

            text_top.setText(item.getTitle());
            text_bot.setText(item.getCount());
            layout.setOnClickListener(item.mClickListener);

            LinearLayout insertionPoint = findViewById(R.id.linearLayoutInsertionPoint);
            insertionPoint.addView(view);

            getLayoutList().add(view);
        }

        ImageView back = findViewById(R.id.iv_back);
        back.setOnClickListener(v -> finish());

    }

   @Override
    public void onStart() {
        super.onStart();
        Global.runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The counter is decremented after super.onStop. Once no started activity remains, the app
        // is treated as having gone to the background.
        Global.runningActivities--;
        if (Global.runningActivities == 0) {
            Global.handleAppWentToBackground();
        }
    }

}
