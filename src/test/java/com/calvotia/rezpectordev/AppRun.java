/*
 * Builds HomeActivity through Robolectric's full lifecycle, walks the decor view tree to print
 * every shown TextView, then draws the root into a bitmap of its laid-out size and saves it as a
 * PNG. Native graphics mode is what makes the draw produce real pixels.
 */
package com.calvotia.rezpectordev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does: launches the launcher screen, prints the texts it shows and
 * writes a picture of it to target/app.png. Run by README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun
{
    @Test
    public void run() throws Exception
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        print(root);
        // setup() has already run layout, so the size is non-zero here; a zero width or height
        // would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/app.png"))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/app.png");
    }

    private static void print(View view)
    {
        // isShown skips text hidden by the view or any ancestor. The walk is depth-first in child
        // order, so texts print in tree order.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
