package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric against the stub server, as a user starts it, and prints
 * the visible texts of the screen it reaches (and writes target/screenshots/start.png). Excluded from
 * the default test run; run it with
 *   mvn -B test -Dtest=Start [-Dstart.activity=com.w38s.TransactionDetailsActivity -Dstart.extras=id=1015]
 * start.extras: comma-separated name=value pairs; integer values are put as int extras.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Class<?> cls = Class.forName(System.getProperty("start.activity", StartupActivity.class.getName()));
        Intent intent = new Intent(application, cls);
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String name = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+")) intent.putExtra(name, Integer.parseInt(value));
            else intent.putExtra(name, value);
        }
        @SuppressWarnings("unchecked")
        Activity activity = launch((Class<Activity>) cls, intent);
        if (activity instanceof StartupActivity) {
            Intent next = nextStarted();
            if (next == null) throw new AssertionError("StartupActivity opened no screen");
            @SuppressWarnings("unchecked")
            Class<Activity> nextClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            activity = launch(nextClass, next);
        }
        idleFor(3000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " visible texts ===\n" + texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== screenshot -> " + out.getAbsolutePath());
    }
}
