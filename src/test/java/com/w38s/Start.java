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
 * start.activity opens that screen once the start is done; start.extras: comma-separated name=value
 * pairs, integer values put as int extras.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent intent = startApp();
        String name = System.getProperty("start.activity");
        if (name != null) {
            intent = new Intent().setClassName(application, name);
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                if (!pair.contains("=")) continue;
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
                else intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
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
