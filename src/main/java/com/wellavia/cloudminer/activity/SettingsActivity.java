/*
 * Shows the username passed in the USERNAME extra of the starting intent in the settings layout's
 * tvUsername field.
 */
package com.wellavia.cloudminer.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellavia.cloudminer.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView tvUsername = findViewById(R.id.tvUsername);
        // If the extra is missing, getStringExtra gives null, and the field shows empty text.
        tvUsername.setText(getIntent().getStringExtra("USERNAME"));
    }
}
