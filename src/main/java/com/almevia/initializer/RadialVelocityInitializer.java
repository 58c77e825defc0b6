package com.almevia.initializer;

import com.almevia.Particle;

import java.util.Random;

/**
 * An initializer that gives a particle a velocity from a range of speeds and a range of angles.
 */
public class RadialVelocityInitializer implements Initializer {
	private float minSpeed;
	private float maxSpeed;
	private int minAngle;
	private int maxAngle;

	/**
	 * @param minSpeed The min speed.
	 * @param maxSpeed The max speed.
	 * @param minAngle The min angle, 0 is right, and 90 is down.
	 * @param maxAngle The max angle.
	 */
	public RadialVelocityInitializer(float minSpeed, float maxSpeed, int minAngle, int maxAngle){
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
	}

	/** {@inheritDoc} */
	@Override
	public void initialize(Particle particle, Random random) {
		int angle = minAngle;
		if(maxAngle != minAngle){
			 angle = minAngle + random.nextInt(maxAngle - minAngle);
		}

		float angleRadians = (float)(angle * Math.PI / 180F);
		float speed = minSpeed + (random.nextFloat() * (maxSpeed - minSpeed));
		particle.velocityX = (float)(speed * Math.cos(angleRadians));
		particle.velocityY = (float)(speed * Math.sin(angleRadians));
	}
}
