package com.solravik.room;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app": launches the manifest's launcher activity, prints its view tree and writes a
 * screenshot. The launcher hands on to the home screen at once, so the screen it starts is launched the
 * same way and shown. The backend stand-in server is started first. Not matched by surefire's default includes, so it runs only when asked for:
 *   mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void startApp() throws Exception {
        TestSupport.startBackend();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        if (next != null) {
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(cls, next).setup().get();
            TestSupport.idleFor(1000);
        }
        System.out.println("APP started " + cls.getName());
        dump(a.getWindow().getDecorView(), "  ");
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String out = System.getProperty("app.screenshot", "target/app.png");
        try (OutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("APP screenshot " + out);
    }

    static void dump(View v, String indent) {
        String extra = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
                ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("APP" + indent + v.getClass().getSimpleName() + id + extra);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
