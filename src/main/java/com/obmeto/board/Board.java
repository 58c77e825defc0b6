package com.obmeto.board;

/**
 * A board to fill: rows x columns, split into number pieces. The matrix is indexed
 * [row][column] and holds 1 for every cell that must be covered; a null matrix means the whole
 * rectangle.
 */
public class Board {

    int rows;
    int columns;
    int number;
    int[][] matrix;

    public Board(int rows, int columns, int number, int[][] matrix) {
        this.rows = rows;
        this.columns = columns;
        this.number = number;
        if (matrix == null) {
            matrix = new int[rows][columns];
            for (int[] row : matrix)
                java.util.Arrays.fill(row, 1);
        }
        this.matrix = matrix;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getNumber() {
        return number;
    }

    public int[][] getMatrix() {
        return matrix;
    }
}
