package com.almevia.initializer;

import com.almevia.Particle;

import java.util.Random;

/**
 * An initializer that accepts a range of angles and a range of speeds for a particle.
 */
public class RangeInitializer implements Initializer {
	private float minSpeed;
	private float maxSpeed;
	private int minAngle;
	private int maxAngle;
	
	/**
	 * Constructs a range initializer with an angle range and speed range.
	 * @param minSpeed The min speed.
	 * @param maxSpeed The max speed.
	 * @param minAngle The min angle, 0 is right, and 90 is down.
	 * @param maxAngle The max angle.
	 */
	public RangeInitializer(float minSpeed, float maxSpeed, int minAngle, int maxAngle){
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
	}
	
	/** {@inheritDoc} */
	@Override
	public void initialize(Particle particle, Random random) {
		// The angle is picked from [minAngle, maxAngle), so 0 to 360 yields 0 to 359. Screen y
		// grows downward, so 90 points down.
		int angle = minAngle;
		if(maxAngle != minAngle){
			 angle = minAngle + random.nextInt(maxAngle - minAngle);
		}
		
		float angleRadians = (float)(angle * Math.PI / 180F);
		// The speed is uniform in [minSpeed, maxSpeed).
		float speed = minSpeed + (random.nextFloat() * (maxSpeed - minSpeed));
		particle.accelerationX = (float)(speed * Math.cos(angleRadians));
		particle.accelerationY = (float)(speed * Math.sin(angleRadians));
	}
}
