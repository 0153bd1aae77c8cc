/*
 * Draws a fixed-size colour picker, a hue bar over a 256 × 256 shade matrix with two buttons
 * beneath, and turns touches into colours for its listener. A touch on the bar sets the hue and
 * rebuilds the matrix through updateGradient. A touch on the matrix moves the picker and reads its
 * colour. A touch on either button hands the current or the default colour to the listener.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色选择器视图：负责绘制和处理用户触摸
 *
*/
final class ColorPickerView extends View {
	private Paint paint;

	//用户选择的颜色
	private int currentColor;

	//默认颜色
	private int defaultColor;

	//回调
	private ColorSelectListener listener;

	//色调值0 - 360
	private float hue = 0f;

	//选择器位置
	private int pickerX = 0;
	/**
	 * Both stay 0 until the first matrix touch; until then onDraw draws no picker circle and a hue
	 * change leaves currentColor alone.
	 */
	private int pickerY = 0;

	//色调条颜色：6 段，每段 43 个颜色
	private final int[] hueColors = new int[256 + 2];

	//256 * 256 RGB颜色阵列
	private int[] gradientColors = new int[256 * 256];

	/**
	 * currentColor keeps the given colour as it is, not a matrix entry, so the swatch shows it
	 * exactly until the matrix is touched.
	 */
	ColorPickerView(Context context, ColorSelectListener listener, int color, int defaultColor)
	{
		super(context);

		//初始化
		this.listener = listener;
		this.defaultColor = defaultColor;
		float[] hsv = new float[3]; 
		Color.colorToHSV(color, hsv); 
		hue = hsv[0];
		updateGradient();
		currentColor = color;

		//生成 6 段彩虹色的色调条颜色
		float t = 0;
		int position = 0;

		//255, 0, 0 -> 255, 0, 255
		while (t < 256f) {
			// t steps 0, 6, …, 252, so each of the six loops writes 43 entries and position ends
			// at 258, the array's length.
			hueColors[position] = Color.rgb(255, 0, (int) t);
			t += 6;
			position++;
		}

		//255,0,255 -> 0,0,255
		t = 0;
		while (t < 256f) {
			hueColors[position] = Color.rgb(255 - (int) t, 0, 255);
			t += 6;
			position++;
		}

		//0,0,255 -> 0,255,255
		t = 0;
		while (t < 256f) {
			hueColors[position] = Color.rgb(0, (int) t, 255);
			t += 6;
			position++;
		}

		//0, 255, 255 -> 0, 255, 0
		t = 0;
		while (t < 256f) {
			hueColors[position] = Color.rgb(0, 255, 255 - (int) t);
			t += 6;
			position++;
		}

		//0, 255, 0 -> 255, 255, 0
		t = 0;
		while (t < 256f) {
			hueColors[position] = Color.rgb((int) t, 255, 0);
			t += 6;
			position++;
		}

		//255, 255, 0 -> 255, 0, 0
		t = 0;
		while (t < 256f) {
			hueColors[position] = Color.rgb(255, 255 - (int) t, 0);
			t += 6;
			position++;
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12);
	}

	/**
	 * 根据当前色调更新颜色阵列
	 *
	*/
	private final void updateGradient()
	{
		//计算当前的色调值(255/ 360)
		int hueIndex = 255 - (int) (hue * 255f / 360f);

		//保留基础色调
		int colorBase = 0;
		float t = 0;
		int position = 0;

		// This repeats the constructor's bar walk, so the base is the bar colour at column
		// hueIndex; for example, 43 gives rgb(255, 0, 255). Falling out of every loop means
		// hueIndex was outside 0..257, and red is used.
		findBase: {
			//255, 0, 0 -> 255, 0, 255
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb(255, 0, (int) t);
					break findBase;
				}
				t += 6;
				position++;
			}

