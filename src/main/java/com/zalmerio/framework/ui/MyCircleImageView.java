/*
 * Draws whatever ImageView would normally draw into an offscreen bitmap, then uses that bitmap as
 * a shader to fill a circle centred in the view, so no part of the picture appears outside the
 * circle.
 */
package com.zalmerio.framework.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to the largest circle that fits the view.
 */
public class MyCircleImageView extends ImageView {

	public MyCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Nothing is drawn before layout or without a drawable; Bitmap.createBitmap rejects a zero
		// width or height.
		if (getDrawable() == null || width == 0 || height == 0) {
			return;
		}
		// the picture as ImageView lays it out, then painted through a circle
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(bitmap));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// A 200x100 view gives centre (100, 50) and radius 50, the shorter side deciding the size.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
