package com.cysator.tinghua;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import com.cysator.tinghua.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README): the server stand-in starts at the manifest's apiBase,
 * Robolectric hosts TinghuaApp, MainActivity is launched as the launcher would, and what it shows
 * is printed and saved to target/start.png.
 * Not part of the test suite: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.PORT, null, null);
        try {
            show(Harness.launch());
        } finally {
            server.stop();
        }
    }

    private static void show(MainActivity activity) throws Exception {
        Harness.waitFor("the first screen", () -> !Harness.screen(activity).isEmpty());
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== On screen:\n" + Harness.screen(activity) + "== Screenshot: " + png.getAbsolutePath());
    }
}
