/*
 * Checks, with a fixed seed so every run draws the same numbers, that RadialVelocityInitializer
 * gives each of 200 new particles a velocity whose length lies in 1 to 2 and whose direction lies
 * in 30 to 60 degrees, and leaves their acceleration components summing to zero.
 */
package com.obmeto;

import com.almevia.Particle;
import com.almevia.initializer.RadialVelocityInitializer;

import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RadialVelocityTest extends AppTestBase {

    @Test
    public void velocityLiesInSpeedAndAngleRanges() {
        RadialVelocityInitializer initializer = new RadialVelocityInitializer(1f, 2f, 30, 60);
        Random random = new Random(7);
        for (int i = 0; i < 200; i++) {
            Particle particle = new Particle(null);
            initializer.initialize(particle, random);
            double speed = Math.hypot(particle.velocityX, particle.velocityY);
            double angle = Math.toDegrees(Math.atan2(particle.velocityY, particle.velocityX));
            assertTrue(speed >= 0.999 && speed <= 2.001);
            // The lower bounds allow a small slack for float rounding, while the upper angle bound
            // of 60 is exclusive and has no slack.
            assertTrue(angle >= 29.999 && angle < 60);
            assertEquals(0f, particle.accelerationX + particle.accelerationY, 0f);
        }
    }
}
