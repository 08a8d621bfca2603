/*
 * First step of the bullet picker. It lists the bullet diameters held by the library and, on a
 * tap, opens AmmoSelectManufacturer for that diameter. Each caliber's title is captured in its
 * click handler and passed on as the "type" extra, which later screens use to filter. onResume
 * inflates a fresh layout and adds one row per caliber. onStart and onStop adjust the shared
 * running-activity count.
 */
package com.telradex.ballistics.ab;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.ballistics.ab.BulletLibrary.AmmoData;
import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;

import java.util.ArrayList;

public class AmmoSelectCaliber extends BulletLibraryList {

    @Override
    protected ArrayList<AmmoData> getListItems(){

        ArrayList<AmmoData> values = BulletLibrary.getInstance().getBulletsBySize();
        for(AmmoData item : values) {
            // Each handler keeps its own row's title, which becomes the type extra that the
            // manufacturer and bullet screens filter on.
            final String title = item.getTitle();

            item.mClickListener = v -> {

                Intent manufacturers = new Intent(getBaseContext(), AmmoSelectManufacturer.class);
                manufacturers.putExtra("type", title);
                startActivityForResult(manufacturers, 1);

            };
        }

        return values;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Setting the layout again on each resume replaces rows built on an earlier resume, so
        // coming back from the manufacturer screen does not stack duplicate rows in the insertion
        // point.
        setContentView(R.layout.list_bullet_library);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.library_selectcaliber));


        ArrayList<AmmoData> calibers = getListItems();
        for(AmmoData item : calibers) {

            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.list_bullet_library_row, null);

            TextView text_top = view.findViewById(R.id.textViewTop);
            TextView text_bot = view.findViewById(R.id.textViewBot);
            LinearLayout layout = view.findViewById(R.id.idListClick);

            String captionText = item.getTitle();
            // Only the displayed caption gets the common names, and the click handler still sends
            // the bare title. For example, "0.308" shows as "0.308 (0.30 cal, 7.62mm)" but passes
            // "0.308". Titles not listed here are shown unchanged.
            switch (captionText) {
                case "0.284": captionText += " (0.280 cal, 7mm)"; break;
                case "0.277": captionText += " (0.270 cal, 6.8mm)"; break;
                case "0.264": captionText += " (6.5mm)"; break;
                case "0.257": captionText += " (0.25 cal)"; break;
                case "0.243": captionText += " (6mm)"; break;
                case "0.224": captionText += " (0.22, 0.223, 5.56mm)"; break;
                case "0.308": captionText += " (0.30 cal, 7.62mm)"; break;
                case "0.510": captionText += " (0.50 cal)"; break;
            }

            text_top.setText(captionText);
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
