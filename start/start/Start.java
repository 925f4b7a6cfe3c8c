/*
 * Runs the app's first start under Robolectric, as a program through main or as a test. It
 * installs the AndroidKeyStoreStandIn provider, sets an Android id and starts the service-broker
 * server on the app's semp_port. It then builds IntroActivity, accepts the privacy dialog and any
 * notice dialog, and follows each activity start until LoginActivity has a WebView with a URL.
 * show() prints one line and saves one PNG per screen; save() draws a view into a bitmap, laying
 * it out first when it has no size.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.view.IntroActivity;
import com.samsung.smc.view.WebContentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import keystore.AndroidKeyStoreStandIn;
import sbserver.ServiceBrokerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: SMCApplication, then IntroActivity as the launcher
 * starts it, with the keystore stand-in installed and the service-broker stand-in on 127.0.0.1. It
 * goes through the first run as a user would, up to the login page, printing each screen it reaches
 * and saving a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File SCREENS = new File("target/screens");
    /**
     * Screen counter, incremented by show() before it is used, so file numbers start at 01.
     */
    private int screen;

    /**
     * JUnit runs the test class directly; every failure's trace is printed, and the exit status is
     * 0 only if the run passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        // A phone always has an Android id (its serial reads "unknown"); Robolectric leaves it unset.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3c9a2e71b04d68");
        // The server listens on the port named by the app's semp_port resource.
        ServiceBrokerServer server = new ServiceBrokerServer(
                Integer.parseInt(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.semp_port)));
        try {
            SCREENS.mkdirs();
            ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
            show(intro.get(), null);
            // After setup, the latest dialog is taken to be the privacy dialog, and its positive
            // button is clicked to continue.
            Dialog privacy = ShadowDialog.getLatestDialog();
            show(intro.get(), privacy);
            privacy.findViewById(R.id.btn_dialog_positive).performClick();
            // If the click opened no new dialog, getLatestDialog returns the privacy dialog again.
            // That is why a notice is handled only when it is a different dialog that is showing.
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice != privacy && notice.isShowing()) {
                show(intro.get(), notice);
                notice.findViewById(R.id.btn_dialog_positive).performClick();
            }
            Activity current = intro.get();
            long end = System.currentTimeMillis() + 20000;
            // Loops until the current activity is a WebContentActivity whose simple name is
            // LoginActivity and whose WebView has a URL, or until 20 seconds of wall time have
            // passed.
            while (!(current instanceof WebContentActivity && ((WebContentActivity) current).getWebView() != null
                    && ((WebContentActivity) current).getWebView().getUrl() != null
                    && current.getClass().getSimpleName().equals("LoginActivity")) && System.currentTimeMillis() < end) {
                // Each pass moves the main looper forward 100 ms so that delayed tasks fire, then
                // checks whether the current activity started another one.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                android.content.Intent next = shadowOf(current).getNextStartedActivity();
                if (next != null) {
                    // The started activity is built from the class named in the intent's component
                    // and becomes current. Earlier activities are left as they are.
                    Activity started = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    show(started, null);
                    current = started;
                }
                Thread.sleep(20);
            }
            // A timeout ends the loop without an error, so this check turns it into a failure that
            // names the last screen reached.
            if (!current.getClass().getSimpleName().equals("LoginActivity")) {
                throw new IllegalStateException("the login page was not reached; last screen " + current);
            }
        } finally {
            // Stopped even when the run fails, which frees the port.
            server.stop();
        }
    }

    private void show(Activity activity, Dialog dialog) throws Exception {
        // Idles first so that pending UI work is finished before the screen is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder("screen ").append(++screen).append(": ")
                .append(activity.getClass().getSimpleName());
        View view = activity.getWindow().getDecorView();
        if (dialog != null) {
            // Title and contents are looked up by the dialog layout's ids; either one may be
            // missing, and then prints as an empty string.
            TextView title = dialog.findViewById(R.id.dialog_title);
            TextView message = dialog.findViewById(R.id.dialog_contents);
            line.append(" | dialog: ").append(title == null ? "" : title.getText())
                    .append(" - ").append(message == null ? "" : message.getText());
            view = dialog.getWindow().getDecorView();
        }
        if (activity instanceof WebContentActivity) {
            SMCWebView webView = ((WebContentActivity) activity).getWebView();
            if (webView != null) {
                // Reports the URL Robolectric last recorded as loaded into the WebView.
                line.append(" | url: ").append(shadowOf(webView).getLastLoadedUrl());
            }
        }
        // Gives names such as 03-IntroActivity-dialog.png: the two-digit screen number, the
        // activity's simple name, and -dialog for a dialog's window.
        File png = new File(SCREENS, String.format("%02d-%s%s.png", screen, activity.getClass().getSimpleName(),
                dialog == null ? "" : "-dialog"));
        save(view, png);
        System.out.println(line + " | png: " + png.getPath());
    }

    private static void save(View view, File file) throws Exception {
        // A view not yet laid out (width 0) is measured at exactly 320 wide and at most 480 high,
        // then laid out and drawn at its measured size. That size is kept at least 1x1 because a
        // bitmap cannot have a zero dimension.
        int width = view.getWidth() > 0 ? view.getWidth() : 320;
        int height = view.getHeight() > 0 ? view.getHeight() : 480;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            width = Math.max(1, view.getMeasuredWidth());
            height = Math.max(1, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
