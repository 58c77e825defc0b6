/*
 * Moves a set of bricks on a board from their current offsets to target positions over 300 ms.
 * setAnimatedViews must be called before the animation starts. It snapshots each brick's current
 * offset as its start, paired by index with the target list. Each frame writes interpolated
 * offsets into the bricks and asks the board view to redraw, and the final frame snaps every brick
 * to its target.
 */
package com.obmeto.customComponents;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obmeto.board.BoardView;
import com.obmeto.board.Brick;

import java.util.ArrayList;

public class AnimatedViewsAnimation extends Animation {
	
	ArrayList<Brick> animatedViews;
	ArrayList<int[]> startPositions;
	ArrayList<int[]> targetPositions;
	BoardView boardView;
	
	public AnimatedViewsAnimation(BoardView target) {
		boardView = target;
		this.setDuration(300);
	}	
	
	/**
	 * Start offsets are read at call time, so the bricks must still be at their pre-move places.
	 * targetPositions needs at least as many entries as animatedViews, since both lists are
	 * indexed by i.
	 */
	public void setAnimatedViews(ArrayList<Brick> animatedViews, ArrayList<int[]> targetPositions) {
		this.animatedViews = animatedViews;
		startPositions= new ArrayList<int[]>();
		if (this.animatedViews!= null && this.animatedViews.size()>0) {
			for (int i=0; i<animatedViews.size(); i++) {
				startPositions.add(new int[] {this.animatedViews.get(i).getOffsetX(), this.animatedViews.get(i).getOffsetY()});
				this.targetPositions = targetPositions;
			}
		}
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// On the last frame the exact target is set through setPosition rather than an
		// interpolated offset, so rounding cannot leave a brick short.
		if (interpolatedTime == 1) {
			if (animatedViews!= null && animatedViews.size()>0) {
				for (int i=0; i<animatedViews.size(); i++) {
					animatedViews.get(i).setPosition(targetPositions.get(i)[0], targetPositions.get(i)[1]);
				}
			}
		} else {
			if (animatedViews!= null && animatedViews.size()>0) {
				for (int i=0; i<animatedViews.size(); i++) {					
					// Linear blend, rounded: start 0, target 100 and interpolatedTime 0.25 give
					// round(0*0.75 + 100*0.25) = 25.
					animatedViews.get(i).setOffsetX(Math.round(startPositions.get(i)[0]*(1-interpolatedTime) + targetPositions.get(i)[0]*interpolatedTime));
					animatedViews.get(i).setOffsetY(Math.round(startPositions.get(i)[1]*(1-interpolatedTime) + targetPositions.get(i)[1]*interpolatedTime));
				}
			}
		}
		// The board view draws the bricks itself, so it must be asked to redraw after every offset
		// change.
		boardView.postInvalidate();
		super.applyTransformation(interpolatedTime, t);
	}

}
