/*
 * Renders the home screen once, outside the assertions: Main is set up with the stub running, and
 * its decor view is laid out at a fixed 480 by 800 pixels. The view's visible texts are then
 * printed, and the same view is drawn into a PNG.
 */
package com.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.AppTestRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.DealerServiceStub;

/**
 * The app's start (not part of the test run): starts the stand-in of stubs/, then the app as Android does
 * (the Application named in the manifest, then the launcher activity), prints the home screen's visible
 * texts and writes target/home.png. Run with: mvn -q test -Dtest=StartApp -Dtest.output.to.file=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestRule.startStub();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View root = main.getWindow().getDecorView();
        // Measured and laid out by hand because no real window sizes the view, and drawing needs a
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Home screen:");
        print(root);
        // ARGB_8888 at the layout's size, so the drawing fills the bitmap; PNG is lossless and
        // ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Stops the stub so its server does not outlive the run.
        DealerServiceStub.stop();
    }

    /**
     * Walks the tree depth-first, skipping any view that is not VISIBLE together with all its
     * children, and prints each non-empty text indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
