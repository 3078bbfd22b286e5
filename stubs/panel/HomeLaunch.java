/*
 * The start: launches the agent in Robolectric as Android launches a HOME app, with the real
 * manifest, resources and classes and the player stand-in installed. It writes the screen to
 * target/home.png while the count runs and reports the player's launch. Run it with the start
 * command in README.md.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixdalix.remote.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class HomeLaunch {
    @Test public void start() throws Exception {
        AndroidKeyStore.install();
        Device.prepare(RuntimeEnvironment.getApplication());
        Player.install(RuntimeEnvironment.getApplication(), "1.0.70", 70);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        home.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View screen = home.get().getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Экран записан в target/home.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent launch = Player.launched(RuntimeEnvironment.getApplication());
        System.out.println(launch == null ? "Плеер не запущен" : "Запущен плеер: " + launch.getComponent().flattenToShortString());
        home.pause().stop().destroy();
    }
}
