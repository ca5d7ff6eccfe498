/*
 * Checks the add-user screen, which rejects each bad input with a toast and saves only when none
 * applies. Also checks picking from the user list, which makes that user current in the main
 * activity once it resumes. Both tests call startMain first, and the existing-name check then
 * finds the default user.
 */
package com.garmera.spo2;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmera.spo2.activity.AddUserActivity;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.activity.UserActivity;
import com.garmera.spo2.user.User;
import com.garmera.spo2.user.UserDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: picking the current user and adding users. */
public class UserTest extends AppTest {
    @Test
    public void addUserChecksNameAndDetails() throws Exception {
        startMain();
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        save(add, "", R.string.adduser_toast_name_input);
        // 25 letters are refused while 24 are accepted further down, so 24 is the longest name
        // allowed.
        save(add, "abcdefghijklmnopqrstuvwxy", R.string.adduser_toast_name_too_long);
        save(add, User.DEFAULT_USER_NAME, R.string.adduser_toast_name_existed);

        // Once the details are open, age, height and weight become required, and they are reported
        // in that order.
        click(add.findViewById(R.id.tvMoreDetails));
        save(add, "Ann", R.string.adduser_toast_age_input);
        ((EditText) add.findViewById(R.id.etAge)).setText("30");
        save(add, "Ann", R.string.adduser_toast_height_input);
        ((EditText) add.findViewById(R.id.etHeight)).setText("165");
        save(add, "Ann", R.string.adduser_toast_weight_input);
        ((EditText) add.findViewById(R.id.etWeight)).setText("55");
        ((EditText) add.findViewById(R.id.etAge)).setText("99999999999"); // past int range
        save(add, "Ann", R.string.adduser_toast_age_input);
        ((EditText) add.findViewById(R.id.etAge)).setText("30");
        // Female is stored as sex 0.
        click(add.findViewById(R.id.rbFemale));
        save(add, "Ann", 0);
        assertTrue(add.isFinishing());
        User ann = UserDAO.getUser("Ann");
        assertEquals(0, ann.getSex());
        assertEquals(30, ann.getAge());
        assertEquals(165, ann.getHeight());
        assertEquals(55, ann.getWeight());

        AddUserActivity plain = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        click(plain.findViewById(R.id.tvMoreDetails));
        // A second tap hides the details again, so their empty fields no longer block saving.
        click(plain.findViewById(R.id.tvMoreDetails));
        save(plain, "abcdefghijklmnopqrstuvwx", 0);
        assertTrue(plain.isFinishing());
        assertTrue(UserDAO.isContained("abcdefghijklmnopqrstuvwx"));
    }

    @Test
    public void pickedUserBecomesCurrent() throws Exception {
        MainActivity main = startMain();
        UserDAO.insertUser(new User("Bob"));

        click(main.findViewById(R.id.llMenuUser));
        Intent intent = shadowOf(main).getNextStartedActivity();
        UserActivity users = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        ListView list = (ListView) users.findViewById(R.id.lvUsers);
        // The list holds the default user and Bob.
        assertEquals(2, list.getAdapter().getCount());
        click(users.findViewById(R.id.tvAddUser));
        assertEquals(AddUserActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
        // Starting the add screen keeps the list open.
        assertFalse(users.isFinishing());

        // Position 1 is Bob, inserted after the default user.
        list.performItemClick(null, 1, 1);
        assertTrue(users.isFinishing());
        // The main activity is paused and resumed, as on returning from the list, before its user
        // is checked.
        mainController.pause().resume();
        assertEquals("Bob", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("Bob", main.currentUser.getName());
    }

    /** Types the name, taps save and checks the toast; 0 means no toast is expected. */
    private static void save(AddUserActivity add, String name, int toast) throws Exception {
        // Earlier toasts are cleared, so a save that shows none reads as null.
        ShadowToast.reset();
        ((EditText) add.findViewById(R.id.etName)).setText(name);
        click(add.findViewById(R.id.btnSave));
        assertEquals(toast == 0 ? null : add.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
