/*
 * Launches the settings screen under Robolectric the way Android would. The service is created
 * first and its binder registered, so the screen's bind reaches this instance; then the screen is
 * set up and the service receives the start intent the screen issued. The start test then draws
 * the laid-out window into a bitmap, writes it as a PNG and prints each visible text view, with
 * the checked state of checkable ones.
 */
package app.selnovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;

/**
 * The start (mvn test -Dtest=Start): Robolectric plays Android. The user has granted the overlay
 * permission; SettingActivity is launched, FilterService is created, started and bound as Android
 * would do it; the screen is saved to target/screen.png and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Android's part: launches the settings screen with FilterService started and bound. */
    static SettingActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FilterService> service = Robolectric.buildService(FilterService.class).create();
        // Registering the created service's binder makes the screen's bindService deliver this
        // same instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FilterService.class), service.get().onBind(null));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Null when the screen started no service, as happens without the overlay permission; the
        // service then stays created but not started.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs work posted by the start command and the binding before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out, and native graphics mode
        // makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist before the file is opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("FilterService bound: " + (activity.binder != null) + ", filter on: " + FilterService.filterIsOn);
        print(screen);
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // Buttons and check boxes are TextView subclasses, so their labels print too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view instanceof Checkable ? " [" + ((Checkable) view).isChecked() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
