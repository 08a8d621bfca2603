/*
 * Final step of the bullet picker. It lists the bullets the library holds for the caliber and
 * vendor named in the starting intent. A tap records the chosen bullet in Global and closes the
 * screen with RESULT_OK. getListItems builds the items and attaches their click handlers, and
 * onResume rebuilds the whole screen from them each time the activity resumes. onStart and onStop
 * keep a shared count of started activities, so the app can tell when it has gone to the
 * background.
 */
package com.telradex.ballistics.ab;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.ballistics.ab.BulletLibrary.AmmoData;
import com.telradex.ballistics.ab.BulletLibrary.Bullet;
import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;

import java.util.ArrayList;

public class AmmoSelectBullet extends BulletLibraryList {

    @Override
    protected ArrayList<AmmoData> getListItems(){
        Intent intent = getIntent();
        // Both extras are set by AmmoSelectManufacturer. They are read here so the click handlers
        // below can send the same intent back.
        final String type = intent.getStringExtra("type");
        final String vendor_name = intent.getStringExtra("vendor-name");

        ArrayList<AmmoData> items = BulletLibrary.getInstance().getBulletsByVendorAndSize(vendor_name,type);
        for(AmmoData item : items) {
            item.mClickListener = v -> {

                Global.ammoID = (int) item.getID();
                Global.ammoSelected = true;

                // The bullet is looked up again by the stored ID so its g1, g7, diameter, weight
                // and length values can be copied into the selected profile.
                Bullet bullet = BulletLibrary.getInstance().getBulletByID(Global.ammoID);
                Global.selProfile.bc = bullet.g1;
                Global.selProfile.bt = bullet.g7;
                Global.selProfile.bd = bullet.bd;
                Global.selProfile.bw = bullet.bw;
                Global.selProfile.bl = bullet.bl;

                // The result carries back the intent that started this screen, still holding its
                // type and vendor-name extras.
                setResult(Activity.RESULT_OK,intent);
                finish();

            };
        }

        return items;
    }

    @Override
    public void onResume() {

        super.onResume();

        setContentView(R.layout.list_bullet_library);

        TextView title = findViewById(R.id.tv_title);
        title.setText("SELECT BULLET");

        ArrayList<AmmoData> elements = getListItems();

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
        Global.runningActivities--;
        if (Global.runningActivities == 0) {
            Global.handleAppWentToBackground();
        }
    }

}
