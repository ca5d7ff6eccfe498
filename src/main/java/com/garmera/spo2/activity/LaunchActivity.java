package com.garmera.spo2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmera.spo2.record.RecordDAO;
import com.garmera.spo2.user.UserDAO;

/**
 * Opens the user and record databases, which every DAO call needs first, then opens MainActivity.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both databases must be open before MainActivity or any DAO call runs.
        UserDAO.openDataBase(getApplicationContext());
        RecordDAO.openDataBase(getApplicationContext());
        startActivity(new Intent().setClass(this, MainActivity.class));
        // Finished so that Back from MainActivity does not return to this empty screen.
        finish();
    }
}