			//255,0,255 -> 0,0,255
			t = 0;
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb(255 - (int) t, 0, 255);
					break findBase;
				}
				t += 6;
				position++;
			}

			//0,0,255 -> 0,255,255
			t = 0;
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb(0, (int) t, 255);
					break findBase;
				}
				t += 6;
				position++;
			}

			//0, 255, 255 -> 0, 255, 0
			t = 0;
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb(0, 255, 255 - (int) t);
					break findBase;
				}
				t += 6;
				position++;
			}

			//0, 255, 0 -> 255, 255, 0
			t = 0;
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb((int) t, 255, 0);
					break findBase;
				}
				t += 6;
				position++;
			}

			//255, 255, 0 -> 255, 0, 0
			t = 0;
			while (t < 256f) {
				if (position == hueIndex) {
					colorBase = Color.rgb(255, 255 - (int) t, 0);
					break findBase;
				}
				t += 6;
				position++;
			}

			//色调不在色调条范围内时使用红色
			colorBase = Color.RED;
		}

		//创建一个临时数组存储第一行的颜色
		int[] colorHorizontal = new int[256];

		//逐行逐列填充 256 * 256 的颜色
		for (int x = 0, y = 0, i = 0; y < 256 && x < 256; i++) {
			//第一行：从白色过渡到基础色调
			if (y == 0) {
				// For a red base at x = 128, green and blue are 255 - 255 * 128 / 255 = 127,
				// giving rgb(255, 127, 127).
				gradientColors[i] = Color.rgb(255 - (255 - Color.red(colorBase)) * x / 255,255 - (255 - Color.green(colorBase)) * x / 255, 255 - (255 - Color.blue(colorBase)) * x / 255);
				// Later rows scale this column colour by (255 - y) / 255, so rgb(255, 127, 127)
				// becomes rgb(155, 77, 77) at y = 100 and black at y = 255.
				colorHorizontal[x] = gradientColors[i];
			} else {
				//其余行：按行号逐渐变暗第一行的颜色
				gradientColors[i] = Color.rgb((255 - y) * Color.red(colorHorizontal[x]) / 255, (255 - y) * Color.green(colorHorizontal[x]) / 255, (255 - y) * Color.blue(colorHorizontal[x]) / 255);
			}

			x++;
			// Entry y * 256 + x holds row y, column x, the same index onTouchEvent computes.
			if (x == 256) {
				x = 0;
				y++;
			}
		}
	}

	/**
	 * 绘制色调条、渐变矩阵和两个颜色按钮
	 *
	 * @param canvas 画布
	*/
	@Override
	protected final void onDraw(Canvas canvas){
		//在顶部绘制色调条，当前色调用黑色粗线标出
		int hueIndex = 255 - (int) (hue * 255f / 360f);
		for (int i = 0; i < 256; i++) {
			if (hueIndex == i) {
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(3);
			}
			else {
				paint.setColor(hueColors[i]);
				paint.setStrokeWidth(1);
			}
			canvas.drawLine(i + 10, 0, i + 10, 40, paint);
		}

		//绘制渐变矩阵
		Shader s = null;
		// Only row 0 is read here: each column is drawn as a linear gradient from that colour to
		// black over y 50..306, which closely matches the rows updateGradient darkened.
		for (int x = 0; x < 256; x++) {
			//为这一列渐变创建一个新的渐变着色
			s = new LinearGradient(0f, 50f, 0f, 306f, new int[]{
					gradientColors[x], Color.BLACK }, null, Shader.TileMode.REPEAT);
			paint.setShader(s);

			//Draw the line
			canvas.drawLine(x + 10, 50, x + 10, 306, paint);
		}
		paint.setShader(null);

		//绘制选择器位置
		if (pickerX != 0 && pickerY != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawCircle(pickerX, pickerY, 10, paint);
		}

		//当前选择色
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(currentColor);
		canvas.drawRect(10, 316, 138, 356, paint);
		// Labels turn white when the channel sum is below 384, an average under 128, and black
		// otherwise.
		if (Color.red(currentColor) + Color.green(currentColor) + Color.blue(currentColor) < (3 * 128)) {
			paint.setColor(Color.WHITE);
		}
		else {
			paint.setColor(Color.BLACK);
		}
		canvas.drawText(getResources().getString(R.string.settings_bg_color_dialog), 74, 340, paint);

		//默认颜色
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(defaultColor);
		canvas.drawRect(138, 316, 266, 356, paint);
		if (Color.red(defaultColor) + Color.green(defaultColor) + Color.blue(defaultColor) < (3 * 128)) {
			paint.setColor(Color.WHITE);
		}
		else {
			paint.setColor(Color.BLACK);
		}
		canvas.drawText(getResources().getString(R.string.settings_default_color_confirm), 202, 340, paint);
	}

	/*
	 * (non-Java doc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		//256 加两侧各 10 的边距
		setMeasuredDimension(276, 366);
	}

	/*
	 *(non-Java doc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event){
		//我们只关心向下按动作
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();

			//检查是否按下色调栏
			if (x > 10 && x < 266 && y > 0 && y < 40) {
				//根据新色调重建渐变
				hue = 360f * (265f - x) / 255f;
				// A touch at x = 110 gives hue = 360 × 155 / 255 ≈ 218.8, so hueIndex ≈ 100, the
				// bar column drawn at x 110.
				updateGradient();

				//现在检查该像素相对于新的梯度
				int pos = pickerX - 10 + (pickerY - 50) * 256;
				// The picker stays put across a hue change, so its colour is re-read from the
				// rebuilt matrix.
				if(pos > 0 && pos < gradientColors.length) {
					currentColor = gradientColors[pos];
				}

				invalidate();
			}

			//检查用户是否触摸到梯度颜色矩阵
			if (x > 10 && x < 266 && y > 50 && y < 306) {
				//更新位置
				pickerX = (int) x;
				pickerY = (int) y;

				//取该位置的颜色并重画
				int pos = pickerX - 10 + (pickerY - 50) * 256;
				// A touch at (110, 150) gives pos = 100 + 100 * 256 = 25700, which is row 100,
				// column 100.
				if(pos > 0 && pos < gradientColors.length) {
					currentColor = gradientColors[pos];
					invalidate();
				}
			}

			//选用当前颜色
			if(x > 10 && x < 138 && y > 316 && y < 356){
				listener.onColorSelected(currentColor);
			}

			//选用默认颜色
			if(x > 138 && x < 266 && y > 316 && y < 356){
				listener.onColorSelected(defaultColor);
			}
		}
		// Returning true for every event keeps the view receiving the rest of each gesture.
		return true;
	}
}
