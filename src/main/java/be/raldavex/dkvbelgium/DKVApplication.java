/*
 * Runs at process start to record the application instance for static lookup and to set up the
 * image loading that the rest of the app and the navigation drawer share. The string resources and
 * the DKVTracking and UserManager beans are injected into fields by the subclass that
 * AndroidAnnotations generates from @EApplication.
 */
package be.raldavex.dkvbelgium;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.res.StringRes;

/**
 * The application. onCreate sets up the image loading that the screens rely on.
 */
@EApplication
public class DKVApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static DKVApplication instance;

    /**
     * Filled by the generated subclass from the string resource with the same name as the field.
     */
    @StringRes
    String beacon_uuid;
    @StringRes
    String authentication_error_dialog_title;
    @StringRes
    String authentication_error_dialog_message;
    @StringRes
    String ok;
    @StringRes
    String office_beacon;
    @StringRes
    String agency_beacon;

    @Bean
    DKVTracking tracking;

    @Bean
    UserManager userManager;

    public static DKVApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first, so code running from here on can reach the application through getInstance.
        instance = this;
        super.onCreate();

        // Universal Image Loader serves ImageLoader.getInstance().displayImage everywhere in the
        // app, and the drawer header's profile picture given by URL.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The drawer library loads URL images through this hook, and both methods forward to the
        // same Universal Image Loader singleton set up on the line above, so the drawer uses the
        // same configuration.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                // The placeholder and tag are not used. Only the URI, as a string, is passed on.
                ImageLoader.getInstance().displayImage(uri.toString(), imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                // Stops a pending load for this view, so a late result is not shown in it.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });
    }
}
