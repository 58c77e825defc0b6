package com.almevia;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.almevia.initializer.Initializer;
import com.almevia.initializer.RadialVelocityInitializer;
import com.almevia.initializer.RangeInitializer;
import com.almevia.initializer.ScaleInitializer;
import com.almevia.modifier.AlphaModifier;
import com.almevia.modifier.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The main class for particle systems.
 */
public class ParticleSystem {
	private final ArrayList<Particle> activeParticles;
	private ArrayList<Particle> idleParticles;
	private ParticleView particleView;

	private float emissionRate;
	private List<Initializer> initializers;
	private List<Modifier> modifiers;
	private Random random;
	private int maxParticles;
	private int emittedCount;
	private long duration;
	private long endTime;
	private long timeOffset;
	private ViewGroup container;
	private int[] windowOffset;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private ValueAnimator animator;
	private float density;

	public ParticleSystem(Activity activity, int maxParticles, int[] drawableIds, long duration, int parentId) {
		this(activity, maxParticles, duration, parentId);
		
		Random random = new Random();

		// The first drawable's type decides the particle type for all ids. A first id that is
		// neither kind adds no particles.
		if (activity.getResources().getDrawable(drawableIds[0]) instanceof BitmapDrawable) {
			BitmapDrawable[] drawables = new BitmapDrawable[drawableIds.length];
			for (int i = 0; i < drawableIds.length; i++) {
				drawables[i] = ((BitmapDrawable)activity.getResources().getDrawable(drawableIds[i]));
			}
			
			// Create the particles
			for (int i = 0; i < this.maxParticles; i++) {
				idleParticles.add(new Particle(drawables[random.nextInt(drawables.length)].getBitmap()));
			}
		} else if (activity.getResources().getDrawable(drawableIds[0]) instanceof AnimationDrawable) {
			for (int i = 0; i < this.maxParticles; i++) {
				idleParticles.add(new AnimatedParticle((AnimationDrawable) activity.getResources().getDrawable(
						drawableIds[random.nextInt(drawableIds.length)])));
			}
		}
	}
	
	public ParticleSystem(Activity activity, int maxParticles, int[] drawableIds, long duration) {
		this(activity, maxParticles, drawableIds, duration, android.R.id.content);
	}

	private ParticleSystem(Activity activity, int maxParticles, long duration, int parentId) {
		container = (ViewGroup) activity.findViewById(parentId);
		activeParticles = new ArrayList<Particle>();
		timeOffset = 0;
		random = new Random();
		// windowOffset must exist before setContainer writes the container position into it.
		windowOffset = new int[2];
		initializers = new ArrayList<Initializer>();
		setContainer(container);
		modifiers = new ArrayList<Modifier>();
		initializers = new ArrayList<Initializer>();
		this.maxParticles = maxParticles;
		idleParticles = new ArrayList<Particle>();
		this.duration = duration;
		
		// Converts dp to px against 160 dpi: xdpi 320 gives 2, so 10 dp becomes 20 px.
		this.density = activity.getResources().getDisplayMetrics().xdpi / 160;
	}
	
	public float dpToPx(float dp) {
	    return density * dp;
	}

	/**
	 * Adds a RadialVelocityInitializer.
	 * 
	 * @param minSpeed
	 *            the min speed in dp
	 * @param maxSpeed
	 *            the max speed in dp
	 * @return This {@link ParticleSystem} object.
	 */
	public ParticleSystem addRadialVelocityInitializer(float minSpeed, float maxSpeed) {
		// Speeds are converted to px, and the angle range covers the full circle.
		initializers.add(new RadialVelocityInitializer(dpToPx(minSpeed), dpToPx(maxSpeed), 0, 360));
		
		return this;
	}
	
	/**
	 * Adds a ScaleInitializer.
	 * 
	 * @param minScale
	 *            the min scale
	 * @param maxScale
	 *            the max scale
	 * @return This {@link ParticleSystem} object.
	 */
	public ParticleSystem addScaleInitializer(float minScale, float maxScale) {
		initializers.add(new ScaleInitializer(minScale, maxScale));
		
		return this;
	}
	

	/**
	 * Adds a RangeInitializer with a constant angle and speed.
	 * 
	 * @param speed
	 *            the speed
	 * @param angle
	 *            the launch angle
	 * @return This {@link ParticleSystem} object.
	 */
	public ParticleSystem addAngleInitializer(float speed, int angle) {
		// The speed is passed as given, with no dp conversion.
		initializers.add(new RangeInitializer(speed, speed, angle, angle));
		return this;
	}

	/**
	 * Sets the parent view for the system.
	 * 
	 * @param container
	 *            the parent view
	 * @return This {@link ParticleSystem} object.
	 */
	public ParticleSystem setContainer(ViewGroup container) {
		this.container = container;

		if (this.container != null) {
			this.container.getLocationInWindow(windowOffset);
		}

		return this;
	}

	/**
	 * Adds a modifier to alter the alpha of the particles from fully opaque to
	 * fully transparent.
	 * 
	 * @param length
	 *            the duration of the fade in milliseconds
	 * @param interpolator
	 *            the {@link Interpolator} for the fade
	 * @return This {@link ParticleSystem} object.
	 */
	public ParticleSystem addAlphaModifier(long length, Interpolator interpolator) {
		// The fade covers the last length ms of each particle's life, e.g. duration 2000 and
		// length 500 fade from 1500 to 2000 ms.
		modifiers.add(new AlphaModifier(255, 0, duration - length, duration, interpolator));
		return this;
	}

