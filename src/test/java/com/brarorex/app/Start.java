/*
 * main runs the single launch test through JUnitCore, so the @RunWith runner sets up the app; it
 * then prints any failure traces and exits with 0 on success or 1 on failure. launch resolves the
 * activity that answers MAIN/LAUNCHER in the app's own package and builds it with its intent. It
 * prints every visible non-empty text, then measures, lays out and draws the window at 480×800
 * into a PNG.
 */
package com.brarorex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the manifest's LAUNCHER activity as a phone does, with BraroRexApp as
 * the application, prints the texts on screen and saves the screen to target/start-screen.png.
 * Run by `mvn -q test-compile exec:java@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // runClasses honours @RunWith, so the test runs under Robolectric even when started from a
        // plain main.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code lets a build script tell whether the launch succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; if none matches, get(0) throws and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // The class name set here points the intent at the resolved component explicitly.
        Activity activity = Robolectric.buildActivity(cls, intent.setClassName(info.activityInfo.packageName, cls.getName()))
                .setup().get();
        System.out.println("Started " + cls.getName() + " in " + activity.getApplication().getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // An exact 480×800 measure and layout fixes the screenshot size, whatever the default
        // display size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Whole subtrees that are invisible or gone are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
