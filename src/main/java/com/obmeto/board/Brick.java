package com.obmeto.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obmeto.GameConstants;

/**
 * One piece. grid is board-sized and marks the piece's cells in their solved place; after trim,
 * shape is the piece's bounding box of grid, and rows and columns are its size in cells. The
 * offsets are the pixel position of the shape's top-left cell.
 */
public class Brick {

    public int[][] grid;
    public int[][] shape;
    public int rows, columns;
    public int minX, maxX, minY, maxY;
    public int skinIndex;
    public boolean active;

    Context context;
    boolean selected;
    int offsetX, offsetY;
    Bitmap skin;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Brick(Context context, int rows, int columns) {
        this.context = context;
        this.rows = rows;
        this.columns = columns;
        grid = new int[rows][columns];
    }

    public Brick(Context context, int rows, int columns, int[][] matrix, int skinIndex) {
        this(context, rows, columns);
        for (int i = 0; i < rows; i++)
            System.arraycopy(matrix[i], 0, grid[i], 0, columns);
        this.skinIndex = skinIndex;
    }

    /**
     * Finds the filled cells' bounds in grid: minX..maxX are columns, minY..maxY rows.
     */
    public void computeBounds() {
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = -1;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] == 1) {
                    minX = Math.min(minX, j);
                    maxX = Math.max(maxX, j);
                    minY = Math.min(minY, i);
                    maxY = Math.max(maxY, i);
                }
            }
        }
    }

    public void trim() {
        computeBounds();
        rows = maxY - minY + 1;
        columns = maxX - minX + 1;
        shape = new int[rows][columns];
        for (int i = 0; i < rows; i++)
            System.arraycopy(grid[minY + i], minX, shape[i], 0, columns);
    }

    public void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void moveBy(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public int getPositionX() {
        return offsetX;
    }

    public int getPositionY() {
        return offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getCellWidth() {
        return maxX - minX + 1;
    }

    public int getCellHeight() {
        return maxY - minY + 1;
    }

    public int getPixelWidth() {
        return getCellWidth() * GameConstants.cellSize;
    }

    public int getPixelHeight() {
        return getCellHeight() * GameConstants.cellSize;
    }

    /**
     * The largest whole-cell offsets that keep the piece in the area where pieces are scattered:
     * the screen width, and the height above the gap and the banner.
     */
    public int getMaxOffsetX() {
        return (GameConstants.screenWidthInCells - getCellWidth()) * GameConstants.cellSize;
    }

    public int getMaxOffsetY() {
        return (GameConstants.screenHeightInCells - GameConstants.gapSize - getCellHeight() - BoardView.getBannerHeight() / GameConstants.cellSize) * GameConstants.cellSize;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * True when (x, y) lies on one of the piece's filled cells.
     */
    public boolean hitTest(int x, int y) {
        if (x < offsetX || y < offsetY)
            return false;
        int column = (x - offsetX) / GameConstants.cellSize;
        int row = (y - offsetY) / GameConstants.cellSize;
        return row < rows && column < columns && shape[row][column] == 1;
    }

    /**
     * Draws the skin brick&lt;skinIndex&gt; on every filled cell with its top-left at (x, y). A
     * highlighted piece takes its alpha from BoardView.fadeAnimation.
     */
    public void draw(Canvas canvas, int x, int y, boolean forShare, boolean highlighted) {
        if (skin == null) {
            skin = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier("brick" + skinIndex, "drawable", context.getPackageName()));
        }
        paint.setAlpha(255);
        if (highlighted && !forShare && BoardView.fadeAnimation != null) {
            BoardView.fadeAnimation.getTransformation(System.currentTimeMillis(), BoardView.transformation);
            paint.setAlpha(Math.round(255 * BoardView.transformation.getAlpha()));
        }
        Rect cell = new Rect();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (shape[i][j] == 1) {
                    cell.set(x + j * GameConstants.cellSize, y + i * GameConstants.cellSize,
                            x + (j + 1) * GameConstants.cellSize, y + (i + 1) * GameConstants.cellSize);
                    canvas.drawBitmap(skin, null, cell, paint);
                }
            }
        }
    }
}
