package com.zentefen.texas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android would: GameActivity through create, start and resume, then the
 * main looper and the help-page thread. The game server's stand-in answers its requests. Prints
 * the log and saves the window to target/screen.png. Run it alone: mvn test -Dtest=GameLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher extends GameHarness {
    @Test
    public void startGame() throws Exception {
        ShadowLog.stream = System.out;
        start();
        awaitHelpPages();
        idle();

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
