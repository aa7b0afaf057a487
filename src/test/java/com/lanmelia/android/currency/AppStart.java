package com.lanmelia.android.currency;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: starts CurrencyActivity, lets it run, prints the texts on the
 * screen and writes target/screenshot.png; -Dapp.tab=News or Converter opens that tab first. Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		CurrencyActivity activity = AppRunner.start().get();
		if (System.getProperty("app.tab") != null) {
			activity.mainController.switchToTab(MainController.Tab.valueOf(System.getProperty("app.tab")));
		}
		AppRunner.runFor(Long.getLong("app.seconds", 5) * 1000);
		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen texts: " + AppRunner.shownTexts(decor));

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
