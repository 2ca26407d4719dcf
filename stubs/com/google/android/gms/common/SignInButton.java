/* Stand-in for the Google sign-in button: a plain button labelled "Sign in" unless the layout says otherwise; its click listener starts the local sign-in. */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Sign in");
    }
}
