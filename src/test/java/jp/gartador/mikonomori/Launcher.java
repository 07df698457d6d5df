/*
 * Reuses PointFragmentTest's startApi and launch, then lays out the window's root view at the
 * display size by hand and dumps it as text and as a PNG. The qualifiers fix a 360x640dp hdpi
 * screen, so at density 1.5 widthPixels and heightPixels come to 540 and 960.
 */
package jp.gartador.mikonomori;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import jp.gartador.mikonomori.fragment.point.PointFragmentTest;

/**
 * Starts the app as Android's launcher does, against the API stand-in answering from stubs/api,
 * prints the views of the point screen and writes it to target/point_screen.png. Not part of the
 * test suite: run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        // startApi binds the port named in api_base_url, so the app's requests are answered from
        // the files under stubs/api.
        HttpServer server = PointFragmentTest.startApi(Paths.get("stubs/api"));
        try {
            View screen = PointFragmentTest.launch().getWindow().getDecorView();
            int width = screen.getResources().getDisplayMetrics().widthPixels;
            int height = screen.getResources().getDisplayMetrics().heightPixels;
            // Measuring and laying out with EXACTLY specs gives every view a real size before
            // print reads getWidth and getHeight and draw paints it.
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, width, height);
            print(screen, "");

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/point_screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/point_screen.png");
        } finally {
            // Stopping with no delay in finally frees the port even when a step above throws.
            server.stop(0);
        }
    }

    /** One line a view: class, id name, text, size and visibility. */
    static void print(View view, String indent) {
        // Views without an id print "-" because getResourceEntryName needs a real resource id.
        String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + " " + text + " " + view.getWidth() + "x" + view.getHeight() + " " + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of the tree indents its children two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
