package com.almevia.modifier;

import android.view.animation.Interpolator;

import com.almevia.Particle;

/**
 * A modifier that allows an particle to fade in and out.
 */
public class AlphaModifier implements Modifier {
	private int startAlpha;
	private int endAlpha;
	private long startTime;
	private long endTime;
	private float alphaDelta;
	/**
	 * Held as a float so the division in apply gives a fraction instead of a whole-number result.
	 */
	private float duration;
	private Interpolator interpolator;
	
	/**
	 * Constructs an alpha modifier for a particle between two alpha values at
	 * a given time range.
	 * 
	 * @param startAlpha
	 *            The starting alpha value to set the particle.
	 * @param endAlpha
	 *            The ending alpha value to set the particle.
	 * @param startTime
	 *            The time in milliseconds after the particle's start at which to
	 *            transition to the {@code endAlpha} value.
	 * @param endTime
	 *            The time in milliseconds after the particle's start at which to
	 *            stop transitioning between the {@code startAlpha,endAlpha} and
	 *            maintain the {@code endAlpha} value.
	 * @param interpolator
	 *            The interpolator to use to when animating the change.
	 */
	public AlphaModifier(int startAlpha, int endAlpha, long startTime, long endTime, Interpolator interpolator){
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
		this.startTime = startTime;
		this.endTime = endTime;
		
		this.duration = this.endTime - this.startTime;
		this.alphaDelta = endAlpha - startAlpha;
		
		this.interpolator = interpolator;
	}
	
	/** {@inheritDoc} */
	@Override
	public void apply(Particle particle, long timeElapsed) {
		// Before startTime the value is held at startAlpha, and after endTime at endAlpha. Both
		// ends themselves interpolate.
		if(timeElapsed < startTime){
			particle.alpha = startAlpha;
		}
		else if(timeElapsed > endTime){
			particle.alpha = endAlpha;
		}
		else{
			// Example: start 1500, end 2000, elapsed 1750 gives 0.5; linear 255 to 0 yields 127.5,
			// truncated to 127.
			float durationScale = (timeElapsed - startTime) / duration;
			particle.alpha = (int) (startAlpha + (alphaDelta * interpolator.getInterpolation(durationScale)));
		}
	}
}
