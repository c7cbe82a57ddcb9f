/*
 * Robolectric tests that drive CuterBitmap as an app would. Most tests give the view a source, lay
 * it out at 1080x1500 through show, send it synthetic touches through touch, drag and pinch, and
 * then check the result. They read it from the calls Robolectric records on a canvas, or from
 * getBitmap. Because frame and pictureBounds pick drawn rects by position, they depend on the
 * order in which the view draws. Expected numbers are worked from the constants S, L and T.
 */
package com.example.cuter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Drives the view as an app does, on a 1080x1500 screen. A 2080x1560 picture is decoded at half
 * size and shown 1040x780 at (20, 360); its first frame is a 346.67 square at (366.67, 576.67).
 */
@RunWith(RobolectricTestRunner.class)
public class CuterBitmapTest {

	/**
	 * S is a third of the 1040 shown width, 1040 / 3 = 346.67. L = 540 - 173.33 = 366.67 and T =
	 * 750 - 173.33 = 576.67, which places a square of side S centred on the view's centre (540,
	 * 750).
	 */
	private static final float S = 1040 / 3f, L = 540 - S / 2, T = 750 - S / 2;

	/**
	 * The JUnit rule holds the generated pictures and deletes them after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test gets a freshly set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private String picture(int w, int h) throws Exception {
		File file = dir.newFile();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		return "file://" + file.getPath();
	}

	/**
	 * Leaves the view unmeasured, so tests can change settings such as setRoundSize before show
	 * lays it out.
	 */
	private CuterBitmap view(String uri) {
		CuterBitmap view = new CuterBitmap(activity);
		view.setSource(uri);
		return view;
	}

