package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import app.data.AppPrefs;
import stub.StubServer;

/**
 * Base of the tests and of the start: a fresh stub server per test, the app pointed at it (the util.Crypto
 * setting), the stub account stored as a logged-in phone holds it, and helpers that let the main looper
 * run while the app's API calls are answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application application;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("8b59cb9396cd9dd1", server.baseUrl());
        java.lang.reflect.Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        application = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("username", StubServer.USERNAME).putString("token", StubServer.TOKEN).apply();
        Robolectric.setupContentProvider(PicassoProvider.class, "apk.joytronik.com.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (the API replies arrive on it), at most 15 s; its clock
     * moves on with the wait, so frames are drawn and delayed work runs.
     */
    protected boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given time. */
    protected void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the activity; the choreographer waits for the clock, so endless animations don't keep the looper busy. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return controller.get();
    }

    /** Starts the activity, then has it recreated as after a rotation (the fragment manager restores its fragments). */
    protected <T extends Activity> T recreated(Class<T> cls, Intent intent) {
        ShadowChoreographer.setPaused(false);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idleFor(200);
        return controller.recreate().get();
    }

    /** Starts the app as a user does (StartupActivity stores config, products, main page, payments); returns the screen it opens. */
    protected Intent startApp() {
        launch(StartupActivity.class, new Intent(application, StartupActivity.class));
        Intent next = nextStarted();
        if (next == null) throw new AssertionError("StartupActivity opened no screen");
        return next;
    }

    /** Waits for the next activity the app starts, and returns its intent (null when none). */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(application).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The laid-out row of a list, scrolled to when needed: a list's layout waits for the next frame. */
    protected View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    /** A Base64 query parameter as the server reads it: URL-decoded, then strictly decoded. */
    protected static String decoded(String url, String name) {
        return new String(Base64.getDecoder().decode(Uri.parse(url).getQueryParameter(name)));
    }

    /** The visible texts under a view, one per line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
