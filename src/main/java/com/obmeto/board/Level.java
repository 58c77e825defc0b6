package com.obmeto.board;

/**
 * A board with two fixed pieces instead of a random split.
 */
public class Level extends Board {

    /**
     * One fixed piece: a board-sized matrix with 1 where the piece lies when solved, and its skin.
     */
    public static class Puzzle {
        public int[][] matrix;
        public int skin;

        public Puzzle(int[][] matrix, int skin) {
            this.matrix = matrix;
            this.skin = skin;
        }
    }

    Puzzle firstPuzzle;
    Puzzle secondPuzzle;

    public Level(int rows, int columns, int[][] matrix, Puzzle firstPuzzle, Puzzle secondPuzzle) {
        super(rows, columns, 2, matrix);
        this.firstPuzzle = firstPuzzle;
        this.secondPuzzle = secondPuzzle;
    }

    public Puzzle getFirstPuzzle() {
        return firstPuzzle;
    }

    public Puzzle getSecondPuzzle() {
        return secondPuzzle;
    }
}
