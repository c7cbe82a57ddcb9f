package com.example.cuter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, no test: Robolectric plays the phone and this class the app. Run it with
 * mvn -B test -Dtest=CropExample [-Dimage=/path/to/picture].
 */
@RunWith(RobolectricTestRunner.class)
public class CropExample {

	@Test
	public void crop() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CuterBitmap cuter = new CuterBitmap(activity);
		cuter.setRoundSize(30);
		cuter.setBorderWH(400, 300);
		String image = System.getProperty("image");
		if (image != null) {
			cuter.setSource(Uri.fromFile(new File(image)).toString());
		} else {
			cuter.setSource(android.R.drawable.ic_menu_gallery);
		}
		cuter.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1500, MeasureSpec.EXACTLY));
		cuter.layout(0, 0, 1080, 1500);

		Bitmap before = cuter.getBitmap();
		if (before == null) {
			System.out.println("no picture to crop: " + image);
			return;
		}
		System.out.println("crop before the drag: " + before.getWidth() + "x" + before.getHeight());
		// The frame is centred, so its bottom-right corner lies half the crop off the centre.
		float x = 540 + before.getWidth() / 2f, y = 750 + before.getHeight() / 2f;
		cuter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			cuter.dispatchTouchEvent(MotionEvent.obtain(0, step * 16, MotionEvent.ACTION_MOVE,
					x + step * 10, y + step * 10, 0));
		}
		cuter.dispatchTouchEvent(MotionEvent.obtain(0, 176, MotionEvent.ACTION_UP, x + 100,
				y + 100, 0));
		Bitmap after = cuter.getBitmap();
		System.out.println("crop after the drag: " + after.getWidth() + "x" + after.getHeight());
	}
}
