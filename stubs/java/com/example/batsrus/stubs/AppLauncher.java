/*
 * Stand-in for the Android launcher (the host's part): attaches the bat mic stand-in, playing the
 * WAV named by -Dbatmic.wav, starts MainActivity under Robolectric with the clock in step with real
 * time, runs it for -Dseconds, then prints the texts on the screen and saves a screenshot to
 * -Dscreenshot. Run by the README's start command; not a test.
 */
package com.example.batsrus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.example.batsrus.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        String wav = System.getProperty("batmic.wav", "");
        Instant end = Instant.now().plusSeconds(Integer.getInteger("seconds", 20));
        File screenshot = new File(System.getProperty("screenshot", "target/screen.png"));
        RuntimeEnvironment.setQualifiers("w891dp-h411dp-land");
        UsbMicStandIn.reset();
        if (!wav.isEmpty()) UsbMicStandIn.setWav(new File(wav));
        UsbMicStandIn.attach(false);
        try (RealTimeClock clock = RealTimeClock.start(1.0)) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            while (Instant.now().isBefore(end)) {
                shadowOf(Looper.getMainLooper()).idle();
                // The permission dialog covers the app while the user answers it.
                if (ShadowBatMicUsbManager.dialogShown()) {
                    controller.pause();
                    ShadowBatMicUsbManager.tapOk();
                    shadowOf(Looper.getMainLooper()).idle();
                    controller.resume();
                }
                Thread.sleep(10);
            }
            View screen = controller.get().getWindow().getDecorView();
            print(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot.getAbsolutePath());
            controller.pause().stop().destroy();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
