/*
 * Presents a login form that can switch in place to a registration form, and passes the entered
 * credentials to UserManager. The constructor inflates one layout, snapshots its constraint layout
 * into two ConstraintSets, wires four click handlers and builds the AlertDialog. The mode-toggle
 * handler flips isLogin and applies an edited copy of the snapshot with an animated transition. On
 * success, login and register each toast a message and close the dialog; on error they only toast
 * it.
 */
package com.brametra.videocpature.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.user.Credentials;
import com.brametra.videocpature.user.UserManager;
import com.eversince.gamers.R;

public class LoginDialog
{
    AlertDialog dialog;

    /**
     * True while the form is in login mode. Only the toggle button changes it, and the login
     * button reads it.
     */
    private boolean isLogin = true;

    EditText userNameInput;
    EditText passwordInput;
    EditText confirmPasswordInput;

    TextView registerButton;
    TextView forgetPwdButton;
    TextView loginButton;
    TextView registerSubmitButton;

    /**
     * startConstraints keeps the layout as first inflated and is never edited. endConstraints is
     * rebuilt from it on every toggle, so each switch starts from the original layout, not from
     * the previous mode.
     */
    ConstraintSet startConstraints = new ConstraintSet();
    ConstraintSet endConstraints = new ConstraintSet();

    private Context context;

    public LoginDialog(Context context)
    {
        this.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.login_layout, null);
        final ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.main_cons);
        builder.setView(view);
        dialog = builder.create();

        startConstraints.clone(constraintLayout);
        endConstraints.clone(constraintLayout);

        userNameInput = (EditText) view.findViewById(R.id.et_user_name);
        passwordInput = (EditText) view.findViewById(R.id.et_pw);
        confirmPasswordInput = (EditText) view.findViewById(R.id.et_pw_cf);
        registerButton = (TextView) view.findViewById(R.id.register_btn);
        forgetPwdButton = (TextView) view.findViewById(R.id.foget_pwd);
        loginButton = (TextView) view.findViewById(R.id.login_btn);
        registerSubmitButton = (TextView) view.findViewById(R.id.register_btn22);

        forgetPwdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text comes from a string resource; the handler only shows it.
                Toast.makeText(LoginDialog.this.context, LoginDialog.this.context.getResources().getString(R.string.forget_pwd_hint), Toast.LENGTH_SHORT).show();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both fields are trimmed before the empty check, so input made only of spaces
                // counts as empty.
                String userName = userNameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
                {
                    Toast.makeText(LoginDialog.this.context, R.string.input_hint, Toast.LENGTH_SHORT).show();
                } else
                {
                    // The login button is hidden in register mode, and a click outside login mode
                    // does nothing.
                    if (isLogin)
                    {
                        // The event is reported before login is attempted, whatever the outcome.
                        EventReporter.onEvent(LoginDialog.this.context, "event_0000002");
                        login(userName, password);
                    }
                }
            }
        });

        registerSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reported on every tap, before validation, so rejected attempts are counted too.
                EventReporter.onEvent(LoginDialog.this.context, "event_0000001");
                String userName = userNameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                String confirm = confirmPasswordInput.getText().toString().trim();
                // Only the password and its confirmation are validated here. The user name goes to
                // register as entered, even if empty.
                if (TextUtils.isEmpty(confirm) || TextUtils.isEmpty(password))
                {
                    Toast.makeText(LoginDialog.this.context, R.string.passwd_hint, Toast.LENGTH_SHORT).show();
                } else if (!confirm.equals(password))
                {
                    // The two trimmed strings must match exactly, case included.
                    Toast.makeText(LoginDialog.this.context, R.string.confirm_hint, Toast.LENGTH_SHORT).show();
                } else
                {
                    register(userName, password);
                }
            }
        });

        // toggles the layout between login and register mode
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isLogin)
                {
                    isLogin = false;
                    // Cloning first resets endConstraints to the original layout before the
                    // register-mode visibility changes.
                    endConstraints.clone(startConstraints);
                    // beginDelayedTransition has to come before applyTo so that the constraint
                    // change is animated rather than applied at once.
                    TransitionManager.beginDelayedTransition(constraintLayout);
                    endConstraints.setVisibility(R.id.et_pw_cf, View.VISIBLE);
                    endConstraints.setVisibility(R.id.register_btn22, View.VISIBLE);
                    endConstraints.setVisibility(R.id.login_btn, View.GONE);
                    registerButton.setText(R.string.login);
                    endConstraints.applyTo(constraintLayout);

                } else
                {
                    isLogin = true;
                    TransitionManager.beginDelayedTransition(constraintLayout);
                    endConstraints.clone(startConstraints);
                    registerButton.setText(R.string.register);
                    endConstraints.setVisibility(R.id.et_pw_cf, View.GONE);
                    endConstraints.clear(R.id.et_pw_cf, ConstraintSet.LEFT);
                    endConstraints.setVisibility(R.id.register_btn22, View.GONE);
                    endConstraints.setVisibility(R.id.login_btn, View.VISIBLE);
                    endConstraints.applyTo(constraintLayout);


                }
            }
        });
    }

    /**
     * Sends the credentials to UserManager.register. On success the whole dialog is dismissed; on
     * error UserManager's message is toasted and the form stays open with its input.
     */
    private void register(String username, String pwd)
    {
        Credentials credentials = new Credentials();
        credentials.setUsername(username);
        credentials.setPassword(pwd);
        UserManager.getInstance(context).register(credentials, new UserManager.Callback()
        {
            @Override
            public void onSuccess()
            {
                Toast.makeText(LoginDialog.this.context, LoginDialog.this.context.getText(R.string.register_success), Toast.LENGTH_SHORT).show();
                LoginDialog.this.dialog.dismiss();
            }

            @Override
            public void onError(String error)
            {
                Toast.makeText(LoginDialog.this.context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as register, but calls UserManager.login and shows the login success text.
     */
    private void login(String username, String pwd)
    {
        Credentials credentials = new Credentials();
        credentials.setUsername(username);
        credentials.setPassword(pwd);
        UserManager.getInstance(context).login(credentials, new UserManager.Callback()
        {
            @Override
            public void onSuccess()
            {
                Toast.makeText(LoginDialog.this.context, LoginDialog.this.context.getText(R.string.login_success), Toast.LENGTH_SHORT).show();
                LoginDialog.this.dialog.dismiss();
            }

            @Override
            public void onError(String error)
            {
                Toast.makeText(LoginDialog.this.context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Shows the same dialog instance each time, so fields keep any earlier input.
     */
    public void show()
    {
        dialog.show();
    }
}
