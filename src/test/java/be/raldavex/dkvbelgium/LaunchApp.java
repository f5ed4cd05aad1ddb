/*
 * Launches DrawerActivity_ with no sign-in step, follows it to LoginActivity_, and prints the stub
 * server's URL, the screen's class and title, and the screen's visible text. print walks the view
 * tree depth first, skipping hidden subtrees.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app from its manifest under Robolectric, with the server
 * replacement running, and prints the screen it reaches. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void launch() {
        Activity drawer = host.launch(DrawerActivity_.class).get();
        // Without a sign-in, the drawer is expected to start the login screen.
        Activity screen = TestHost.next(drawer, LoginActivity_.class).get();
        System.out.println("Server: " + host.server().url());
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint; an empty field shows its hint in brackets, and with no hint it
            // yields an empty string and prints nothing.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
