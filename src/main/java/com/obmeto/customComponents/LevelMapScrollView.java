/*
 * Horizontally scrolling level map: a row of level icons at random heights, joined by lines drawn
 * between their centers. initialize sets defaults scaled to the screen diagonal. setup must then
 * be called with an activity that implements OnLevelItemClickListener. It posts buildLevels so the
 * view's size is known, and buildLevels inflates one item per level and styles each as solved,
 * current, locked or hidden from maxSolvedLevel. After layout it records icon centers for onDraw
 * and animates to the furthest solved level, past which onScrollChanged stops scrolling.
 */
package com.obmeto.customComponents;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;

import java.util.ArrayList;
import java.util.Random;

public class LevelMapScrollView extends HorizontalScrollView {

	/**
	 * onLevelSelected receives a 1-based level number; onLockedLevelClicked fires for any item
	 * beyond maxSolvedLevel.
	 */
	public interface OnLevelItemClickListener {
		void onLevelSelected(int level);
		void onLockedLevelClicked();
	}

	float lineStrokeWidth;
	float levelTextSize;
	int lineColor, currentTextColor, solvedTextColor;
	int solvedBackground, currentBackground, lockedBackground, hiddenLevelBackground;

	LayoutInflater inflater;
	LinearLayout levelContainer;
	TextView currentLevelText;
	RelativeLayout currentLevelLayout;
	View currentItemView;
	Paint linePaint;
	LevelMapScrollView scrollView = this;

	/**
	 * 0-based index: the item at this index is the current level, lower items are solved and
	 * higher ones locked.
	 */
	int maxSolvedLevel = 0;
	int totalLevelsCount = 0;
	/**
	 * Scroll limit in pixels, the scrollX at which the item at maxSolvedLevel is centered.
	 */
	int maxScrollX = 0;
	int initialScrollX = 0;
	/**
	 * Left margin of the first item and right margin of the last: half the view width minus half
	 * an icon, so both end items can reach the view's center.
	 */
	int startOffset = 0;
	int distanceBetweenItems = 0;
	int iconHalfWidth = 0;
	float density = 1.0f;
	int containerWidth, containerHeight;

	Random random;
	OnLevelItemClickListener levelItemClickListener;
	ArrayList<LevelItem> levelItems = new ArrayList<LevelItem>();
	Activity activity;
	double screenInches;

