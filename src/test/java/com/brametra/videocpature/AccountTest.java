/*
 * Robolectric tests of the account dialog opened from the navigation drawer's header button. One
 * test walks a new user through register, logout and login, checking the header's userInfo text
 * after each step. The other checks the dialog's input and backend error toasts, and how
 * register_btn toggles the dialog between login and register modes. The helpers open the latest
 * dialog from the header and fill its three fields. They click a button after resetting the toast
 * record, so each toast assertion sees only that click's toast.
 */
package com.brametra.videocpature;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.eversince.gamers.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    /** Job 11: register, logout and login through the drawer header, which follows each step. */
    @Test
    public void headerFollowsRegisterLogoutAndLogin() {
        GamersHomeActivity home = startHome();
        View header = ((NavigationView) home.findViewById(R.id.drawer_menu)).getHeaderView(0);
        TextView userInfo = header.findViewById(R.id.userInfo);
        assertEquals(app.getString(R.string.no_login), userInfo.getText().toString());

        // The header button opens the dialog when no one is logged in; as the later click shows,
        // it logs out when someone is.
        AlertDialog dialog = openDialog(header);
        // The first register_btn click switches to register mode, which shows the confirm field
        // and register_btn22, the button that actually signs up.
        dialog.findViewById(R.id.register_btn).performClick();
        fill(dialog, "alice", "secret", "secret");
        dialog.findViewById(R.id.register_btn22).performClick();
        // Sign-up answers through the main looper, so the header and the dialog only change after
        // idle.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("alice", userInfo.getText().toString());

        header.findViewById(R.id.btn).performClick();
        idle();
        assertEquals(app.getString(R.string.no_login), userInfo.getText().toString());

        dialog = openDialog(header);
        // In login mode the confirm field is not used, so it is left empty.
        fill(dialog, "alice", "secret", "");
        dialog.findViewById(R.id.login_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("alice", userInfo.getText().toString());
    }

    /** Job 11 rules: input checks, backend error, forgot-password hint and toggling back to login. */
    @Test
    public void loginDialogRules() {
        AVUser user = new AVUser();
        user.setUsername("bob");
        user.setPassword("right");
        // The account is created directly and then logged out, so the home screen starts logged
        // out with one known user.
        user.signUpInBackground(null);
        idle();
        AVUser.logOut();
        GamersHomeActivity home = startHome();
        View header = ((NavigationView) home.findViewById(R.id.drawer_menu)).getHeaderView(0);
        AlertDialog dialog = openDialog(header);

        fill(dialog, "", "right", "");
        assertToastAfterClick(dialog, R.id.login_btn, app.getString(R.string.input_hint));
        // A blank password counts as missing, just as an empty user name does.
        fill(dialog, "bob", " ", "");
        assertToastAfterClick(dialog, R.id.login_btn, app.getString(R.string.input_hint));
        fill(dialog, "bob", "wrong", "");
        // A wrong password shows the backend's own message and leaves the dialog open.
        assertToastAfterClick(dialog, R.id.login_btn, "The username and password mismatch.");
        assertTrue(dialog.isShowing());
        assertToastAfterClick(dialog, R.id.foget_pwd, app.getString(R.string.forget_pwd_hint));

        dialog.findViewById(R.id.register_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.et_pw_cf).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.login_btn).getVisibility());
        fill(dialog, "carol", "", "pw");
        // In register mode, an empty password gets passwd_hint and a mismatched confirm gets
        // confirm_hint; neither signs anyone up.
        assertToastAfterClick(dialog, R.id.register_btn22, app.getString(R.string.passwd_hint));
        fill(dialog, "carol", "pw", "other");
        assertToastAfterClick(dialog, R.id.register_btn22, app.getString(R.string.confirm_hint));
        assertTrue(dialog.isShowing() && AVUser.getCurrentUser() == null);

        // A second register_btn click returns the dialog to login mode and restores the button's
        // register label.
        dialog.findViewById(R.id.register_btn).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.et_pw_cf).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.register_btn22).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_btn).getVisibility());
        assertEquals(app.getString(R.string.register),
                ((TextView) dialog.findViewById(R.id.register_btn)).getText().toString());
    }

    private static AlertDialog openDialog(View header) {
        header.findViewById(R.id.btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void fill(AlertDialog dialog, String name, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_pw)).setText(password);
        ((EditText) dialog.findViewById(R.id.et_pw_cf)).setText(confirm);
    }

    private static void assertToastAfterClick(AlertDialog dialog, int id, String toast) {
        ShadowToast.reset();
        dialog.findViewById(id).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
