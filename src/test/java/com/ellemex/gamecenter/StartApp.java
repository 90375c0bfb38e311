package com.ellemex.gamecenter;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ellemex.gamecenter.datautil.DataCenter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** README's start command: the launcher intent on MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppTestSupport.startApp(false); // on a first run the guide is left with Back
		// A second of idle time lets the first answers fill the home list before it is drawn.
		AppTestSupport.idleFor(1000);
		View root = AppTestSupport.layout(activity);
		System.out.println(AppTestSupport.texts(root));
		// A 480 x 800 bitmap; the NATIVE graphics mode is needed for draw() to put real pixels in
		// it.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(DataCenter.getInstance().getAppObjList().size() > 0);
	}
}
