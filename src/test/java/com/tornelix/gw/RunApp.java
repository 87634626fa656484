/*
 * A command-line entry point runs this class's single test through JUnitCore and turns its outcome
 * into the exit code. The test points the service URLs at a fresh stub and starts the first
 * activity. follow then keeps building each activity the previous one handed over to, until one
 * stays open. printScreen prints that screen's visible texts.
 */
package com.tornelix.gw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.tornelix.gw.common.AppConstants;
import com.tornelix.stub.RideServiceStub;

/**
 * Starts the ride-service stand-in and the app under Robolectric: the launcher activity (or the one named by
 * -Dapp.activity), follows the screens it hands over to, and prints the screen it reaches. Run by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        // A non-empty first argument becomes the app.activity property that start reads.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("app.activity", args[0]);
        }
        Result result = JUnitCore.runClasses(RunApp.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        // The exit code is 0 only when the test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        RideServiceStub service = RideServiceStub.start(0);
        AppConstants.RIDE_SERVICE_URL = service.baseUrl() + "/RideService.asmx";
        AppConstants.GOOGLE_API_BASE = service.baseUrl();
        String name = System.getProperty("app.activity", "");
        // An unknown class name throws ClassNotFoundException and fails the test.
        Class<?> first = Class.forName(name.isEmpty() ? "com.tornelix.gw.activity.StartActivity" : name);
        // The component uses the package com.tornelix.companycar, which differs from the Java
        // package of the activities.
        System.out.println(printScreen(follow(new Intent().setClassName("com.tornelix.companycar", first.getName()))));
        service.stop();
    }

    /** Starts the activity of the intent and each one it hands over to while it finishes itself. */
    static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("started " + cls.getSimpleName());
            // Advances the main looper by five seconds so delayed posts run before the hand-over
            // is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The walk continues only when the activity finished itself. An activity that starts
            // another but stays open ends the walk and is returned, as does a finishing activity
            // with no started intent.
            intent = activity.isFinishing() ? next : null;
        }
        return activity;
    }

    /** The activity, its title and the texts a person sees on it. */
    static String printScreen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("screen: ").append(activity.getClass().getSimpleName()).append('\n');
        sb.append("title: ").append(activity.getTitle()).append('\n');
        appendTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void appendTexts(View view, StringBuilder sb) {
        // A hidden view hides its whole subtree, so returning here skips all its children.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), sb);
            }
        }
    }
}
