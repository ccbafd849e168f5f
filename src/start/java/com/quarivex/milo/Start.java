package com.quarivex.milo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarivex.milo.stubs.MiloServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part on Robolectric, the phone's stand-in. It starts the Milo
 * server stand-in, launches the app's launcher activity with the launcher's intent, prints the
 * texts on screen and writes a screenshot to target/milo-start.png. It asserts nothing.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void launch() throws Exception {
        MiloServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        View screen = main.getWindow().getDecorView();
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/milo-start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/milo-start.png");
    }
    static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
