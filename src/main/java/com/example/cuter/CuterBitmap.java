/*
 * Shows one picture, decoded and scaled to fit the view less a margin, and lets the user mark a
 * crop region with a rectangular frame or a circle, or drag the picture under a fixed frame, then
 * returns that region as a bitmap. The first onMeasure records the view size and calls changePic,
 * which decodes the source and hands over to readyParame to centre the picture and frame.
 * resetData then copies the frame into the data array that onDraw paints from. onTouchEvent moves
 * or resizes the frame, or the picture, through the shared fields left, top, border_w, border_h,
 * radius and pic_left, pic_top, undoing any step that leaves the allowed bounds. Most setters only
 * store values that a later changePic, conver or draw reads.
 */
package com.example.cuter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import java.io.InputStream;

public class CuterBitmap extends View {

	// 背景画笔
	private Paint bgPaint = null;
	// 圆角画笔
	private Paint paint = null;
	// 直线画笔
	private Paint linePaint = null;
	// 图片上坐标
	private float pic_top;
	// 可移动的右边界
	private float max_right;
	// 可移动的下边界
	private float max_bottom;
	// 图片左坐标
	private float pic_left;
	// 边界宽
	private float border_w;
	// 边界高
	private float border_h;
	// 正方形左坐标
	private float left;
	// 正方形上坐标
	private float top;
	// 控件宽
	private float view_w;
	// 控件高
	private float view_h;
	// 图片边距
	private int pic_margin = 20;
	// 存储坐标数据
	private float[][] data = new float[6][4];
	// 正方形移动
	private boolean moving;
	// 足点移动
	private int vertexMove;
	// 放大
	private boolean pinching;
	// 是否移动图片
	private boolean move_pic;
	// 圆形半径
	private float radius;
	// 切出最小半径(px)
	private int min_radius = 100;
	// 圆角大小(px)，也是拖动的感应范围
	private int round = 0;
	// round bitmap
	private Bitmap round_bp;
	// 是否可以缩放
	private boolean zoom = true;
	// 背景颜色
	private int bg_color = Color.BLACK;
	// 源bitmap
	private Bitmap src;
	// bitmap资源id
	private int bm_id;
	// bitmap路径
	private String bm_path;
	// 上次触摸X坐标
	private float dis1 = 0;
	// 上次触摸Y坐标
	private float dis2 = 0;
	// 移动差值
	private float dis3x = 0;
	private float dis3y = 0;
	// 第二个手指按下时两指的差值
	private float down_dx;
	private float down_dy;
	// 两指距离与缩放比例
	private float last_distance, distance, scaling;

	public CuterBitmap(Context context) {
		super(context);
		initPaint();
	}

