package com.almevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.almevia.modifier.Modifier;

import java.util.List;

/**
 * A single particle abstraction for {@link ParticleSystem}.
 */
public class Particle {
	/** Bitmap to draw to represent this particle. */
	protected Bitmap bitmap;

	/** Horizontal and vertical offset in pixels. */
	public float x, y;

	/** Scalar amount to scale the width and height of the particle by. */
	public float scale = 1.0f;

	/** Alpha of the particle from 0 to 255. */
	public int alpha = 255;

	/** The initial rotation of the particle. */
	public float initialRotation = 0.0f;

	/** The particle's angular velocity. */
	public float angularVelocity = 0.0f;

	/** The particle's horizontal velocity. */
	public float velocityX = 0.0f;

	/** The particle's vertical velocity. */
	public float velocityY = 0.0f;

	/** Horizontal acceleration for this particle. */
	public float accelerationX;

	/** Vertical acceleration for this particle. */
	public float accelerationY;

	/** Timestamp representing when this particle was spawned. */
	protected long startTime;

	/** List of modifiers to apply to this particle. */
	private List<Modifier> modifiers;

	private float currentRotation;

	private long lifetime;

	private float offsetX;
	private float offsetY;

	private int pivotX;
	private int pivotY;

	private Matrix matrix;
	private Paint paint;

	/**
	 * Leaves bitmap null, so a subclass must set it before setup runs.
	 */
	protected Particle() {
		matrix = new Matrix();
		paint = new Paint();
	}

	public Particle(Bitmap bitmap) {
		this();
		this.bitmap = bitmap;
	}

	/** Resets the particle's scale and alpha. */
	public void reset() {
		scale = 1.0f;
		alpha = 0xFF;
	}

	public void setup(long lifetime, float x, float y) {
		// Centers the bitmap on (x, y): a 40x20 bitmap at (100, 100) starts at (80, 90).
		pivotX = bitmap.getWidth() / 2;
		pivotY = bitmap.getHeight() / 2;

		offsetX = x - pivotX;
		offsetY = y - pivotY;

		this.x = offsetX;
		this.y = offsetY;

		this.lifetime = lifetime;
	}

	/**
	 * Updates the particles data such as its position, alpha and scale.
	 * 
	 * @param currentMillis
	 *            the current time in milliseconds
	 * 
	 * @return return false for a particle to be removed from the simulation.
	 */
	public boolean update(long currentMillis) {
		boolean active = true;

		// Time passed since the start of the particle in milliseconds.
		long millisPassed = currentMillis - startTime;

		// The particle stays alive at millisPassed equal to lifetime and ends once it goes past
		// it.
		if (millisPassed <= lifetime) {
			// Calculate the current x and y position.
			x = (offsetX + (velocityX * millisPassed) + (this.accelerationX * millisPassed * millisPassed));
			y = (offsetY + (velocityY * millisPassed) + (this.accelerationY * millisPassed * millisPassed));

			// angularVelocity is in degrees per second: 90 at 500 ms adds 45 degrees.
			currentRotation = initialRotation + (angularVelocity * millisPassed / 1000);

			// Execute animations
			for (int i = 0; i < modifiers.size(); i++) {
				modifiers.get(i).apply(this, millisPassed);
			}
		} else {
			active = false;
		}

		return active;
	}

	public void draw(Canvas canvas) {
		matrix.reset();
		// Rotation and scale act around the bitmap center in its own coordinates; the translate
		// then moves the result to (x, y).
		matrix.postRotate(currentRotation, pivotX, pivotY);
		matrix.postScale(scale, scale, pivotX, pivotY);
		matrix.postTranslate(x, y);

		paint.setAlpha(alpha);

		canvas.drawBitmap(bitmap, matrix, paint);
	}

	public Particle setTimingAndModifiers(long startTime, List<Modifier> modifiers) {
		this.startTime = startTime;
		this.modifiers = modifiers;

		return this;
	}
}
