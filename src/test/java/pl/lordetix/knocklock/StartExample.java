/*
 * Runs the app as a launch would: StartActivity first, then the service it recorded, including its
 * start command. Each window in the shadow window manager is then measured, laid out at the origin
 * and drawn into a bitmap. The bitmap is written as a numbered PNG, and a line describing the
 * window is printed. Native graphics mode is what makes the drawing produce real pixels.
 */
package pl.lordetix.knocklock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start command's host: launches the launcher activity, runs the service it started, then prints
 * each window the app added and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StartActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        // The class comes from the recorded intent, so whichever service StartActivity chose is
        // the one run.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // Unlike the tests, this also delivers onStartCommand, with flags 0 and start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        // Runs what is already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File("target/screens");
        dir.mkdirs();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int n = 0;
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // A positive size is measured exactly; MATCH_PARENT and WRAP_CONTENT are negative and
            // are measured unbounded.
            view.measure(View.MeasureSpec.makeMeasureSpec(params.width, params.width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(params.height, params.height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
            // Laying out gives the view the measured size that the bitmap and the printed line
            // use.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Files are numbered from 1 in the order the windows were added.
            File png = new File(dir, "window" + ++n + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window " + n + ": " + view.getClass().getSimpleName() + " type=" + params.type
                    + " x=" + params.x + " y=" + params.y + " width=" + view.getWidth() + " height=" + view.getHeight() + " -> " + png);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
