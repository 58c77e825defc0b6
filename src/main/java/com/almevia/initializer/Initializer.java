package com.almevia.initializer;

import com.almevia.Particle;

import java.util.Random;

/**
 * An interface for modifying some part of newly-created particle.
 */
public interface Initializer {
	/**
	 * Modifies a newly-created particle.
	 * 
	 * @param particle
	 *            A recently-created particle.
	 * @param random
	 *            The {@link Random} number generator being used by the {@link ParticleSystem}.
	 */
	void initialize(Particle particle, Random random);
}