	private void initialize() {
		this.density = getResources().getDisplayMetrics().density;

		currentTextColor = Color.WHITE;
		solvedTextColor = Color.WHITE;
		lineColor = Color.WHITE;

		lockedBackground = R.drawable.ic_launcher;
		currentBackground = R.drawable.ic_launcher;
		solvedBackground = R.drawable.ic_launcher;
		hiddenLevelBackground = R.drawable.ic_launcher;

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(Color.DKGRAY);

		// Computed before the setters below, because each of them scales its input by this
		// diagonal.
		this.screenInches = this.computeScreenInches(this.getContext());

		totalLevelsCount = 100;
		setLevelItemTextSizeInSP(23);
		setDistanceBetweenLevelItems(50);
		setLineStrokeWidth(10);
		// A null string parses to 0, so this replaces the dark gray set above with a transparent
		// background.
		setBackgroundColorHexValue(null);

		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LevelMapScrollView(Context context) {
		super(context);
		initialize();
	}

	public LevelMapScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public void setOnLevelItemClickItemListener(
			OnLevelItemClickListener levelItemClickListener) {
		this.levelItemClickListener = levelItemClickListener;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Any scroll at or beyond maxScrollX is snapped back to it, so items past the current
		// level cannot be brought to center.
		if (l >= maxScrollX) {
			scrollTo(maxScrollX, t);
		}
	}

	/**
	 * Scales by screen diagonal, then by density. Under 6 inches the value is kept, from 6 to
	 * under 9 it is multiplied by 1.5, and from 9 up by 2. For example, 10 on a 7 inch screen at
	 * density 2 gives 10 * 1.5 * 2 = 30 pixels.
	 */
	public void setLineStrokeWidth(float lineStrokeWidth) {
		if (this.screenInches < 6) {

		} else if (this.screenInches < 9) {
			lineStrokeWidth *= 1.5;
		} else {
			lineStrokeWidth *= 2;
		}
		this.lineStrokeWidth = lineStrokeWidth * density;
	}

	public void setBackgroundColorHexValue(String hexColor) {
		int backgroundColor = LevelMapScrollView.parseColor(hexColor);
		this.setBackgroundColor(backgroundColor);
	}

	public void setBackgroundDrawableResource(int resource) {
		this.setBackgroundResource(resource);
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundDrawableRes(Drawable background) {
		this.setBackground(background);
	}

	/**
	 * Same diagonal scaling as the line width but with no density factor, since setTextSize reads
	 * the value as scaled pixels.
	 */
	public void setLevelItemTextSizeInSP(float levelTextSize) {
		if (this.screenInches < 6) {
			
		} else if (this.screenInches < 9) {
			levelTextSize *= 1.5;
		} else {
			levelTextSize *= 2;
		}
		this.levelTextSize = levelTextSize;
	}

	/**
	 * Diagonal scaling, then conversion to pixels. For example, 50 on a 7 inch screen at density 3
	 * becomes round(1.5 * 50) = 75, then 225 pixels.
	 */
	public void setDistanceBetweenLevelItems(int distanceBetweenItems) {
		if (this.screenInches < 6) {

		} else if (this.screenInches < 9) {
			distanceBetweenItems = Math.round(1.5F * distanceBetweenItems);
		} else {
			distanceBetweenItems *= 2;
		}
		this.distanceBetweenItems = Math.round(distanceBetweenItems * density);
	}

	public int getMaxSolvedLevel() {
		return maxSolvedLevel;
	}

	public void setMaxSolvedLevel(int maxSolvedLevel) {
		this.maxSolvedLevel = maxSolvedLevel;
	}

	public int getTotalLevelsCount() {
		return totalLevelsCount;
	}

	public void setTotalLevelsCount(int levelsCount) {
		this.totalLevelsCount = levelsCount;
	}

	/**
	 * The activity is cast to OnLevelItemClickListener, so it must implement it. buildLevels is
	 * posted because getWidth and getHeight are still 0 before the first layout.
	 */
	public void setup(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.levelItemClickListener = (OnLevelItemClickListener) activity;
		levelContainer = new LinearLayout(getContext());
		// A width and height of 0 mean no container size was set, so the container fills its
		// parent.
		if ((this.containerWidth == 0) && (this.containerHeight == 0)) {
        	levelContainer.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
        	levelContainer.setLayoutParams(new FrameLayout.LayoutParams(this.containerWidth, this.containerHeight));
        }

		post(new Runnable() {
			public void run() {
				buildLevels();
			}
		});
	}

	public void setLevelColors(int lineColor, int solvedTextColor,
			int currentTextColor) {
		if (lineColor != 0) {
			this.lineColor = lineColor;
		}
		if (solvedTextColor != 0) {
			this.solvedTextColor = solvedTextColor;
		}
		if (currentTextColor != 0) {
			this.currentTextColor = currentTextColor;
		}
	}

	public void setLevelDrawables(int solvedBackground, int currentBackground,
			int lockedBackground, int hiddenBackground) {
		if (solvedBackground != 0) {
			this.solvedBackground = solvedBackground;
		}
		if (currentBackground != 0) {
			this.currentBackground = currentBackground;
		}
		if (lockedBackground != 0) {
			this.lockedBackground = lockedBackground;
		}
		// Unlike the other three, a 0 is stored here, which turns off the reserved hidden last
		// item.
		this.hiddenLevelBackground = hiddenBackground;
	}

	/**
	 * Reads children of levelContainer, so buildLevels must have run. Both indexes are clamped to
	 * the last child, so a level past the end scrolls to the final item. Every item is then
	 * restyled for the new maxSolvedLevel.
	 */
	public void scrollToLevel(int level, int maxSolvedLevel) {
		this.setMaxSolvedLevel(maxSolvedLevel);
		maxScrollX = computeScrollX(scrollView,
				levelContainer.getChildAt(
						maxSolvedLevel >= levelContainer.getChildCount() ? levelContainer
								.getChildCount() - 1 : maxSolvedLevel));
		initialScrollX = computeScrollX(scrollView,
				levelContainer.getChildAt(level >= levelContainer
						.getChildCount() ? levelContainer.getChildCount() - 1
						: level));
		scrollTo(initialScrollX, 0);

		if (levelItems != null && levelItems.size() > 0) {
			for (int i = 0; i < levelItems.size(); i++) {
				setLevelResources(i);
			}
		}
	}

	private void setLevelResources(int level) {
		// With a hidden drawable set, the last item is reserved for it and never shows a number.
		// Otherwise an item is solved below maxSolvedLevel, locked with its number hidden above
		// it, and current when equal. For example, with maxSolvedLevel 3, items 0 to 2 are solved,
		// 3 is current and 4 onward are locked.
		if (level < ((this.hasHiddenBackground()) ? levelItems.size() - 1
				: levelItems.size())) {
			levelItems.get(level).label.setText(String.valueOf(level + 1));
			levelItems.get(level).label.setVisibility(View.VISIBLE);
			if (level < maxSolvedLevel) {
				levelItems.get(level).container
						.setBackgroundResource(solvedBackground);
				levelItems.get(level).label.setTextColor(solvedTextColor);
			} else if (level > maxSolvedLevel) {
				levelItems.get(level).container
						.setBackgroundResource(lockedBackground);
				levelItems.get(level).label.setVisibility(View.INVISIBLE);
			} else {
				levelItems.get(level).container
						.setBackgroundResource(currentBackground);
				levelItems.get(level).label.setTextColor(currentTextColor);
			}
		} else {
			levelItems.get(level).container
					.setBackgroundResource(hiddenLevelBackground);
			levelItems.get(level).label.setVisibility(View.INVISIBLE);
		}
	}

	private boolean hasHiddenBackground() {
		// Resource id 0 means no hidden-level drawable.
		if (hiddenLevelBackground != 0) {
			return true;
		}
		return false;
	}

	void buildLevels() {
		random = new Random();
		// Half the width of the solved-level drawable is used to place every item, whatever
		// drawable it shows.
		iconHalfWidth = getResources().getDrawable(R.drawable.level_solved_icon).getIntrinsicWidth()/2;

		startOffset = getWidth() / 2 - iconHalfWidth;

		for (int i = 0; i < totalLevelsCount; i++) {
			currentItemView = inflater.inflate(R.layout.level_map_item, null);
			currentLevelText = (TextView) currentItemView
					.findViewById(R.id.txtLevel);
			currentLevelLayout = (RelativeLayout) currentItemView
					.findViewById(R.id.rlLevel);

			currentLevelText.setTextSize(levelTextSize);

			int itemY = 0;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only the first item has startOffset as its left margin. The last item also gets
			// startOffset on its right, so it too can scroll to center.
			int leftMargin = (i == 0) ? startOffset : distanceBetweenItems;
			params.setMargins(leftMargin, 0, 0, 0);

			if (i == totalLevelsCount - 1) {
				params.setMargins(distanceBetweenItems, 0, startOffset, 0);
			}

			currentLevelLayout.setLayoutParams(params);
			levelContainer.addView(currentLevelLayout, i);
			levelItems.add(i, new LevelItem(currentLevelLayout, currentLevelText));

			//placement of icon
			if (i == 0 || i == totalLevelsCount - 1) {
				itemY = getHeight()/2 - iconHalfWidth;
			} else {
				itemY = this.random.nextInt(getHeight() - 3 * iconHalfWidth);
				if (itemY < iconHalfWidth) {
					itemY = iconHalfWidth;
				}
			}

			currentLevelLayout.setY(itemY);

			// The tag holds the 0-based index that LevelItemClickListener reads back.
			currentLevelLayout.setTag(i);
			currentLevelLayout.setOnClickListener(new LevelItemClickListener());

		}
        for (int i = 0; i < totalLevelsCount; i++) {
            setLevelResources(i);
        }
        this.addView(levelContainer);
        // A second post runs after levelContainer has been added and laid out, so on-screen
        // locations are real. Each item's center is stored relative to the scroll view's own
        // on-screen position for onDraw.
        scrollView.post(new Runnable() {
            public void run() {
                    int[] itemLocation = new int[2];
                    int[] mapLocation = new int[2];

                    scrollView.getLocationOnScreen(mapLocation);
                    for (int i = 0; i < levelItems.size(); i++) {
                            levelItems.get(i).container.getLocationOnScreen(itemLocation);
                            levelItems.get(i).setPosition(new Point(itemLocation[0] + levelItems.get(i).container.getWidth()/2 - mapLocation[0], itemLocation[1] + levelItems.get(i).container.getHeight()/2 - mapLocation[1]));
                    }
                    updateLinePaint();
                    // maxScrollX is recomputed now that items have real positions, then the map
                    // scrolls to it over one second.
                    maxScrollX = computeScrollX(scrollView, levelContainer.getChildAt(maxSolvedLevel >= levelContainer.getChildCount() ? levelContainer.getChildCount() - 1 : maxSolvedLevel));

                    ObjectAnimator scrollX = ObjectAnimator.ofInt(scrollView, "scrollX", maxScrollX);
                    scrollX.setDuration(1000);
                    scrollX.start();
            }
        });
	}

	public void updateLinePaint() {
		this.linePaint = new Paint();
		this.linePaint.setColor(this.lineColor);
		this.linePaint.setStrokeWidth(this.lineStrokeWidth);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setAntiAlias(true);
		this.invalidate();
	}

	class LevelItem {
		TextView label;
		RelativeLayout container;
		Point position;

		protected LevelItem(RelativeLayout container, TextView label) {
			this.container = container;
			this.label = label;
		}

		public Point getPosition() {
			return position;
		}

		public void setPosition(Point position) {
			this.position = position;
		}
	}

	/**
	 * Sums getLeft up the parent chain to this scroll view to get the item's x inside the scrolled
	 * content. Subtracting startOffset gives the scrollX that centers an icon whose width is twice
	 * iconHalfWidth. For example, left 1000 and startOffset 300 give 700.
	 */
	public int computeScrollX(LevelMapScrollView scroller, View mapItemView) {
		Point position = new Point();
		accumulateOffset(scroller, mapItemView.getParent(), mapItemView,
				position);
		return position.x - startOffset;
	}

	private void accumulateOffset(ViewGroup scrollView, ViewParent parent,
			View mapItemView, Point position) {
		ViewGroup parentGroup = ((ViewGroup) parent);
		position.x += mapItemView.getLeft();
		position.y += mapItemView.getTop();
		// The recursion stops once the parent is the scroll view, so mapItemView has to sit inside
		// it.
		if (!parentGroup.equals(scrollView)) {
			accumulateOffset(scrollView, parentGroup.getParent(), parentGroup,
					position);
		}
	}

	private final class LevelItemClickListener implements View.OnClickListener {

		public void onClick(View v) {
			int level = (Integer) v.getTag();
			// Items past maxSolvedLevel report a locked tap. All others report their index plus
			// one as the level number.
			if (level > maxSolvedLevel) {
				if (levelItemClickListener != null) {
					levelItemClickListener.onLockedLevelClicked();
				}
			} else {
				if (levelItemClickListener != null) {
					levelItemClickListener.onLevelSelected(level + 1);
				}
			}
		}
	}

	/**
	 * Joins each item's center to the next one's. Centers start as null, so nothing is drawn until
	 * buildLevels' posted runnable has recorded them and created linePaint.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (levelItems != null && levelItems.size() > 0) {
			for (int i = 0; i < levelItems.size() - 1; i++) {
				if (levelItems.get(i).getPosition() != null) {
					canvas.drawLine(levelItems.get(i).getPosition().x,
							levelItems.get(i).getPosition().y,
							levelItems.get(i + 1).getPosition().x,
							levelItems.get(i + 1).getPosition().y, linePaint);
				}
			}
		}
	}

	/**
	 * Accepts colors with or without a leading '#', so "FF0000" and "#FF0000" parse alike. Null or
	 * empty input returns 0, which is transparent.
	 */
	public static int parseColor(String colorString) {
		if (colorString != null && !colorString.equalsIgnoreCase("")) {
			if (colorString.contains("#")) {
				return Color.parseColor(colorString);
			} else {
				return Color.parseColor("#" + colorString);
			}
		} else {
			return 0;
		}
	}

	/**
	 * Diagonal in inches from pixel size and densityDpi. For example, 1080x1920 at 480 dpi gives
	 * 2.25 by 4 inches, a diagonal of about 4.59.
	 */
	public double computeScreenInches(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int dpi = metrics.densityDpi;

		double wInches = (double) width / dpi;
		double hInches = (double) height / dpi;

		return Math.sqrt((Math.pow(wInches, 2) + Math.pow(hInches, 2)));
	}
}
