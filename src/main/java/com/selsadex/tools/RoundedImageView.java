/*
 * Rounds an image view's corners or makes it oval. Attributes are read once in the constructor,
 * and each size change rebuilds a clip path over the full bounds plus a border path inset by half
 * the border width. Drawing clips the image to the first path and strokes the second on top. With
 * mutate_background, draw clips the whole view, background included, to the same path.
 */
package com.selsadex.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selsadex.aihu.R;

/**
 * A network image view clipped to an oval or to rounded corners, with an optional border. Reads
 * the RoundedImageView attributes: corner_radius, border_width, border_color, oval, and
 * mutate_background (clip the background too). android:scaleType is read by ImageView itself.
 */
public class RoundedImageView extends CustomNetworkImageView {

	private final float _cornerRadius;
	private final float _borderWidth;
	private final boolean _oval;
	private final boolean _mutateBackground;
	private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path _clip = new Path();
	private final Path _border = new Path();

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		_cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		_borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		_borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
		_oval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		_mutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
		a.recycle();
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(_borderWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setShape(_clip, new RectF(0, 0, w, h), 0);
		// A stroke is centred on its path, so insetting by half the width keeps the border inside
		// the view; a width of 4, for example, insets by 2.
		float half = _borderWidth / 2;
		setShape(_border, new RectF(half, half, w - half, h - half), half);
	}

	private void setShape(Path path, RectF rect, float inset) {
		path.reset();
		if (_oval) {
			path.addOval(rect, Path.Direction.CW);
		} else {
			// The border's corner radius shrinks by the same inset so it follows the clip's curve;
			// radius 10 with inset 2 gives 8, and a negative result is held at 0.
			float r = Math.max(0, _cornerRadius - inset);
			path.addRoundRect(rect, r, r, Path.Direction.CW);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (!_mutateBackground) {
			super.draw(canvas);
			return;
		}
		int saved = canvas.save();
		canvas.clipPath(_clip);
		super.draw(canvas);
		canvas.restoreToCount(saved);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saved = canvas.save();
		canvas.clipPath(_clip);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
		// Drawn after the restore, so the clip does not trim the border.
		if (_borderWidth > 0) {
			canvas.drawPath(_border, _borderPaint);
		}
	}
}
