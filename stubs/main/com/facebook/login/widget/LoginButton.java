// Stand-in for com.facebook.login.widget.LoginButton (Facebook Android SDK): a plain Button. Tapped, it
// hands the registered callback a LoginResult for the current AccessToken (set by a run or a test with
// AccessToken.setCurrentAccessToken), or reports onCancel when no one is signed in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** The stand-in's sign-in asks for no permissions. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null) {
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
