package com.obmeto.parsers;

import android.content.Context;
import android.util.Xml;

import com.obmeto.board.Board;
import com.obmeto.board.Level;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Appends the levels of an assets file to the static list, in file order. A level element has
 * rows and columns, a matrix of 0/1 rows (1 = a cell to fill), and either a pieces count (a Board
 * that is split at random) or two piece elements with a skin and a board-sized matrix (a Level).
 */
public class LevelParser
{
    public static ArrayList<Board> levels = new ArrayList<Board>();

    public void loadLevels(Context context, String fileName)
    {
        try
        {
            InputStream input = context.getAssets().open(fileName);
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, "UTF-8");
                parser.nextTag();
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    levels.add(readLevel(parser));
                }
            }
            finally
            {
                input.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    Board readLevel(XmlPullParser parser) throws Exception
    {
        int rows = Integer.parseInt(parser.getAttributeValue(null, "rows"));
        int columns = Integer.parseInt(parser.getAttributeValue(null, "columns"));
        String pieces = parser.getAttributeValue(null, "pieces");
        int[][] matrix = null;
        ArrayList<Level.Puzzle> puzzles = new ArrayList<Level.Puzzle>();

        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("piece"))
            {
                int skin = Integer.parseInt(parser.getAttributeValue(null, "skin"));
                puzzles.add(new Level.Puzzle(readMatrix(parser.nextText(), rows, columns), skin));
            }
            else
            {
                matrix = readMatrix(parser.nextText(), rows, columns);
            }
        }

        if (puzzles.size() == 2)
            return new Level(rows, columns, matrix, puzzles.get(0), puzzles.get(1));
        return new Board(rows, columns, Integer.parseInt(pieces), matrix);
    }

    int[][] readMatrix(String text, int rows, int columns)
    {
        String[] lines = text.trim().split("\\s+");
        int[][] matrix = new int[rows][columns];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++)
                matrix[i][j] = lines[i].charAt(j) - '0';
        return matrix;
    }
}
