/*
 * Intercepts hardware key events on the login screen before the input method sees them and routes
 * scanner input into a hidden barcode receiver view. setLoginCodeEditText and setLoginActivity
 * must both be called before any key event reaches this layout, because dispatchKeyEventPreIme
 * uses both fields without null checks.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.fenmevio.flexnet.StandardLoginActivity;

public class LoginScreenLinearLayout extends LinearLayout {
    private HiddenBarcodeReceiverView loginCodeEditText;
    private StandardLoginActivity loginActivity;

    public LoginScreenLinearLayout(Context context) {
        super(context);
    }

    public LoginScreenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginScreenLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoginCodeEditText(HiddenBarcodeReceiverView loginCodeEditText) {
        this.loginCodeEditText = loginCodeEditText;
    }

    public void setLoginActivity(StandardLoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(@NonNull KeyEvent event) {
        // A scan-trigger key press moves focus to the hidden receiver and arms it, so its first
        // received character starts the login timer; the key event itself still goes through
        // normal dispatch.
        if (isZebraScanningKey(event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                loginCodeEditText.requestFocus();
                loginCodeEditText.setOnCharReceivedListener(new HiddenBarcodeReceiverView.OnCharReceivedListener() {
                    @Override
                    public void onCharReceived() {
                        loginActivity.startCodeLoginTimer();
                    }
                });
            }

            return super.dispatchKeyEventPreIme(event);
        } else if (event.getDeviceId() > 0 && !event.isSystem()) {
            //login code event
            loginCodeEditText.dispatchKeyEvent(event);
            // Non-system keys from an input device with an id above zero are taken as login-code
            // characters: each one is forwarded straight to the receiver, starts the timer, and is
            // consumed by returning true.
            loginActivity.startCodeLoginTimer();
            return true;
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    /**
     * A system key with code BUTTON_R1 is taken as the scanner trigger.
     */
    private boolean isZebraScanningKey(@NonNull KeyEvent event) {
        return event.isSystem() && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1;
    }
}
