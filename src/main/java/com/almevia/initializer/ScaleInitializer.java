/*
 * Gives each new particle a uniformly random scale in [minScale, maxScale). For example, 0.5 to
 * 1.5 with nextFloat 0.25 gives 0.75.
 */
package com.almevia.initializer;

import com.almevia.Particle;

import java.util.Random;

public class ScaleInitializer implements Initializer {
	private float minScale;
	private float maxScale;
	
	public ScaleInitializer(float minScale, float maxScale){
		this.minScale = minScale;
		this.maxScale = maxScale;
	}
	
	@Override
	public void initialize(Particle particle, Random random) {
		particle.scale = minScale + (random.nextFloat() * (maxScale - minScale));
	}
}