	/**
	 * Measures with EXACTLY specs so the view is exactly 1080x1500 whatever it asks for, which
	 * fixes every expected coordinate.
	 */
	private static CuterBitmap show(CuterBitmap view) {
		view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1500, MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1500);
		return view;
	}

	/**
	 * The canvas has no bitmap behind it. Robolectric's shadow only records each draw call, which
	 * the assertions then read back.
	 */
	private static ShadowCanvas draw(CuterBitmap view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return Shadows.shadowOf(canvas);
	}

	/**
	 * Relies on the border being the last rect drawn. onDrawUsesTheChosenLook checks this through
	 * the border paint.
	 */
	private static RectF frame(CuterBitmap view) {
		return draw(view).getLastDrawnRect().rect;
	}

	/** The picture's bounds, read off the shaded strips above and below the frame. */
	private static RectF pictureBounds(CuterBitmap view) {
		// Index 1 must be the strip above the frame and index 3 the strip below it. Their outer
		// edges then give the picture's left, top, right and bottom.
		ShadowCanvas canvas = draw(view);
		RectF top = canvas.getDrawnRect(1).rect;
		return new RectF(top.left, top.top, top.right, canvas.getDrawnRect(3).rect.bottom);
	}

	private static void touch(CuterBitmap view, int action, float x, float y) {
		// A single-pointer event with down and event time 0 and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void drag(CuterBitmap view, float x, float y, float dx, float dy) {
		// Only one MOVE is sent, so the view judges the whole offset as one step. The tests that
		// expect a refused step rely on this.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Two fingers on a horizontal line through the view's centre, from apart to then apart. */
	private static void pinch(CuterBitmap view, float apart, float then) {
		// The first finger goes down at the left finger's spot. fingers then adds the second
		// finger, and both move together.
		touch(view, MotionEvent.ACTION_DOWN, 540 - apart / 2, 750);
		fingers(view, MotionEvent.ACTION_POINTER_2_DOWN, apart);
		fingers(view, MotionEvent.ACTION_MOVE, then);
		touch(view, MotionEvent.ACTION_UP, 540 - then / 2, 750);
	}

	/**
	 * With apart 400, the two pointers sit at x = 540 - 200 = 340 and 540 + 200 = 740. Their ids
	 * are 0 and 1, so the view can track them across events.
	 */
	private static void fingers(CuterBitmap view, int action, float apart) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(),
				new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			coords[i].x = 540 + (i - 0.5f) * apart;
			coords[i].y = 750;
		}
		// After the pointers come meta and button state 0, x and y precision 1, then device id,
		// edge flags, source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1,
				1, 0, 0, 0, 0));
	}

	/**
	 * The tolerance of 0.1 absorbs float rounding in the thirds, and the message shows the whole
	 * rect.
	 */
	private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
		String text = rect.toString();
		assertEquals(text, left, rect.left, 0.1f);
		assertEquals(text, top, rect.top, 0.1f);
		assertEquals(text, right, rect.right, 0.1f);
		assertEquals(text, bottom, rect.bottom, 0.1f);
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Comparing "WxH" strings makes a failure show both sizes at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private static void assertCutFrom(int x, int y, Bitmap crop) {
		// Robolectric's shadow records the x and y given to Bitmap.createBitmap, which gives the
		// crop's origin in the decoded bitmap.
		assertEquals(x + "," + y, Shadows.shadowOf(crop).getCreatedFromX() + ","
				+ Shadows.shadowOf(crop).getCreatedFromY());
	}

	@Test
	public void pictureFromPathIsFittedAndFramed() throws Exception {
		CuterBitmap view = show(view(picture(2080, 1560)));

		// The view is measured, so the 2080x1560 file is decoded at half size, 1040x780. That
		// fills the 1040 width inside margins of 20, and (1500 - 780) / 2 = 360 centres it
		// vertically.
		assertTrue(draw(view).getDescription().contains("inSampleSize=2"));
		assertRect(20, 360, 1060, 1140, pictureBounds(view));
		assertRect(L, T, L + S, T + S, frame(view));

		// Too tall for the width, it is fitted to the height, keeping its aspect.
		assertRect(175, 20, 905, 1480, pictureBounds(show(view(picture(1000, 2000)))));
	}

	@Test
	public void pictureFromResourceIsFittedAndFramed() {
		CuterBitmap view = new CuterBitmap(activity);
		view.setSource(android.R.drawable.ic_menu_gallery);
		show(view);

		// These bounds show the resource picture shown square at 1040x1040, at top (1500 - 1040) /
		// 2 = 230.
		assertRect(20, 230, 1060, 1270, pictureBounds(view));
		assertRect(L, T, L + S, T + S, frame(view));
	}

	@Test
	public void changeSourceReplacesThePictureAndRecentresTheFrame() throws Exception {
		CuterBitmap view = new CuterBitmap(activity);
		view.setSource(android.R.drawable.ic_menu_gallery);
		show(view);
		// This moves the frame off centre, so the next assertion shows that changeSource puts it
		// back.
		drag(view, 540, 750, 50, 50);

		view.changeSource(picture(2080, 1560));
		assertRect(20, 360, 1060, 1140, pictureBounds(view));
		assertRect(L, T, L + S, T + S, frame(view));

		view.changeSource(android.R.drawable.ic_menu_gallery);
		assertRect(20, 230, 1060, 1270, pictureBounds(view));
	}

	@Test
	public void getBitmapCutsThePictureUnderTheFrame() throws Exception {
		CuterBitmap view = show(view(picture(2080, 1560)));
		// Two fingers leave a rectangle frame as it is.
		pinch(view, 400, 600);
		Bitmap crop = view.getBitmap();

		// The display is 1:1 with the half-size decode. So the frame maps to 366.67 - 20 = 346.67
		// and 576.67 - 360 = 216.67, which truncate to 346 and 216.
		assertSize(346, 346, crop);
		assertCutFrom(346, 216, crop);
	}

	@Test
	public void getBitmapIsNullWithoutAPicture() {
		assertNull(show(new CuterBitmap(activity)).getBitmap());
		assertNull(show(view("file:///no/such/picture.png")).getBitmap());
	}

	@Test
	public void dragMovesTheFrame() throws Exception {
		CuterBitmap view = show(view(picture(2080, 1560)));
		drag(view, 540, 750, 50, -50);

		assertRect(L + 50, T - 50, L + S + 50, T + S - 50, frame(view));
	}

	@Test
	public void handleResizesTheFrameFromItsSide() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRoundSize(30);
		show(view);
		// The first drag pulls the bottom-right handle, moving the right side by 100 and the
		// bottom by 50. The second drag pulls the middle of the left side out by 100.
		drag(view, L + S, T + S, 100, 50);
		drag(view, L, T + S / 2, -100, 0);

		assertRect(L - 100, T, L + S + 100, T + S + 50, frame(view));
	}

	@Test
	public void stepsThatWouldLeaveThePictureAreDropped() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRoundSize(30);
		show(view);
		// Each drag is refused whole rather than clamped. The left edge would reach 366.67 - 400 <
		// 20. The bottom would reach 923.33 + 300 > 1140, and the top would reach 576.67 - 300 <
		// 360.
		drag(view, 540, 750, -400, 0);
		drag(view, L + S, T + S, 0, 300);
		drag(view, L, T, 0, -300);

		assertRect(L, T, L + S, T + S, frame(view));
	}

	@Test
	public void handleKeepsEachSideAtLeastTwiceItsRange() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRoundBitmap(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
		show(view);
		// With a 60-pixel handle bitmap, a width of 59 is refused, while the next drag leaves a
		// height of 61 and is kept.
		drag(view, L, T + S / 2, S - 59, 0);
		drag(view, L + S / 2, T, 0, S - 61);

		assertRect(L, T + S - 61, L + S, T + S, frame(view));
	}

	@Test
	public void zoomOffKeepsTheFrameSize() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRoundSize(30);
		view.setZoom(false);
		show(view);
		// With zoom off, the corner drag neither grows nor moves the frame.
		drag(view, L + S, T + S, 100, 100);

		assertRect(L, T, L + S, T + S, frame(view));
	}

	@Test
	public void presetFrameIsCutDownToThePicture() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setBorderWH(600, 2000);
		show(view);

		// The width of 600 is kept and centred at (1080 - 600) / 2 = 240. The height of 2000 is
		// cut to the picture's 360 to 1140.
		assertRect(240, 360, 840, 1140, frame(view));
	}

	@Test
	public void circleIsDraggedPinchedAndCutOutRound() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRadius(150, 100);
		show(view);
		// The pinch widens the fingers from 200 to 300, so the radius grows 150 × 1.5 = 225. The
		// drag then moves the centre to (640, 750).
		pinch(view, 200, 300);
		drag(view, 540, 750, 100, 0);

		ShadowCanvas.CirclePaintHistoryEvent circle = draw(view).getDrawnCircle(0);
		assertEquals(225, circle.radius, 0.1f);
		assertRect(415, 525, 865, 975, new RectF(circle.centerX - 225, circle.centerY - 225,
				circle.centerX + 225, circle.centerY + 225));
		Bitmap crop = view.getBitmap();
		assertSize(450, 450, crop);
		// ARGB_8888 gives the round crop an alpha channel.
		assertEquals(Bitmap.Config.ARGB_8888, crop.getConfig());
	}

	@Test
	public void circleStaysWithinItsMinimumAndThePicture() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setRadius(1000, 100);
		show(view);
		// The asked radius of 1000 is cut to 390, half the 780 shown height.
		assertEquals(390, draw(view).getDrawnCircle(0).radius, 0.1f);

		view = view(picture(2080, 1560));
		view.setRadius(150, 100);
		show(view);
		// The first pinch would give 150 / 2 = 75, which is below the 100 passed to setRadius. The
		// second would give 150 × 3 = 450, which is above 390. Both are refused.
		pinch(view, 300, 150);
		pinch(view, 200, 600);
		assertEquals(150, draw(view).getDrawnCircle(0).radius, 0.1f);
	}

	@Test
	public void movePicDragsThePictureUnderTheFrame() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setMovePic(true);
		show(view);
		drag(view, 540, 750, -100, -50);

		assertRect(L, T, L + S, T + S, frame(view));
		// The picture moves left 100 and up 50 under the fixed frame, so the crop origin becomes
		// 346 + 100 = 446 and 216 + 50 = 266.
		assertCutFrom(446, 266, view.getBitmap());
	}

	@Test
	public void movedPictureNeverUncoversTheFrame() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setMovePic(true);
		show(view);
		// Moving the picture right 400 would put its left edge at 420, past the frame's 366.67.
		// Moving it up 600 would lift its bottom to 540, above the frame's 923.33. Both moves are
		// refused, so the origin stays where it started.
		drag(view, 540, 750, 400, 0);
		drag(view, 540, 750, 0, -600);

		assertCutFrom(346, 216, view.getBitmap());
	}

	@Test
	public void converTurnsThePictureAndCutsTheFrame() throws Exception {
		CuterBitmap view = view(picture(2080, 2920));
		view.setBorderWH(1000, 1400);
		show(view);
		view.conver();

		// The expected height means the turned picture lies 1460 by 1040 and is fitted to the 1040
		// width. That gives 1040 × 1040 / 1460 ≈ 740.8 and a top of about 379.6.
		float height = 1040 * 1040 / 1460f, top = (1500 - height) / 2;
		assertRect(20, top, 1060, top + height, pictureBounds(view));
		// The frame keeps its 1000 width centred from 40 to 1040, and its height is cut to the
		// turned picture's.
		assertRect(40, top, 1040, top + height, frame(view));
	}

	@Test
	public void onDrawUsesTheChosenLook() throws Exception {
		CuterBitmap view = view(picture(2080, 1560));
		view.setBgColor("#102030");
		view.setBorderColor(Color.GREEN);
		view.setBorderSize(7);
		view.setRoundColor("#0000ff");
		view.setRoundSize(20);
		show(view);

		ShadowCanvas canvas = draw(view);
		// The background fill must be the first call drawn.
		assertTrue(canvas.getDescription().startsWith("draw color " + Color.parseColor("#102030")));
		assertEquals(Color.GREEN, canvas.getLastDrawnRect().paint.getColor());
		assertEquals(7, canvas.getLastDrawnRect().paint.getStrokeWidth(), 0);
		// One handle circle is drawn per corner. The fourth, at index 3, sits on the bottom-right
		// corner.
		assertEquals(4, canvas.getCirclePaintHistoryCount());
		ShadowCanvas.CirclePaintHistoryEvent corner = canvas.getDrawnCircle(3);
		assertEquals(Color.BLUE, corner.paint.getColor());
		assertEquals(20, corner.radius, 0);
		assertEquals(L + S, corner.centerX, 0.1f);
		assertEquals(T + S, corner.centerY, 0.1f);

		view.setRoundBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		// A handle bitmap is drawn centred on its corner, offset by half its 40 pixels. The
		// recorded text has whole coordinates, so (int) 693.33 = 693 and (int) 903.33 = 903.
		assertTrue(draw(view).getDescription().contains("at (" + (int) (L + S - 20) + ","
				+ (int) (T + S - 20) + ")"));
	}

	@Test
	public void attributeSetConstructorsGiveTheSameView() throws Exception {
		String uri = picture(2080, 1560);
		for (CuterBitmap view : new CuterBitmap[] {
				new CuterBitmap(activity, Robolectric.buildAttributeSet().build()),
				new CuterBitmap(activity, Robolectric.buildAttributeSet().build(), 0) }) {
			view.setSource(uri);
			show(view);

			ShadowCanvas canvas = draw(view);
			assertRect(L, T, L + S, T + S, canvas.getLastDrawnRect().rect);
			// An empty attribute set leaves the defaults in place: a red border, 3 pixels wide.
			assertEquals(Color.RED, canvas.getLastDrawnRect().paint.getColor());
			assertEquals(3, canvas.getLastDrawnRect().paint.getStrokeWidth(), 0);
			assertSize(346, 346, view.getBitmap());
		}
	}
}
