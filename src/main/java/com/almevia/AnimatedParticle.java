/*
 * Extends the base particle so its drawn bitmap follows the frames of an AnimationDrawable, picked
 * from the time since the particle started. One-shot animations end the particle once every frame
 * has played; other animations loop.
 */
package com.almevia;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

public class AnimatedParticle extends Particle{
	private int totalDuration;
	private AnimationDrawable animation;

	
	public AnimatedParticle(AnimationDrawable animation){
		this.animation = animation;
		bitmap = ((BitmapDrawable)this.animation.getFrame(0)).getBitmap();
		totalDuration = 0;
		
		// totalDuration is the sum of all frame durations. For example, frames of 100 and 200 ms
		// give 300.
		for(int i = 0; i < this.animation.getNumberOfFrames(); i++){
			totalDuration += this.animation.getDuration(i);
		}
	}
	
	/** {@inheritDoc} */
	@Override
    public boolean update(long currentMillis) {
        boolean active = super.update(currentMillis);
		
		if(active){    	    
    	    long millisPassed = currentMillis - startTime;
    	    
    	    if(millisPassed > totalDuration){
    	    	if(animation.isOneShot()){
    	    		// A finished one-shot animation ends the particle.
    	    		return false;
    	    	}
				else{
					// With frames of 100 and 200 ms, a looping particle at 450 ms wraps to 150 ms.
					millisPassed = millisPassed % totalDuration;
				}
    	    }

    	    long passed = 0;
    	    
    	    for(int i = 0; i < animation.getNumberOfFrames(); i++){
    	    	passed += animation.getDuration(i);
    	    
    	    	// At 150 ms the running sum is 100 and then 300, so frame 1 is chosen because 300
    	    	// is the first sum past 150.
    	    	if(passed > millisPassed){
    	    		bitmap = ((BitmapDrawable)animation.getFrame(i)).getBitmap();
    	    		break;
    	    	}
    	    }
        }
		
		return active;
    }
}
