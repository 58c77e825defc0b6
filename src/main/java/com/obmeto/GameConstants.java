/*
 * Shared mutable statics hold preference key names, reward and request numbers, the level count
 * and grid sizing. UIApplication and MainActivity overwrite several of these at startup.
 */
package com.obmeto;

public class GameConstants {
    public static String unlimitedHintsKey="unlimited_hints_unlocked";
    public static String maxLevelKey="user_max_last_level";
    public static String lastLevelKey="user_last_level";
    public static String hintsKey="user_hints";
    public static String firstStartKey="first_start";
    public static String soundKey="sound";
    public static int playRequestCode=101,rewardedVideoHints=2;
    public static int defaultHints=5;
    public static int totalLevels=150;
    public static int gridColumns=14;
    public static int screenHeightInCells,screenWidthInCells,cellSize=30;
    /**
     * This is evaluated once at class load as 30*2 = 60, so later changes to cellSize don't update
     * it.
     */
    public static int gapSize=cellSize*2;
    public static int marginSize=cellSize*2;
    public static long dailyRewardInterval=3*60*60*1000;
}
