/*
 * Builds or restores a puzzle level, scatters its pieces over the play area, lets one pointer drag
 * one piece at a time, snaps dropped pieces to the cell grid and checks whether they cover the
 * target shape exactly. setUp must run first, because it creates the grids, the piece list, the
 * paint and the move animation. The static pieces list doubles as drawing order: its last entry is
 * drawn on top and hit-tested first. A solved check adds every piece into playerGrid, compares it
 * with targetGrid and, on a match, updates the level preferences and notifies the static listener,
 * after which touches are ignored.
 */
package com.obmeto.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.GameConstants;
import com.obmeto.PlayActivity;
import com.obmeto.customComponents.AnimatedViewsAnimation;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.SoundManager;
import com.kovacnicaCmsLibrary.CmsManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Keeps much of its state in static fields (pieces, draggedPiece, highlight and animation objects,
 * bannerHeight, listener), so every instance reads and overwrites the same values.
 */
public class BoardView extends View {

    /**
     * Pixel position of the board's top-left corner, set in setUp so the board is centred in whole
     * cells over the play area.
     */
    int boardX;
    int boardY;
    int boardWidth;
    int boardHeight;
    Context context;

    /**
     * Reads the static bannerHeight; setBannerHeight writes the same static field through this, so
     * the value must be set before setUp, which subtracts it when centring the board and
     * scattering pieces.
     */
    public static int getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public void setBoardX(int boardX) {
        this.boardX = boardX;
    }

    public void setBoardY(int boardY) {
        this.boardY = boardY;
    }

    public int getBoardY() {
        return boardY;
    }

    public int getBoardX() {
        return boardX;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public int getBoardHeight() {
        return boardHeight;
    }

    /**
     * onLevelCompleted receives the stored lastLevelKey value, which defaults to 1.
     */
    public interface BoardListener {
        void onLevelCompleted(int levelDone);
    }

    /**
     * Set to 1 where a generated piece already claims a cell; only the random generator reads and
     * writes it.
     */
    int[][] occupiedCells;
    /**
     * The level's matrix indexed [row][column]; a 1 marks a cell the pieces must cover.
     */
    int[][] targetGrid;
    /**
     * Filled by applyPieces with the sum of all piece cells, so a cell covered twice holds 2 and
     * fails matchesTarget.
     */
    int[][] playerGrid;
    Paint gridPaint;

    /**
     * The piece being dragged; it stays null between gestures, so move events arriving then change
     * nothing.
     */
    public static Brick draggedPiece;

    /**
     * Top-left pixel points accepted while scattering; overlapCount pairs entry i with the size of
     * pieces.get(i).
     */
    ArrayList<Point2> placedCells;

    Random random;
    int rows, cols, pieceCount;

    public static Transformation transformation;
    public static AlphaAnimation fadeAnimation;
    /**
     * Index into pieces of the flashing piece, or -1 when none; the fade animation's end callback
     * resets it.
     */
    public static int highlightedIndex = -1;
    public static Paint highlightPaint;
    /**
     * Last position of the owning pointer, used as the origin of the next move delta.
     */
    private float touchStartX, touchStartY;
    public static int bannerHeight;
    /**
     * Set when a piece is grabbed and cleared on its first move, so the pickup sound plays once
     * per grab.
     */
    boolean pickedUp;
    /**
     * True only after the grabbed piece has actually moved, so the drop sound is skipped for a
     * plain tap.
     */
    public static boolean dragging;
    Board levelSpec;
    public static ArrayList<Brick> pieces;
    /**
     * Holds at most one pointer id, the one that owns the drag, because ids are only added while
     * the list is empty.
     */
    ArrayList<Integer> activePointerIds = new ArrayList<Integer>();

    int activeIndex = -1;


    /**
     * Set once completion is reported; onTouchEvent then returns false for every event.
     */
    boolean locked = false;
    public static BoardListener boardListener;
    boolean completed = false;

    /**
     * Chooses the pieces from one of three sources: a layout saved under "Level_" plus the level
     * number, a random layout for a plain Board, or the two fixed puzzles of a Level. New layouts
     * are saved so the level comes back the same. Every piece is then trimmed, the board is
     * centred and the pieces are scattered.
     */
    public void setUp(Context context, final Board levelSpec) {
        random = new Random();

        this.levelSpec = levelSpec;
        this.targetGrid = levelSpec.getMatrix();

        this.context = context;
        locked = false;


        this.rows = levelSpec.getRows();
        this.cols = levelSpec.getColumns();
        this.pieceCount = levelSpec.getNumber();

        boardWidth = cols * GameConstants.cellSize;
        boardHeight = rows * GameConstants.cellSize;

        pieces = new ArrayList<Brick>();

        // The current level comes from preferences, defaulting to 1; it selects both the saved
        // layout and the save key.
        int level = AppUtils.getInstance().getPrefs(context).getInt(GameConstants.lastLevelKey, 1);


        // A saved layout takes priority over generation, so re-entering a level shows the same
        // pieces and skins.
        if (AppUtils.getInstance().getPrefs(context).getString("Level_" + level, null) != null) {
            occupiedCells = new int[rows][cols];
            playerGrid = new int[rows][cols];

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    occupiedCells[i][j] = 0;
                    playerGrid[i][j] = 0;
                }
            }
            loadLevel(level);
            for (Brick piece : pieces)
                piece.trim();
        } else {
            if (!(levelSpec instanceof Level)) {
                generateRandomLevel();


                // Tracks skins already used so each piece retries until it gets an unused skin
                // from 1 to 10. The size check ends the retries once ten skins are taken, so from
                // the eleventh piece on skins can repeat.
                ArrayList<Integer> list = new ArrayList<>();
                for (Brick piece : pieces) {
                    piece.skinIndex = random.nextInt(10) + 1;
                    while (list.contains(piece.skinIndex) && list.size() < 10)
                        piece.skinIndex = random.nextInt(10) + 1;

                    list.add(piece.skinIndex);

                }
            } else {
                occupiedCells = new int[rows][cols];
                playerGrid = new int[rows][cols];
                if (pieces == null) {
                    pieces = new ArrayList<Brick>();
                }
                // A Level supplies exactly two pieces, each built from its puzzle's matrix and
                // skin.
                pieces.add(new Brick(context, rows, cols, ((Level) levelSpec).getFirstPuzzle().matrix, ((Level) levelSpec).getFirstPuzzle().skin));
                pieces.add(new Brick(context, rows, cols, ((Level) levelSpec).getSecondPuzzle().matrix, ((Level) levelSpec).getSecondPuzzle().skin));
            }
            // Only levels up to totalLevels are stored, so later levels are generated again each
            // time.
            if (level <= GameConstants.totalLevels) {
                saveLevel(level, rows, cols);
            }
            // Trimming happens after saving, so the saved string holds each piece's full
            // board-sized grid.
            for (Brick piece : pieces)
                piece.trim();
        }