	/**
	 * Builds the three paints before any draw: bgPaint is a translucent black for the shade strips
	 * outside a rectangular frame, paint fills the corner handles, and linePaint strokes the frame
	 * or circle and is also passed when drawing the picture.
	 */
	private void initPaint() {
		bgPaint = new Paint();
		bgPaint.setColor(Color.argb(96, 0, 0, 0));

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.RED);
		linePaint.setAntiAlias(true);
	}

	public CuterBitmap(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CuterBitmap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// view_w starts at 0, so the picture is decoded once, at the first measure, and later
		// measures with another size keep the old layout; source, radius, frame size and move mode
		// set before this are picked up here, later ones only through changeSource or conver.
		if (view_w == 0) {
			view_w = MeasureSpec.getSize(widthMeasureSpec);
			view_h = MeasureSpec.getSize(heightMeasureSpec);

			changePic();
		}
	}

	private void changePic() {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass only reads the image size; a resource id above 0 wins over a path,
			// and changeSource(String) clears it, so the source named last is shown.
			if (bm_id > 0) {
				BitmapFactory.decodeResource(getResources(), bm_id, options);
			} else if (bm_path != null) {
				try (InputStream in = getContext().getContentResolver()
						.openInputStream(Uri.parse(bm_path))) {
					BitmapFactory.decodeStream(in, null, options);
				}
			}

			// 图片需要缩放的最小显示尺寸
			float showW = view_w - pic_margin * 2;
			// The picture is fitted to the view width less pic_margin on each side, keeping its
			// aspect. Example: a 1080 wide view and a 4000x3000 image give 1040x780. A picture too
			// tall for that is fitted to the view height instead.
			float showH = options.outHeight * showW / options.outWidth;
			// 图片不需要填充整个空间
			float maxH = view_h - pic_margin * 2;
			if (showH > maxH) {
				showW = showW * maxH / showH;
				showH = maxH;
			}
			// The sample size is the shrink ratio rounded to a whole number; in the example above
			// both ratios are about 3.85, so 4 is requested, and the matrix below then scales the
			// decoded result to exactly showW by showH.
			int inSampleSize = Math.round(Math.max(options.outWidth / showW,
					options.outHeight / showH));

			options.outWidth = (int) showW;
			options.outHeight = (int) showH;
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			if (bm_id > 0) {
				bitmap = BitmapFactory.decodeResource(getResources(), bm_id,
						options);
			} else if (bm_path != null) {
				try (InputStream in = getContext().getContentResolver()
						.openInputStream(Uri.parse(bm_path))) {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				}
			}

			// If no source is set or decoding fails, bitmap is null here and the call throws; the
			// exception is caught and printed and src keeps its previous picture.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(showW / width, showH / height);
			src = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			readyParame();
		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (src != null) {
				src.recycle();
				src = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres the picture and the frame in the view and fills data for onDraw and the touch
	 * bounds. Rows 0 to 3 are the left, top, right and bottom shade strips around a rectangular
	 * frame, row 4 is the frame itself, and row 5 holds the circle centre in columns 0 and 1 and,
	 * when the picture moves, its lowest allowed left and top in columns 2 and 3.
	 */
	private void readyParame() {
		float img_w = src.getWidth();
		float img_h = src.getHeight();
		// 图片左坐标
		pic_left = (view_w - img_w) / 2;
		// 图片上坐标
		pic_top = (view_h - img_h) / 2;
		// 切图圆形
		if (radius > 0) {
			// 半径大于图片较小的值的1/2
			int min = Math.min((int) img_w / 2, (int) img_h / 2);
			// A circle never outgrows the picture: with a 1040x780 picture a requested radius of
			// 500 is cut to 390 and the frame becomes a 780 px square.
			if (radius > min) {
				radius = min;
			}
			border_h = border_w = radius * 2;
		} else {
			// Without a size from setBorderWH the frame is a square a third of the picture width,
			// about 346 px for a 1040 wide picture; a given size is only clamped to the picture,
			// each side on its own.
			if (border_w == 0) {
				border_h = border_w = img_w / 3;
			} else {
				border_w = border_w > img_w ? img_w : border_w;
				border_h = border_h > img_h ? img_h : border_h;
			}
			data[4][0] = left;
			data[4][1] = top;
			data[4][2] = left + border_w;
			data[4][3] = top + border_h;
		}

		// 正方形左坐标
		left = (view_w - border_w) / 2;
		// 正方形上坐标
		top = (view_h - border_h) / 2;

		// When the picture moves, the frame stays fixed and these are the smallest pic_left and
		// pic_top that still keep the frame covered. Example: frame left 320, width 400 and a 1040
		// wide picture give -320, so pic_left may range from -320 to 320.
		if (move_pic) {
			data[5][2] = left + border_w - img_w;
			data[5][3] = top + border_h - img_h;
		} else {
			// 右边界
			max_right = pic_left + img_w;
			// 下边界
			max_bottom = pic_top + img_h;

			// The outer edges of the shade strips depend only on the picture, so they are set here
			// once; resetData updates the inner edges that follow the frame.
			if (radius == 0) {
				data[0][0] = pic_left;
				data[1][0] = pic_left;
				data[1][1] = pic_top;
				data[1][2] = max_right;
				data[2][2] = max_right;
				data[3][0] = pic_left;
				data[3][2] = max_right;
				data[3][3] = max_bottom;
			}
		}
		resetData();
	}

	/**
	 * Copies the frame position into data after every layout or frame drag and asks for a redraw;
	 * in circle mode only the centre is written, since onDraw draws the circle from it and radius.
	 */
	private void resetData() {
		if (radius > 0) {
			data[5][0] = left + radius;
			data[5][1] = top + radius;
		} else {
			data[0][1] = top;
			data[0][2] = left;
			data[0][3] = top + border_h;
			data[1][3] = top;
			data[2][0] = left + border_w;
			data[2][1] = top;
			data[2][3] = top + border_h;
			data[3][1] = top + border_h;
			data[4][0] = left;
			data[4][1] = top;
			data[4][2] = left + border_w;
			data[4][3] = top + border_h;
		}

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dis1 = e.getX();
			dis2 = e.getY();
			// When the picture moves, a press only records the start point and never selects the
			// frame or a handle.
			if (!move_pic) {
				// 在正方形里面
				if (dis1 > left + 6
						&& dis1 < left + border_w - 6
						&& dis2 > top + 6
						&& dis2 < top + border_h - 6) {
					// 作用于正方形
					moving = true;
				} else {
					// 作用于四个倒角
					if (zoom) {
						// Outside the frame a press is matched to a handle within round px of a
						// corner or edge: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left,
						// 5 top, 6 right, 7 bottom, 8 left. The tests are strict, so with round 0
						// no handle is ever hit and the frame can only be dragged.
						if (dis1 > left + border_w - round
								&& dis1 < left + border_w + round) {
							if (dis2 > top - round
									&& dis2 < top + round) {
								vertexMove = 2;
							} else if (dis2 > top + border_h - round
									&& dis2 < top + border_h + round) {
								vertexMove = 3;
							} else if (dis2 > top + round
									&& dis2 < top + border_h - round) {
								vertexMove = 6;
							}
						} else if (dis2 > top - round
								&& dis2 < top + round) {
							if (dis1 > left + round
									&& dis1 < left + border_w - round) {
								vertexMove = 5;
							} else if (dis1 > left - round
									&& dis1 < left + round) {
								vertexMove = 1;
							}
						} else if (dis1 > left - round
								&& dis1 < left + round) {
							if (dis2 > top + round
									&& dis2 < top + border_h - round) {
								vertexMove = 8;
							} else if (dis2 > top + border_h - round
									&& dis2 < top + border_h + round) {
								vertexMove = 4;
							}
						} else if (dis2 > top + border_h - round
								&& dis2 < top + border_h + round) {
							if (dis1 > left + round
									&& dis1 < left + border_w - round) {
								vertexMove = 7;
							}
						}
					} else {
						vertexMove = 0;
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A press that misses every handle leaves vertexMove and moving as they were, so this
			// reset is what stops the next press from reusing the last gesture.
			vertexMove = 0;
			moving = false;
			pinching = false;
			break;

		case MotionEvent.ACTION_POINTER_2_DOWN:
			pinching = true;
			// The finger distance when the second pointer lands is the base for the first pinch
			// step.
			down_dx = e.getX(0) - e.getX(1);
			down_dy = e.getY(0) - e.getY(1);
			last_distance = FloatMath.sqrt(down_dx * down_dx + down_dy * down_dy);
			break;

		case MotionEvent.ACTION_MOVE:
			// Pinch zoom only acts on a circle, after a second pointer went down, which sets
			// pinching and the starting finger distance; pinching stays set until the last finger
			// lifts.
			if (pinching && radius > 0 && e.getPointerCount() > 1) {// 双指缩放圆形
				dis3x = e.getX(0) - e.getX(1);
				dis3y = e.getY(0) - e.getY(1);
				distance = FloatMath.sqrt(dis3x * dis3x + dis3y * dis3y);
				// last_distance is replaced by distance after every move, so scaling is the step
				// since the last event. Example: fingers going from 200 to 220 px give scaling 1.1,
				// radius 100 to 110 and growth 10.
				scaling = distance / last_distance;
				float growth = radius * scaling - radius;
				radius = radius * scaling;
				border_h = border_w = radius * 2;
				// Shifting left and top by the growth keeps the centre still: radius 100 at left
				// 300 has centre 400, and after growth 10 the radius is 110 at left 290, centre
				// still 400, so data[5] needs no update here.
				left -= growth;
				top -= growth;

				// A step that would push the circle past the picture or below min_radius is undone
				// by dividing back and nothing is redrawn; last_distance still moves on, so the
				// next step is measured from here.
				if (left < pic_left || top < pic_top || left + border_w > max_right || top + border_h > max_bottom || radius < min_radius) {
					radius = radius / scaling;
					border_h = border_w = radius * 2;
					left += growth;
					top += growth;
				} else {
					invalidate();
				}
				last_distance = distance;
			} else if (move_pic) {
				// The picture follows the finger by the change since the last event, and a step is
				// undone whole when the picture would uncover the frame, keeping pic_left between
				// data[5][2] and left.
				dis3x = e.getX() - dis1;
				dis3y = e.getY() - dis2;

				pic_left += dis3x;
				pic_top += dis3y;
				if (pic_left > left || pic_top > top
						|| pic_left < data[5][2] || pic_top < data[5][3]) {
					pic_left -= dis3x;
					pic_top -= dis3y;
				} else {
					invalidate();
				}
			} else {
				if (moving) {
					dis3x = e.getX() - dis1;
					dis3y = e.getY() - dis2;

					left += dis3x;
					top += dis3y;
					// The bounds test is strict, so a drag never lets the frame reach a picture
					// edge; a step that would cross one is undone whole rather than clamped, and
					// the frame stays put.
					if (left > pic_left && top > pic_top
							&& left + border_w < max_right
							&& top + border_h < max_bottom) {
						resetData();
						invalidate();
					} else {
						left -= dis3x;
						top -= dis3y;
					}
				} else {
					if (vertexMove > 0) {
						dis3x = e.getX() - dis1;
						dis3y = e.getY() - dis2;

						// Each case moves only the edges under the handle and undoes the step
						// whole if the frame would get narrower or shorter than two handle radii
						// or leave the picture. Example for case 3: a drag of 30 right and 20 down
						// adds 30 to border_w and 20 to border_h while left and top stay put.
						switch (vertexMove) {
						case 1:
							top += dis3y;
							left += dis3x;
							border_w -= dis3x;
							border_h -= dis3y;

							if (border_w < 2 * round
									|| border_h < 2 * round
									|| left < pic_left || top < pic_top) {
								top -= dis3y;
								left -= dis3x;
								border_w += dis3x;
								border_h += dis3y;
							}
							break;
						case 2:
							top += dis3y;
							border_w += dis3x;
							border_h -= dis3y;

							if (border_w < 2 * round
									|| border_h < 2 * round
									|| top < pic_top
									|| left + border_w > max_right) {
								top -= dis3y;
								border_w -= dis3x;
								border_h += dis3y;
							}
							break;
						case 3:
							border_w += dis3x;
							border_h += dis3y;

							if (border_w < 2 * round
									|| border_h < 2 * round
									|| left + border_w > max_right
									|| top + border_h > max_bottom) {
								border_w -= dis3x;
								border_h -= dis3y;
							}
							break;
						case 4:
							left += dis3x;
							border_w -= dis3x;
							border_h += dis3y;

							if (border_w < 2 * round
									|| border_h < 2 * round
									|| left < pic_left
									|| top + border_h > max_bottom) {
								left -= dis3x;
								border_w += dis3x;
								border_h -= dis3y;
							}
							break;
						case 5:
							top += dis3y;
							border_h -= dis3y;

							if (border_h < 2 * round
									|| top < pic_top) {
								top -= dis3y;
								border_h += dis3y;
							}
							break;
						case 6:
							border_w += dis3x;

							if (border_w < 2 * round
									|| left + border_w > max_right) {
								border_w -= dis3x;
							}
							break;
						case 7:
							border_h += dis3y;

							if (border_h < 2 * round
									|| top + border_h > max_bottom) {
								border_h -= dis3y;
							}
							break;
						case 8:
							left += dis3x;
							border_w -= dis3x;

							if (border_w < 2 * round || left < pic_left) {
								left -= dis3x;
								border_w += dis3x;
							}
							break;
						}

						resetData();
						invalidate();
					}
				}
			}

			// The last point is stored after every move, kept or undone, so each step is the
			// change since the previous event, not since the press.
			dis1 = e.getX();
			dis2 = e.getY();

			break;
		}

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole view is painted first because the picture may not cover it and the previous
		// frame would otherwise show through.
		canvas.drawColor(bg_color);

		if (src != null) {
			canvas.drawBitmap(src, pic_left, pic_top, linePaint);
		}

		if (!move_pic) {
			// 此部必须作用于正方形之前
			if (radius == 0) {
				// area left
				canvas.drawRect(data[0][0], data[0][1], data[0][2], data[0][3],
						bgPaint);
				// area top
				canvas.drawRect(data[1][0], data[1][1], data[1][2], data[1][3],
						bgPaint);
				// area right
				canvas.drawRect(data[2][0], data[2][1], data[2][2], data[2][3],
						bgPaint);
				// area bottom
				canvas.drawRect(data[3][0], data[3][1], data[3][2], data[3][3],
						bgPaint);
			}
		}

		if (radius > 0) {
			canvas.drawCircle(data[5][0], data[5][1], radius, linePaint);
		} else {
			canvas.drawRect(data[4][0], data[4][1], data[4][2], data[4][3],
					linePaint);
		}

		// A handle bitmap is offset by round, which setRoundBitmap sets to half its width, so each
		// bitmap is centred on a corner of the frame in data[4].
		if (round_bp != null) {
			// 左上角
			canvas.drawBitmap(round_bp, data[4][0] - round, data[4][1] - round,
					paint);
			// 右上角
			canvas.drawBitmap(round_bp, data[4][2] - round, data[4][1] - round,
					paint);
			// 左下角
			canvas.drawBitmap(round_bp, data[4][0] - round, data[4][3] - round,
					paint);
			// 右下角
			canvas.drawBitmap(round_bp, data[4][2] - round, data[4][3] - round,
					paint);
		} else if (round > 0) {
			// 左上角
			canvas.drawCircle(data[4][0], data[4][1], round, paint);
			// 右上角
			canvas.drawCircle(data[4][2], data[4][1], round, paint);
			// 左下角
			canvas.drawCircle(data[4][0], data[4][3], round, paint);
			// 右下角
			canvas.drawCircle(data[4][2], data[4][3], round, paint);
		}

		super.onDraw(canvas);
	}

	/**
	 * 设置背景色
	 * 
	 * @param color
	 */
	public void setBgColor(int color) {
		bg_color = color;
	}

	/**
	 * 设置背景色
	 * 
	 * @param color
	 */
	public void setBgColor(String color) {
		bg_color = Color.parseColor(color);
	}

	/**
	 * 设置圆角颜色
	 * 
	 * @param color
	 */
	public void setRoundColor(int color) {
		paint.setColor(color);
	}

	/**
	 * 圆角颜色
	 * 
	 * @param color
	 */
	public void setRoundColor(String color) {
		paint.setColor(Color.parseColor(color));
	}

	/**
	 * 四个圆角大小
	 * 
	 * @param size
	 */
	public void setRoundSize(int size) {
		round = size;
	}

	/**
	 * bitmap圆角
	 * 
	 * @param roundBp
	 */
	public void setRoundBitmap(Bitmap roundBp) {
		round_bp = roundBp;
		// Half the width, rounded down by integer division: a 40 px wide bitmap gives round 20,
		// which is also the touch range around each handle.
		round = round_bp.getWidth() / 2;
	}

	/**
	 * 设置边框颜色
	 * 
	 * @param color
	 */
	public void setBorderColor(int color) {
		linePaint.setColor(color);
	}

	/**
	 * 设置边框颜色
	 * 
	 * @param color
	 */
	public void setBorderColor(String color) {
		linePaint.setColor(Color.parseColor(color));
	}

	/**
	 * 设置边框粗细
	 * 
	 * @param size
	 */
	public void setBorderSize(int size) {
		linePaint.setStrokeWidth(size);
	}

	/**
	 * 设置切圆的半径
	 * 
	 * @param r
	 *            半径
	 * @param minRadius
	 *            最小切出半径
	 */
	public void setRadius(int r, int minRadius) {
		radius = r;
		min_radius = minRadius;
		// Clearing round removes the corner handles and their hit areas, so a circle can only be
		// dragged or pinched unless setRoundSize or setRoundBitmap is called afterwards.
		round = 0;
	}

	/**
	 * 是否拉伸缩放切图框
	 * 
	 * @param value
	 */
	public void setZoom(boolean value) {
		zoom = value;
	}

	/**
	 * 是否移动图片
	 * 
	 * @param value
	 */
	public void setMovePic(boolean value) {
		move_pic = value;
	}

	/**
	 * 设置切图框宽、高
	 * 
	 * @param w
	 * @param h
	 */
	public void setBorderWH(int w, int h) {
		// Read only by the next readyParame, on the first measure or through changeSource or
		// conver, where it is clamped to the picture; a circle ignores it.
		border_w = w;
		border_h = h;
	}

	/**
	 * 加载画面资源
	 * 
	 * @param id
	 */
	public void setSource(int id) {
		// Only stored: the picture is decoded at the first measure, and after that changeSource is
		// needed. An id above 0 is preferred over a path set with the other overload.
		bm_id = id;
	}

	/**
	 * 加载图片路径
	 * 
	 * @param path
	 */
	public void setSource(String path) {
		bm_path = path;
	}

	/**
	 * 改变图片资源
	 * 
	 * @param id
	 */
	public void changeSource(int id) {
		bm_id = id;
		changePic();
	}

	/**
	 * 改变图片资源
	 * 
	 * @param path
	 */
	public void changeSource(String path) {
		bm_path = path;
		bm_id = 0;
		changePic();
	}

	/**
	 * 旋转90度
	 */
	public void conver() {
		// The picture is turned 90 degrees and scaled so its new width, the old height, fills the
		// view width less the margins. Example: 1040x780 becomes 780x1040, then is scaled by
		// 1040/780 to about 1040x1387.
		float size = view_w - pic_margin * 2;
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		float scale = size / height;
		matrix.postRotate(90);
		matrix.postScale(scale, scale);
		try {
			src = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		} catch (OutOfMemoryError e) {
			if (src != null) {
				src.recycle();
				src = null;
			}
			return;
		}
		// readyParame lays everything out again for the new size, so the frame returns to the
		// centre and a circle larger than half the new smaller side is cut down.
		readyParame();
	}

	/**
	 * 获取裁切的图片
	 * 
	 * @return 裁切出的图片，失败时为null
	 */
	public Bitmap getBitmap() {
		Bitmap resizeBitmap = null;
		try {
			// The frame is mapped into picture pixels by subtracting the picture offset: frame
			// left 340 with pic_left 20 starts at x 320 in src. A region outside src makes the
			// call throw, and the exception is printed and null returned.
			resizeBitmap = Bitmap
					.createBitmap(src, (int) (left - pic_left),
							(int) (top - pic_top), (int) border_w,
							(int) border_h);
			// In circle mode the frame is a square, so the crop is masked to the circle it
			// encloses.
			if (radius > 0) {
				return getRoundedCornerBitmap(resizeBitmap);
			}
			return resizeBitmap;
		} catch (OutOfMemoryError e) {
			if (resizeBitmap != null) {
				resizeBitmap.recycle();
			}
			if (src != null) {
				src.recycle();
				src = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 把图片变成圆角
	 * 
	 * @param bitmap
	 *            需要修改的图片
	 * @return 圆角图片
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			// A corner radius of half the width turns the square crop from getBitmap into a
			// circle; a non-square bitmap would get rounded ends instead.
			final float roundPx = bitmap.getWidth() / 2;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			// SRC_IN keeps the bitmap's pixels only where the shape drawn above has alpha, so only
			// the alpha of color matters and everything outside the shape stays transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (OutOfMemoryError e) {
			if (output != null) {
				output.recycle();
				output = null;
			}
			if (src != null) {
				src.recycle();
				src = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
}
