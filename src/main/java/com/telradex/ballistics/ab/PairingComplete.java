/*
 * Shows the name of the paired rangefinder from Global.rangefinderName and closes itself when the
 * continue text is tapped.
 */
package com.telradex.ballistics.ab;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PairingComplete extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_complete);

        TextView tv_lrf_name = findViewById(R.id.tv_lrf_name);
        // The %s format turns a null name into the text "null" instead of throwing.
        tv_lrf_name.setText(String.format("%s", Global.rangefinderName));

        TextView tv_continue = findViewById(R.id.tv_continue);
        tv_continue.setOnClickListener((View v) -> finish());
    }

}