        // Free space in whole cells, halved with integer division. Example: gridColumns 10 and
        // cols 5 give 5 free columns, 5/2 = 2, so the board starts two cells in. Screen height 16
        // cells, gap 2, a banner of 2 cells and 6 rows leave 6, so the board starts three cells
        // down.
        int widthInCells = GameConstants.gridColumns - cols;
        int heightInCells = GameConstants.screenHeightInCells - GameConstants.gapSize - (bannerHeight / GameConstants.cellSize) - rows;
        int leftSideInPixels = (widthInCells / 2) * GameConstants.cellSize;
        int topSideInPixels = (heightInCells / 2) * GameConstants.cellSize;
        setBoardX(leftSideInPixels);
        setBoardY(topSideInPixels);

        scatterPieces();


        moveAnimation = new AnimatedViewsAnimation(this);
        pendingPieces = new ArrayList<>();
        gridPaint = new Paint();
        gridPaint.setColor(AppUtils.parseHexColor(AppConfig.getInstance().getValue("boardColor")));
        // 76.5 rounds to 77 of 255, about 30% opacity.
        gridPaint.setAlpha(Math.round(76.5f));
        gridPaint.setStyle(Paint.Style.FILL);


    }

    /**
     * Parses pieces separated by "|", each written as skin then rows joined by "+", with
     * comma-separated cell values. Example: "3+1,0,+1,1,+|" gives skin 3 and rows "1,0," and
     * "1,1,". Java's split drops trailing empty strings, so this is 2 rows of 2 columns. Values go
     * into piece.grid; piece.shape is only allocated here.
     */
    void loadLevel(int level) {
        String matrixString = AppUtils.getInstance().getPrefs(context).getString("Level_" + level, null);
        // A missing or empty string adds no pieces, leaving the list empty.
        if (matrixString == null || matrixString.equalsIgnoreCase(""))
            return;

        String[] tokens = matrixString.split("\\|");

        for (int t = 0; t < tokens.length; t++) {
            String[] lineTokens = tokens[t].split("\\+");

            int skin = Integer.parseInt(lineTokens[0]);
            // The row count comes from the number of "+" tokens after the skin, and the column
            // count from the first row alone.
            int rows = lineTokens.length - 1;
            int cols = lineTokens[1].split(",").length;
            Brick piece = new Brick(context, rows, cols);
            piece.shape = new int[rows][cols];
            piece.skinIndex = skin;
            for (int i = 0; i < rows; i++) {

                String[] values = lineTokens[i + 1].split(",");

                for (int j = 0; j < cols; j++) {
                    piece.grid[i][j] = Integer.parseInt(values[j]);
                }
            }
            pieces.add(piece);
        }
    }

    /**
     * Writes the format that loadLevel parses, always at the board's rows by cols size. Every
     * value is followed by ",", every row by "+" and every piece by "|"; loadLevel tolerates these
     * trailing separators because split discards trailing empty strings.
     */
    void saveLevel(int level, int rows, int cols) {
        StringBuilder builder = new StringBuilder();

        for (Brick piece : pieces) {
            builder.append(piece.skinIndex + "+");
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    builder.append(piece.grid[i][j] + ",");
                }
                builder.append("+");
            }
            builder.append("|");
        }

        AppUtils.getInstance().getPrefs(context).edit()
                .putString("Level_" + level, builder.toString()).apply();
    }


    /**
     * Seeds one cell per piece and grows the pieces until they cover every target cell. If any
     * piece's bounding box has fewer than four cells, it calls itself again and starts over from
     * empty grids.
     */
    private void generateRandomLevel() {
        occupiedCells = new int[rows][cols];
        playerGrid = new int[rows][cols];

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                occupiedCells[i][j] = 0;
                playerGrid[i][j] = 0;
            }
        }

        // Clearing matters on a retry, because placeRandomPieces indexes pieces from zero and
        // expects the list to be empty.
        if (pieces != null && pieces.size() > 0) {
            pieces.clear();
        }

        placeRandomPieces(pieceCount);

        fillRemainingCells();

        boolean areThereSmallPieces = false;
        for (Brick piece : pieces) {
            if (!hasRoomFor(piece, 3)) {
                areThereSmallPieces = true;
                break;
            }
        }

        if (areThereSmallPieces)
            generateRandomLevel();
    }

    /**
     * Measures the bounding box, not the number of filled cells. With cellCount 3, a 1x3 bar has
     * area 3 and fails, while a three-cell L inside a 2x2 box has area 4 and passes.
     */
    boolean hasRoomFor(Brick piece, int cellCount) {
        piece.computeBounds();
        int pieceWidth = piece.maxX - piece.minX + 1;
        int pieceHeight = piece.maxY - piece.minY + 1;

        if ((pieceHeight * pieceWidth) >= (cellCount + 1)) {
            return true;
        } else return false;

    }

    /**
     * Picks a seed cell per piece with targetGrid not 0 and marks it in both the new piece's grid
     * and occupiedCells. Because && binds tighter than ||, a candidate is turned away when it is a
     * target-0 cell, or when it is already occupied and lies within two rows and columns of an
     * earlier seed. At this stage only seeds are occupied, so this turns away a repeated seed
     * cell.
     */
    void placeRandomPieces(int pieceCount) {
        ArrayList<Point2> chosenPoints = new ArrayList<>();

        for (int i = 0; i < pieceCount; i++) {
            Point2 startPoint = new Point2(random.nextInt(rows), random.nextInt(cols));
            boolean valid = false;
            while (!valid) {
                startPoint = new Point2(random.nextInt(rows), random.nextInt(cols));
                if (targetGrid[startPoint.getX()][startPoint.getY()] != 0) {
                    valid = true;
                    for (int ii = 0; ii < chosenPoints.size(); ii++) {
                        if (Math.abs(chosenPoints.get(ii).getX() - startPoint.getX()) <= 2 && Math.abs(chosenPoints.get(ii).getY() - startPoint.getY()) <= 2
                                && occupiedCells[startPoint.getX()][startPoint.getY()] == 1
                                || targetGrid[startPoint.getX()][startPoint.getY()] == 0) {
                            valid = false;
                            break;
                        }
                    }
                }
            }


            chosenPoints.add(startPoint);
            // Each piece is allocated at full board size, and pieces.get(i) works because the list
            // starts empty and gains one piece per loop pass.
            pieces.add(new Brick(context, rows, cols));
            pieces.get(i).grid[chosenPoints.get(i).getX()][chosenPoints.get(i).getY()] = 1;
            occupiedCells[chosenPoints.get(i).getX()][chosenPoints.get(i).getY()] = 1;
        }
    }

    /**
     * Round-robin growth: in each pass, every piece that still has a free neighbouring target cell
     * claims one at random, until the occupied count reaches the number of target cells. Seed
     * cells are already counted in placedCells.
     */
    void fillRemainingCells() {
        int placedCells = 0;
        int totalCells = 0;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (occupiedCells[i][j] == 1) {
                    placedCells++;
                }
                if (targetGrid[i][j] == 1) {
                    totalCells++;
                }
            }
        }

        while (placedCells < totalCells) {
            for (Brick piece : pieces) {
                // The list may hold the same cell twice when it touches two cells of the piece,
                // which makes such cells likelier picks.
                ArrayList<Point2> availableCells = findExpansionCells(piece);
                if (availableCells.size() == 0) continue;
                int randomCellIndex = random.nextInt(availableCells.size());
                piece.grid[availableCells.get(randomCellIndex).getX()][availableCells.get(randomCellIndex).getY()] = 1;
                occupiedCells[availableCells.get(randomCellIndex).getX()][availableCells.get(randomCellIndex).getY()] = 1;
                placedCells++;
            }
        }
    }

    /**
     * Collects the free neighbours of every filled cell of the piece; rows come from the board,
     * columns from the piece.
     */
    ArrayList<Point2> findExpansionCells(Brick piece) {
        ArrayList<Point2> possibleCells = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < piece.columns; j++) {
                if (piece.grid[i][j] == 1) {
                    possibleCells.addAll(neighbourCells(i, j));
                }

            }
        }
        return possibleCells;
    }

    /**
     * Four-way neighbours where x is the row and y the column. A neighbour is kept only if it lies
     * in bounds, is unclaimed and belongs to the target.
     */
    ArrayList<Point2> neighbourCells(int x, int y) {
        ArrayList<Point2> cells = new ArrayList<>();
        if (x + 1 < rows && occupiedCells[x + 1][y] == 0 && targetGrid[x + 1][y] == 1) {
            cells.add(new Point2(x + 1, y));
        }
        if (x - 1 >= 0 && occupiedCells[x - 1][y] == 0 && targetGrid[x - 1][y] == 1) {
            cells.add(new Point2(x - 1, y));
        }
        if (y + 1 < cols && occupiedCells[x][y + 1] == 0 && targetGrid[x][y + 1] == 1) {
            cells.add(new Point2(x, y + 1));
        }
        if (y - 1 >= 0 && occupiedCells[x][y - 1] == 0 && targetGrid[x][y - 1] == 1) {
            cells.add(new Point2(x, y - 1));
        }
        return cells;
    }

    /**
     * applyPieces runs only when every piece lies inside the board, since it indexes playerGrid by
     * each piece's cell position. On failure playerGrid is cleared so the next check starts from
     * zero; on success it is left filled.
     */
    boolean isPuzzleSolved() {
        boolean allPiecesInside = true;
        for (Brick piece : pieces) {
            if (!isInsideBoard(piece)) {
                allPiecesInside = false;
                break;
            }
        }
        boolean solved = false;
        if (allPiecesInside) {
            applyPieces();
            solved = matchesTarget();

        }

        if (!solved) {
            clearPlayerGrid();
        }

        return solved;
    }

    /**
     * Compares each piece's pixel rectangle with the board rectangle. Example: boardX 100 and a
     * piece at x 99 still passes the left test, because 99 + 1 >= 100.
     */
    boolean isInsideBoard(Brick piece) {
        // allows one pixel of slack on each edge
       if (piece.getOffsetX() + 1 >= getBoardX() && piece.getOffsetY() + 1 >= getBoardY()
            && piece.getOffsetX() + piece.getPixelWidth() - 1 <= getBoardX() + getBoardWidth()
            && piece.getOffsetY() + piece.getPixelHeight() - 1 <= getBoardY() + getBoardHeight())
    return true;
    else return false;
    }

    /**
     * Cell-by-cell equality, so an overlap (2), an uncovered target cell (0 against 1) or a
     * covered hole (1 against 0) all fail.
     */
    boolean matchesTarget() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (playerGrid[i][j] != targetGrid[i][j])
                    return false;
            }
        }
        return true;
    }

    void clearPlayerGrid() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                playerGrid[i][j] = 0;
            }
        }
    }

    /**
     * Adds each piece's shape into playerGrid, starting at the cell under the piece's offset.
     * gridCellOf returns the column as x and the row as y. The extent comes from the piece's
     * stored bounds, which this method does not recompute.
     */
    void applyPieces() {
        for (Brick piece : pieces) {
            int minX = gridCellOf(piece).getX();
            int minY = gridCellOf(piece).getY();

            int lastColumn = piece.maxX - piece.minX;
            int lastRow = piece.maxY - piece.minY;

            int tempPieceY = 0;
            for (int i = minY; i < lastRow + minY + 1; i++) {
                int tempPieceX = 0;
                for (int j = minX; j < lastColumn + minX + 1; j++) {
                    playerGrid[i][j] += piece.shape[tempPieceY][tempPieceX];
                    tempPieceX++;
                }
                tempPieceY++;
            }
        }
    }

    /**
     * Integer division truncates. Example: boardX 100, cellSize 50 and offset 130 give column 0,
     * and an offset of 70 also gives 0, because -30/50 is 0.
     */
    Point2 gridCellOf(Brick piece) {
        return new Point2((piece.getOffsetX() - getBoardX()) / GameConstants.cellSize,
                (piece.getOffsetY() - getBoardY()) / GameConstants.cellSize);
    }

    /**
     * Draws only the target cells when a matrix exists, otherwise the whole board rectangle, then
     * the pieces in list order so later pieces cover earlier ones. The highlighted piece is drawn
     * with the last argument true, and invalidate keeps frames coming while the highlight lasts.
     */
    public void drawBoard(Canvas canvas) {
        if (targetGrid != null) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    if (targetGrid[y][x] == 1) {
                        canvas.drawRect(boardX + x * GameConstants.cellSize, boardY + y * GameConstants.cellSize, boardX + (x + 1) * GameConstants.cellSize, boardY + (y + 1) * GameConstants.cellSize, gridPaint);
                    }
                }
            }
        } else {
            canvas.drawRect(boardX, boardY, boardX + boardWidth, boardY + boardHeight, gridPaint);
        }
        for (int i = 0; i < pieces.size(); i++) {
            if (highlightedIndex > -1) {
                if (highlightedIndex == i) {
                    pieces.get(i).draw(canvas, pieces.get(i).getOffsetX(), pieces.get(i).getOffsetY(), false, true);
                    invalidate();
                } else {
                    pieces.get(i).draw(canvas, pieces.get(i).getOffsetX(), pieces.get(i).getOffsetY(), false, false);
                }
            } else {
                pieces.get(i).draw(canvas, pieces.get(i).getOffsetX(), pieces.get(i).getOffsetY(), false, false);
            }
        }

    }

    /**
     * Finds the piece's index by identity. The shared fade animation is built once and reused: 100
     * ms, reversing, repeated three times, so four passes of about 400 ms in total, after which
     * highlightedIndex returns to -1.
     */
    public void markSelected(final Brick piece) {
        for (int i = 0; i < pieces.size(); i++) {
            if (piece == pieces.get(i)) {
                highlightedIndex = i;
            }
        }

        if (fadeAnimation == null) {
            highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            transformation = new Transformation();
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setDuration(100);
            fadeAnimation.setRepeatMode(Animation.REVERSE);
            fadeAnimation.setRepeatCount(3);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    highlightedIndex = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        Log.d("[0]", pieces.get(0).active ? "true" : "false");
        Log.d("[1]", pieces.get(1).active ? "true" : "false");

        fadeAnimation.start();
        // Samples the animation at the current time into the shared transformation before the
        // redraw is requested.
        fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);

        invalidate();
    }

    /**
     * Places each piece at a random cell-aligned spot in the play area above the gap and banner.
     * The first piece is always accepted; later ones go through overlapCount and fall back to
     * setNewCoordinates. nextInt needs a positive bound, so each piece must be smaller than that
     * area. Example: 10 screen cells and a 3-cell-wide piece give columns 0 to 6.
     */
    void scatterPieces() {
        placedCells = new ArrayList<>();
        for (Brick piece : pieces) {

            int pieceX = random.nextInt(GameConstants.screenWidthInCells - piece.getCellWidth()) * GameConstants.cellSize;
            int pieceY = random.nextInt(GameConstants.screenHeightInCells - GameConstants.gapSize - piece.getCellHeight() - (bannerHeight / GameConstants.cellSize)) * GameConstants.cellSize;
            Point2 point = new Point2(pieceX, pieceY);
            if (placedCells != null) {
                if (placedCells.size() == 0) {
                    placedCells.add(point);
                    piece.setPosition(pieceX, pieceY);
                    continue;
                }
                if (overlapCount(point, piece) == 0) {
                    placedCells.add(point);
                    piece.setPosition(pieceX, pieceY);
                    continue;
                } else {
                    setNewCoordinates(piece);
                }
            }
        }
    }

    /**
     * Tests the candidate rectangle against the first min(placed, pieces) accepted points, using
     * the candidate's size and pieces.get(i)'s size for point i. The four branches split on where
     * the candidate lies relative to the placed point. Every test uses >=, so edges that only
     * touch count as overlap: a candidate at x 0, 100 px wide, against a point at x 100 adds 1.
     */
    int overlapCount(Point2 point, Brick piece) {
        ArrayList<Integer> overlaps = new ArrayList<>();
        int overlapCount = 0;
        if (placedCells != null) {
            int placedCellsCount = placedCells.size() > pieces.size() ? pieces.size() : placedCells.size();
            for (int i = 0; i < placedCellsCount; i++) {
                int xPlacedCord = placedCells.get(i).getX();
                int yPlacedCord = placedCells.get(i).getY();

                int xPoint = point.x;
                int yPoint = point.y;

                int pieceWidth = piece.getPixelWidth();
                int pieceHeight = piece.getPixelHeight();
                int placedWidth = pieces.get(i).getPixelWidth();
                int placedHeight = pieces.get(i).getPixelHeight();

                // Candidate above-left of, or at, the placed point: it overlaps if its own right
                // and bottom edges reach the point.
                if (xPoint <= xPlacedCord && yPoint <= yPlacedCord) {//ako je tačka sa leve strane u odnosu na platno
                    if (xPoint + pieceWidth >= xPlacedCord && yPoint + pieceHeight >= yPlacedCord) {
                        overlaps.add(1);
                    } else {
                        overlaps.add(0);
                    }
                }
                // Candidate left of and below the placed point: it needs its right edge to reach
                // the point and the placed piece's bottom to reach it.
                if (xPoint < xPlacedCord && yPoint > yPlacedCord) {//ako je x koord tačke sa leve strane a y ispod u odnosu na platno
                    if (pieceWidth + xPoint >= xPlacedCord && yPlacedCord + placedHeight >= yPoint) {
                        overlaps.add(1);
                    } else {
                        overlaps.add(0);
                    }
                }
                // Candidate right of and above the placed point: it needs the placed piece's right
                // edge to reach it and its own bottom to reach the point.
                if (xPoint > xPlacedCord && yPoint < yPlacedCord) {//ako je x koord tačke sa desne a y iznad u odnosu na platno
                    if (xPlacedCord + placedWidth >= xPoint && yPoint + pieceHeight >= yPlacedCord) {
                        overlaps.add(1);
                    } else {
                        overlaps.add(0);
                    }
                }

                // Candidate right of and below, or at, the placed point: the placed piece's right
                // and bottom edges must reach it.
                if (xPoint >= xPlacedCord && yPoint >= yPlacedCord) {//ako je x koord tačke sa desne a y ispod u odnosu na platno
                    if (xPlacedCord + placedWidth >= xPoint && placedHeight + yPlacedCord >= yPoint) {
                        overlaps.add(1);
                    } else {
                        overlaps.add(0);
                    }
                }
                overlapCount += overlaps.get(i);
            }
        }
        return overlapCount;
    }

    /**
     * Makes up to 100 random cell-aligned attempts and keeps the first that overlapCount finds
     * clear. overlapCounter starts at 1 and keeps the last count, so the scan over every cell
     * position runs only when all attempts overlapped.
     */
    void setNewCoordinates(Brick piece) {
        int overlapCounter = 1;
        setloop:
        for (int i = 0; i < 100; i++) {
            int pieceX = random.nextInt(GameConstants.screenWidthInCells - piece.getCellWidth()) * GameConstants.cellSize;
            int pieceY = random.nextInt(GameConstants.screenHeightInCells - GameConstants.gapSize - piece.getCellHeight() - (bannerHeight / GameConstants.cellSize)) * GameConstants.cellSize;
            Point2 point = new Point2(pieceX, pieceY);
            if ((overlapCounter = overlapCount(point, piece)) != 0) {
                continue;
            } else {
                placedCells.add(point);
                piece.setPosition(pieceX, pieceY);
                break setloop;
            }
        }
        if (overlapCounter != 0) {
            // Scans columns, and within each column the rows, taking the first clear cell.
            for (int ii = 0; ii < GameConstants.screenWidthInCells - piece.getCellWidth(); ii++) {
                for (int i = 0; i < GameConstants.screenHeightInCells - GameConstants.gapSize - piece.getCellHeight() - (bannerHeight / GameConstants.cellSize); i++) {
                    int pieceX = ii * GameConstants.cellSize;
                    int pieceY = i * GameConstants.cellSize;
                    Point2 point = new Point2(pieceX, pieceY);
                    if (overlapCount(point, piece) == 0) {
                        placedCells.add(point);
                        piece.setPosition(pieceX, pieceY);
                        break;
                    } else {
                        pieceX = random.nextInt(GameConstants.screenWidthInCells - piece.getCellWidth()) * GameConstants.cellSize;
                        pieceY = random.nextInt(GameConstants.screenHeightInCells - GameConstants.gapSize - piece.getCellHeight() - (bannerHeight / GameConstants.cellSize)) * GameConstants.cellSize;
                        placedCells.add(new Point2(pieceX, pieceY));
                        piece.setPosition(pieceX, pieceY);
                    }
                }
            }
        }
    }

    AnimatedViewsAnimation moveAnimation;

    /**
     * Hint move: the target is the board origin plus the piece's minX and minY in cells, so boardX
     * 100, minX 2 and cellSize 50 give x 200. Other pieces that overlap the target and are not in
     * their own place are animated down to the board's bottom edge, keeping their x, while this
     * piece moves to its target. After the animation the piece is selected and flashes, and 200 ms
     * later the solved check runs.
     */
    public void setPuzzleAtRightPlace(final Brick piece) {
        int targetX = getBoardX() + piece.getMinX() * GameConstants.cellSize;
        int targetY = getBoardY() + piece.getMinY() * GameConstants.cellSize;

        ArrayList<Brick> selectedPieces = new ArrayList<>();

        if (!isPlacedCorrectly(piece)) {
            for (Brick otherPiece : pieces) {
                if (otherPiece == piece) {
                    continue;
                }
                int left, top, right, bottom;
                left = otherPiece.getOffsetX();
                top = otherPiece.getOffsetY();
                right = left + otherPiece.getPixelWidth();
                bottom = top + otherPiece.getPixelHeight();
                Rect rectChild = new Rect(left, top, right, bottom);

                int leftTarget = targetX;
                int topTarget = targetY;
                int rightTarget = leftTarget + piece.getPixelWidth();
                int bottomTarget = topTarget + piece.getPixelHeight();
                // Rebuilt on each pass because Rect.intersect shrinks the rectangle it is called
                // on to the intersection. Rect.intersect uses strict comparisons, so rectangles
                // that only share an edge do not count.
                Rect rectSelected = new Rect(leftTarget, topTarget, rightTarget, bottomTarget);

                boolean isIntersects = rectSelected.intersect(rectChild);

                if (isIntersects && !isPlacedCorrectly(otherPiece)) {
                    selectedPieces.add(otherPiece);
                }
            }
            selectedPieces.add(piece);

            ArrayList<int[]> finalCoordinates = new ArrayList<>();

            for (int i = 0; i < selectedPieces.size(); i++) {
                if (selectedPieces.get(i) != piece) {
                    // finalCoordinates is built in the same order as selectedPieces, so entry i
                    // gives the destination of piece i.
                    finalCoordinates.add(new int[]{(selectedPieces.get(i)).getOffsetX(), getBoardY() + getBoardHeight()});
                } else finalCoordinates.add(new int[]{targetX, targetY});
            }

            moveAnimation.setAnimatedViews(selectedPieces, finalCoordinates);
            moveAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    piece.setSelected(true);
                    markSelected(piece);
                    // Only onFinish does work; the 200 ms delay lets the flash begin before the
                    // solved check.
                    new CountDownTimer(200, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            onPieceSettled();
                        }
                    }.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(moveAnimation);
        }
        invalidate();
    }

    /**
     * Exact pixel match. It can hold after a drop because boardX and boardY are whole multiples of
     * cellSize and releasePiece snaps offsets to such multiples.
     */
    public boolean isPlacedCorrectly(Brick piece) {
        int realPieceX = getBoardX() + piece.getMinX() * GameConstants.cellSize;
        int realPieceY = getBoardY() + piece.getMinY() * GameConstants.cellSize;
        if (piece.getOffsetX() == realPieceX && realPieceY == piece.getOffsetY()) {
            return true;
        } else return false;
    }

    /**
     * Ends any hint in progress, then, on a solve, advances the stored maximum level. On a first
     * play max is 1 and becomes 2, and last (1) then differs from it; later, finishing level 2
     * with max 2 raises max to 3. Touches are locked only when a listener is present.
     */
    public void onPieceSettled() {
        PlayActivity.hintInProgress = false;

        if (isPuzzleSolved()) {
            if (AppUtils.getInstance().getPrefs(getContext()).getInt(GameConstants.maxLevelKey, 1) == 1)
                AppUtils.getInstance().getPrefs(getContext()).edit().putInt(GameConstants.maxLevelKey, 2).apply();

            if (AppUtils.getInstance().getPrefs(getContext()).getInt(GameConstants.lastLevelKey, 0) == AppUtils.getInstance().getPrefs(getContext()).getInt(GameConstants.maxLevelKey, 1)) {
                AppUtils.getInstance().getPrefs(getContext()).edit().putInt(GameConstants.maxLevelKey, AppUtils.getInstance().getPrefs(getContext()).getInt(GameConstants.maxLevelKey, 1) + 1).apply();
            }
            if (boardListener != null) {
                locked = true;
                boardListener.onLevelCompleted(AppUtils.getInstance().getPrefs(getContext()).getInt(GameConstants.lastLevelKey, 1));
            }
        }
    }

    public ArrayList<Brick> pendingPieces;

    /**
     * setUp must follow before the first draw, because drawBoard iterates pieces.
     */
    public BoardView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBoard(canvas);
    }

    /**
     * Walks pieces from last to first, which matches hit order because the last piece is drawn on
     * top. The first pass claims the pointer and records its start point at the topmost hit piece,
     * even a selected one. The second pass grabs the topmost hit piece that is not selected, so
     * pieces placed by a hint cannot be dragged, and moves it to the top.
     */
    public void selectPieceAt(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        Brick selectedPiece = null;

        for (int i = pieces.size() - 1; i >= 0; i--) {
            Brick piece = pieces.get(i);

            if (piece.hitTest((int) event.getX(actionIndex), (int) event.getY(actionIndex))) {
                if (activePointerIds != null && activePointerIds.size() == 0) {
                    activePointerIds.add(event.getPointerId(actionIndex));

                    touchStartX = event.getX(actionIndex);
                    touchStartY = event.getY(actionIndex);
                }
                break;
            } else continue;
        }
        for (int i = pieces.size() - 1; i >= 0; i--) {
            Brick piece = pieces.get(i);

            if (piece.hitTest((int) event.getX(actionIndex), (int) event.getY(actionIndex))) {
                if (piece.isSelected()) continue;
                else {
                    selectedPiece = piece;
                    moveToTop(piece);
                    pickedUp = true;
                    dragging = false;
                    break;
                }
            } else continue;
        }

        if (selectedPiece != null) {
            if (selectedPiece != draggedPiece) {
                draggedPiece = selectedPiece;
                selectedPiece = null;
            }
        }
    }

    /**
     * Moves by the truncated delta; the first move after a grab switches pickedUp to dragging and
     * plays the pickup sound once.
     */
    public void movePiece(float dx, float dy) {
        if (draggedPiece != null) {
            draggedPiece.moveBy((int) dx, (int) dy);
            if (pickedUp) {
                pickedUp = false;
                dragging = true;

                SoundManager.getInstance(context).playSounds(R.raw.puzzle_pickup);
            }
        }
        invalidate();
    }

    /**
     * Clamps the dragged piece inside the screen, above the banner and gap, then snaps it to the
     * nearest cell multiple. Example with cellSize 50: x 124 gives 2.48, which rounds to 2, so
     * 100; x 125 gives 2.5, which rounds to 3, so 150. The solved check runs before draggedPiece
     * is cleared.
     */
    void releasePiece() {
        Log.i("OVO", "Pozvao Action Up pre provere");

        if (draggedPiece != null) {
            CmsManager.onAction(getContext(), getContext().getString(R.string.cms_move));

            Log.i("OVO", "Pozvao Action Up  UNUTRA");
            int offsetX = draggedPiece.getOffsetX();
            int offsetY = draggedPiece.getOffsetY();

            if (offsetX < 0) offsetX = 0;
            if (offsetX + GameConstants.cellSize * draggedPiece.getColumns() >= AppUtils.getInstance().getScreenWidth(getContext()))
                offsetX = draggedPiece.getMaxOffsetX();
            if (offsetY < 0) offsetY = 0;
            if (offsetY + GameConstants.cellSize * draggedPiece.getRows() >= AppUtils.getInstance().getScreenHeight(getContext()) - bannerHeight - GameConstants.cellSize * GameConstants.gapSize)
                offsetY = draggedPiece.getMaxOffsetY();

            draggedPiece.setOffsetX((int) Math.round(offsetX / (double) GameConstants.cellSize) * GameConstants.cellSize);
            draggedPiece.setOffsetY((int) Math.round(offsetY / (double) GameConstants.cellSize) * GameConstants.cellSize);
            onPieceSettled();
            invalidate();

            if (dragging) {
                dragging = false;
                SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_drop);

            }
            draggedPiece = null;
        }
    }

    /**
     * Only lifting the pointer that owns the drag ends it; lifting any other finger leaves the
     * drag running.
     */
    void releasePointer(MotionEvent event) {
        int pointerId = event.getPointerId(event.getActionIndex());
        if (activePointerIds != null && activePointerIds.size() > 0 && pointerId == activePointerIds.get(0)) {
            Log.i("OVO", "Pozvao Action Up - pronasao ID");

            releasePiece();
            activePointerIds.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the view stops consuming the gesture once the level is complete.
        if (locked) return false;
        // ACTION_MASK strips the pointer index bits, so secondary fingers arrive as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                Log.d("--------", "ACTION__DOWN");

                if (activePointerIds != null && activePointerIds.size() == 0)
                    selectPieceAt(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("+++++++", "ACTION_POINTER_DOWN");

                if (activePointerIds != null && activePointerIds.size() == 0)
                    selectPieceAt(event);
                break;

            case MotionEvent.ACTION_MOVE:

                if (activePointerIds != null && activePointerIds.size() > 0) {

                    final int pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        int id = event.getPointerId(i);
                        Log.i("pointer id - move", Integer.toString(id));
                        Log.i("Logic_2", "pointerIndex:" + i);

                        // Only the owning pointer moves the piece; the delta is taken from its
                        // last recorded position.
                        if (id == activePointerIds.get(0)) {
                            final float x = event.getX(i);
                            final float y = event.getY(i);
                            final float dx = x - touchStartX;
                            final float dy = y - touchStartY;
                            // With more than one finger down, moves of 3 px or less are skipped
                            // without updating the start point, so small deltas add up until one
                            // exceeds 3 px.
                            if (pointerCount > 1) {
                                if (Math.abs(dx) > 3.0f || Math.abs(dy) > 3.0f) {
                                    movePiece(dx, dy);
                                    touchStartX = x;
                                    touchStartY = y;
                                }
                            } else {
                                movePiece(dx, dy);

                                touchStartX = x;
                                touchStartY = y;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.i("OVO", "Regularan UP");

                if (activePointerIds != null && activePointerIds.size() > 0)
                    Log.i("Logic", "ACTION_UP - activePointerID:" + String.valueOf(activePointerIds.get(0)));
                releasePointer(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (activePointerIds != null && activePointerIds.size() > 0)
                    Log.i("Logic", "ACTION_POINTER_UP - activePointerID:" + String.valueOf(activePointerIds.get(0)));
                Log.i("OVO", "Regularan ACTION_UP");

                releasePointer(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.i("OVO", "CANCELL");

                // The whole gesture ends, whichever pointer was dragging.
                releasePiece();
                activePointerIds.clear();
                break;

            default:
                return true;
        }
        return true;
    }

    /**
     * Removing and re-adding puts the piece at the end, so it is drawn last and hit-tested first.
     */
    public void moveToTop(Brick piece) {
        pieces.remove(piece);
        pieces.add(piece);
    }

}