	/**
	 * Emits a burst of particles from the center of a view.
	 * 
	 * @param emitter
	 *            the view to use as the emitter
	 * 
	 * @param maxParticles
	 *            the number of particles to burst
	 */
	public void burst(View emitter, int maxParticles) {
		burstWithInterpolator(emitter, maxParticles, new LinearInterpolator());
	}

	/**
	 * Emits the specified number of particles with the given interpolator.
	 * 
	 * @param emitter
	 *            the emitter
	 * @param maxParticles
	 *            the max number of particles to emit
	 * @param interpolator
	 *            the interpolator for the times at which to emit particles
	 */
	public void burstWithInterpolator(View emitter, int maxParticles, Interpolator interpolator) {
		// A burst still running ends first, so its stop cannot remove the new burst's view.
		if (animator != null) {
			animator.cancel();
		}
		calculateEmitterBounds(emitter, Gravity.CENTER);
		emittedCount = 0;
		// The burst runs for duration. At most the pool size is emitted at time 0, which keeps
		// remove(0) off an empty list.
		endTime = duration;

		// Emit the max particles immediately.
		for (int i = 0; i < maxParticles && i < this.maxParticles; i++) {
			emitParticle(0);
		}

		// Each burst adds a new ParticleView that draws the shared active list.
		particleView = new ParticleView(container.getContext());
		container.addView(particleView);
		particleView.setParticles(activeParticles);

		startAnimator(interpolator, duration);
	}

	private void startAnimator(Interpolator interpolator, long duration) {
		// Start the animation
		animator = ValueAnimator.ofInt(0, (int) duration);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				ParticleSystem.this.update(value);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			// The end and the cancel callbacks both route to stop.
			@Override
			public void onAnimationEnd(Animator animation) {
				ParticleSystem.this.stop();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				ParticleSystem.this.stop();
			}
		});
		animator.setInterpolator(interpolator);

		animator.start();
	}

	private void calculateEmitterBounds(View emitter, int gravity) {
		// Bounds are relative to the container: window position minus the container's
		// windowOffset.
		int[] location = new int[2];
		emitter.getLocationInWindow(location);

		// Calculate the x bounds based on gravity
		if (hasFlag(gravity, Gravity.LEFT)) {
			minX = location[0] - windowOffset[0];
			maxX = minX;
		} else if (hasFlag(gravity, Gravity.RIGHT)) {
			minX = location[0] + emitter.getWidth() - windowOffset[0];
			maxX = minX;
		} else if (hasFlag(gravity, Gravity.CENTER_HORIZONTAL)) {
			minX = location[0] + emitter.getWidth() / 2 - windowOffset[0];
			maxX = minX;
		} else {
			minX = location[0] - windowOffset[0];
			maxX = location[0] + emitter.getWidth() - windowOffset[0];
		}

		// Calculate the y bounds based on gravity
		if (hasFlag(gravity, Gravity.TOP)) {
			minY = location[1] - windowOffset[1];
			maxY = minY;
		} else if (hasFlag(gravity, Gravity.BOTTOM)) {
			minY = location[1] + emitter.getHeight() - windowOffset[1];
			maxY = minY;
		} else if (hasFlag(gravity, Gravity.CENTER_VERTICAL)) {
			minY = location[1] + emitter.getHeight() / 2 - windowOffset[1];
			maxY = minY;
		} else {
			minY = location[1] - windowOffset[1];
			maxY = location[1] + emitter.getHeight() - windowOffset[1];
		}
	}

	private boolean hasFlag(int gravity, int flag) {
		// Every bit of flag must be set, not just any one of them.
		return (gravity & flag) == flag;
	}

	private void emitParticle(long emitTime) {
		// Get the particle.
		Particle p = idleParticles.remove(0);

		// Reset it.
		p.reset();

		// Apply the initializers.
		for (int i = 0; i < initializers.size(); i++) {
			initializers.get(i).initialize(p, random);
		}

		// Choose an x and y based on where our emitter bounds are.
		int x = randomBetween(minX, maxX);
		int y = randomBetween(minY, maxY);

		// setup reads the bitmap size, and x and y come from the emitter bounds.
		p.setup(duration, x, y);
		// All particles share the same modifiers list, so a modifier added later also reaches
		// particles already emitted.
		p.setTimingAndModifiers(emitTime, modifiers);

		activeParticles.add(p);
		emittedCount++;
	}

	private int randomBetween(int min, int max) {
		// max is exclusive: min 10, max 20 yields 10 to 19.
		return (min != max) ? min + random.nextInt(max - min) : min;
	}

	private void update(long dt) {
		// Determine how many particles to emit
		while (((endTime > 0 && dt < endTime) || endTime == -1) && idleParticles.size() > 0
				&& emittedCount < emissionRate * dt) {
			emitParticle(dt);
		}

		synchronized (activeParticles) {
			for (int i = 0; i < activeParticles.size(); i++) {
				// If the update method returned false, kill and recycle the
				// particle.
				if (!activeParticles.get(i).update(dt)) {
					Particle p = activeParticles.remove(i);
					// Steps back after removing so the element that shifted into slot i is not
					// skipped.
					i--;
					idleParticles.add(p);
				}
			}
		}

		particleView.postInvalidate();
	}

	private void stop() {
		// Removes the view so the container stops drawing the particles.
		container.removeView(particleView);
		particleView = null;

		container.postInvalidate();

		// Move all active particles back into the idle list.
		idleParticles.addAll(activeParticles);
		activeParticles.clear();
	}
}
