/*
 * Layout with a background image that draws grid lines over itself in a color read from app
 * config. Vertical lines come every cellSize pixels for gridColumns lines, and horizontal lines
 * every cellSize for screenHeightInCells lines.
 */
package com.obmeto.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.GameConstants;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;

public class BorderGrid extends RelativeLayout {

	public BorderGrid(Context context) {
		super(context);
		// Giving a ViewGroup a background also makes it run onDraw, which the grid lines depend
		// on.
		setBackgroundResource(R.drawable.bg);
	}

	public BorderGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.bg);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint color = new Paint();

		color.setColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("gridLinesColor")));
		color.setStrokeWidth(2);

		// Starting at 1 leaves no line on the left edge. With cellSize 40 and 3 columns, lines
		// fall at x = 40, 80 and 120.
		for (int i=1; i<=GameConstants.gridColumns; i++) {
			canvas.drawLine(i*GameConstants.cellSize,0,i*GameConstants.cellSize,this.getHeight(), color);
		}

		for (int i=1; i<=GameConstants.screenHeightInCells; i++) {
			canvas.drawLine(0,i*GameConstants.cellSize,this.getWidth(),i*GameConstants.cellSize,color);
		}
	}
}
