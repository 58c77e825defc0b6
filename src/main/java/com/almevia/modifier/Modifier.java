package com.almevia.modifier;

import com.almevia.Particle;

/**
 * An interface used for modifying some aspect of a particle over its
 * lifetime.
 */
public interface Modifier {
	/**
	 * Applies a change affect to a particle.
	 * 
	 * @param particle
	 *            The particle to modify.
	 * @param timeElapsed
	 *            The time elapsed in milliseconds since the particle's start time.
	 */
	void apply(Particle particle, long timeElapsed);
}
