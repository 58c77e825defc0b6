/*
 * A View that draws the particle list given by setParticles. It locks that list while drawing so
 * the system's update loop cannot change it mid-draw.
 */
package com.almevia;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;

class ParticleView extends View {
	private ArrayList<Particle> particles;

	public ParticleView(Context context) {
		super(context);
	}

	public void setParticles(ArrayList<Particle> particles) {
		this.particles = particles;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// setParticles must be called before the first draw, because the lock here needs a
		// non-null list.
		synchronized (particles) {
			for (int i = 0; i < particles.size(); i++) {
				particles.get(i).draw(canvas);
			}
		}
	}
}
