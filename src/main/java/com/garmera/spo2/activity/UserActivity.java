/*
 * Shows every stored user's name and, on a tap, saves that user's name under
 * User.CURRENT_USER_NAME in the default shared preferences before closing. onResume rebuilds
 * mUsers and the adapter's names together, in the same order, so a position from the list view
 * indexes the matching user in mUsers. xUtils wires the layout, the list field and the button
 * handler.
 */
package com.garmera.spo2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmera.spo2.R;
import com.garmera.spo2.user.User;
import com.garmera.spo2.user.UserDAO;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.ArrayList;

/**
 * Lists the stored users; picking one stores its name as the current user and returns.
 */
@ContentView(R.layout.layout_user)
public class UserActivity extends AppCompatActivity {
    @ViewInject(R.id.lvUsers)
    private ListView lvUsers;

    private ArrayList<User> mUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before lvUsers is touched: xUtils sets the @ContentView layout, fills the
        // @ViewInject fields and binds the @Event handler here.
        x.view().inject(this);

        // The window draws under a translucent status bar, and the tint manager then colours the
        // status and navigation bar areas.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreferenceManager.getDefaultSharedPreferences(UserActivity.this).edit()
                        .putString(User.CURRENT_USER_NAME, mUsers.get(position).getName()).apply();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a user added in AddUserActivity shows on return.
        mUsers = UserDAO.getAllUsers();
        ArrayList<String> names = new ArrayList<>();
        for (User user : mUsers) names.add(user.getName());
        lvUsers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Event({R.id.ivBack, R.id.tvAddUser})
    private void onClick(View v) {
        // Called by xUtils only for the ids listed in @Event, so each id has its own case.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvAddUser:
                startActivity(new Intent().setClass(this, AddUserActivity.class));
                break;
        }
    }
}
