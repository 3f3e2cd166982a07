package com.fenmevio.flexnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** Start and crash handling. */
public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensServerSettings() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void storedLogonMethodOpensLoginWithAutoLogin() {
        ApplicationSettings.getInstance().setLogonMethods(Collections.singleton(LogonMethod.STANDARD));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(StandardLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(StartActivity.AllowAutoLogin, false));
    }

    @Test
    public void uncaughtExceptionOnTheUiThreadOpensTheErrorScreen() {
        LoginSettingsActivity activity = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();

        Thread uiThread = Thread.currentThread();
        uiThread.getUncaughtExceptionHandler().uncaughtException(uiThread, new IllegalStateException("scanner buffer broke"));

        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("scanner buffer broke"));
    }
}
