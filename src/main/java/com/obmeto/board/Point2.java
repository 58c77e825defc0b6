package com.obmeto.board;

/**
 * A pair of grid or pixel coordinates. BoardView uses x as the row and y as the column while
 * generating pieces, and x as the column and y as the row in gridCellOf.
 */
public class Point2 {

    public int x;
    public int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
