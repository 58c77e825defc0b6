/*
 * Runs the puzzle screen one level at a time. Each level is a BoardView built either from a parsed
 * custom level or with a size and piece count worked out from the level number, and it slides in
 * once layout is done. When the board reports a solve, the screen shows a finish ad, particles,
 * the solved header and the next and share buttons. The first level waits for ads: with a network
 * it waits up to four seconds for a banner and then starts with or without a banner margin, and
 * offline it starts after one second. Progress is kept in shared preferences (current and max
 * level, hint count, tutorial and unlimited-hint flags), which startLevel, useHint and the next
 * button read and write. Next raises the stored level and slides the board out, and the end of
 * that slide calls startLevel again, so levels chain through this loop.
 */
package com.obmeto;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.board.Board;
import com.obmeto.board.BoardView;
import com.obmeto.board.Brick;
import com.obmeto.customComponents.CountdownTimer;
import com.obmeto.customComponents.ShopDialog;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.NativeAdsPager;
import com.obmeto.helpers.ShareHelper;
import com.obmeto.helpers.SoundManager;
import com.obmeto.parsers.LevelParser;
import com.almevia.ParticleSystem;
import com.telvoza.reward.RewardListener;
import com.telvoza.reward.RewardManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.models.NativeAd;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

/**
 * Registers itself as the static board listener in onCreate and as a reward observer between
 * onResume and onStop. Ad callbacks come in through the inherited activity methods.
 */
public class PlayActivity extends CmsActivity implements View.OnClickListener, BoardView.BoardListener, RewardListener {

    /**
     * Set when the banner wait times out or the device is offline. After that, onBannerLoaded
     * ignores every banner, so a late banner cannot start a second level.
     */
    boolean adsDisabled=false;
    /**
     * Static, so the board code can read it. Set true when a hinted piece starts moving to its
     * place, and the hints button ignores taps while it is true.
     */
    public static boolean hintInProgress = false;
    /**
     * backPressedOnce records that the user asked to leave, so closing the back ad, or pressing
     * back while an ad shows, finishes the screen. While firstLaunch is true, each level's layout
     * parks the board off the right edge before the slide.
     */
    boolean bannerShown,backPressedOnce=false,firstLaunch=false;
    /**
     * nextClicked blocks a second level increment until the new level lays out. levelSolved stops
     * the idle hint timer and the hints button.
     */
    boolean nextClicked=false,levelSolved=false;
    /**
     * adOpen is true between onAdStarted and onAdClosed, and it keeps the hint tutorial from
     * appearing under a full-screen ad.
     */
    boolean boardReady=false,adOpen = false;
    Random random;

    /**
     * Cached hint count read from preferences, or Integer.MAX_VALUE once every level has been
     * cleared.
     */
    int hintsLeft=0;

    boolean pendingAdFlag = false;

    /**
     * True only during the solve that first unlocks unlimited hints. It keeps native ads from
     * replacing the board and makes showBoard do nothing.
     */
    boolean firstSolveUnlock = false;

    /**
     * Set when the player taps the hints button. It stops the idle hint timer from showing or
     * restarting, and startLevel clears it for each new level.
     */
    boolean hintRequested=false;
    ShareHelper.ShareImageTask shareTask;
    /**
     * Raised when a share starts, so the next onResume tries the after-share ad once.
     */
    boolean returningFromShare;
    /**
     * Latest native ads for the main slot. The pager is given clone() copies, so this list stays
     * the source for later refills.
     */
    ArrayList<NativeAd> nativeAdList;

    /**
     * Recycled in onStop when the activity is finishing.
     */
    Bitmap screenshot;
    ProgressDialog loadingDialog;
    RelativeLayout.LayoutParams boardHeaderParams;
    RelativeLayout adViewHolder,boardContent,boardHeader,hintsHolder,nativeAdsHolder;
    LinearLayout levelSolvedFooter;
    AutofitTextView hintsText;
    ImageView levelSolvedHeader,shareButton,tutorialImage,nextButton,unlimitedHintsImage,backButton;
    TextView levelText;


    /**
     * Piece count copied when the level lays out. It sets the hint timer length once the start
     * tutorial is dismissed.
     */
    int savedPieceCount;
    NativeAdsPager nativeAdsPager;
    /**
     * Static handle to the current board, replaced each time startLevel runs.
     */
    public static BoardView gameBoard;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);
        // While this screen is up, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.back,R.raw.puzzle_solved,R.raw.no_hints,R.raw.puzzle_connect,R.raw.puzzle_drop,R.raw.puzzle_pickup);
        // The board reports a solve through this static listener, so the most recently created
        // PlayActivity receives onLevelCompleted.
        BoardView.boardListener = this;
        random = new Random();
        firstLaunch=true;


        adViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
        boardContent = (RelativeLayout) findViewById(R.id.rlBoardContent);
        boardHeader = (RelativeLayout) findViewById(R.id.rlBoardHeader);
        hintsHolder = (RelativeLayout) findViewById(R.id.rlHintsHolder);
        levelSolvedFooter = (LinearLayout) findViewById(R.id.llLevelSolvedFooter);
        tutorialImage = (ImageView) findViewById(R.id.imgTutorial);
        levelSolvedHeader = (ImageView) findViewById(R.id.imgLevelSolvedHeader);
        unlimitedHintsImage = (ImageView) findViewById(R.id.imgUnlimitedHints);
        shareButton = (ImageView) findViewById(R.id.btnShare);
        nextButton = (ImageView) findViewById(R.id.btnNext);
        backButton = (ImageView) findViewById(R.id.btnBack);

        levelText = (TextView) findViewById(R.id.txtLevel);
        // Title and hint colours come from config values given as hex strings.
        levelText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("levelTitleColor")));

        hintsText = (AutofitTextView) findViewById(R.id.txtHints);
        hintsText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("hintCountColor")));
        //Set onclick listeners
        nextButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        hintsHolder.setOnClickListener(this);
        tutorialImage.setOnClickListener(this);

        //Set layout params
        boardHeaderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,GameConstants.cellSize*2);
        boardHeader.setLayoutParams(boardHeaderParams);
        boardHeader.setGravity(Gravity.CENTER);

        //Set visibilities
        unlimitedHintsImage.setVisibility(View.GONE);
        levelSolvedHeader.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        // Solved-state views and the header stay hidden until startLevel or onLevelCompleted shows
        // them.
        boardHeader.setVisibility(View.INVISIBLE);

        //init loading dialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.txtLoading));
        loadingDialog.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog closes the screen rather than leaving it waiting for the
        // level.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });


        // With a network, the banner gets up to 4000 ms, checked every 250 ms, to load. If it
        // arrives in time, onBannerLoaded starts the level itself.
        if(AppUtils.getInstance(). isNetworkAvailable(this))
        {
            //show loading dialog
            if(loadingDialog!=null && !loadingDialog.isShowing())
                loadingDialog.show();


            CountdownTimer adWait = new CountdownTimer(4000, 250)
            {
                public void onFinish()
                {
                    // The banner missed the 4 s window, so the level starts with no margin.
                    // Because adsDisabled is now set, a late banner is ignored.
                    if(!bannerShown) //failed to load
                    {
                        adsDisabled =true;
                        startLevel(0);
                    }
                }
                public void onTick(long millisUntilFinished)
                {
                    // Once the banner has started the level, polling stops so onFinish never
                    // starts another.
                    if(bannerShown) //level already started
                        cancel();
                }
            };
            adWait.start();
        }
        else
        {
            // Offline, no banner can come, so the level starts one second later with a zero
            // margin, provided the ad holder is still empty.
            adsDisabled =true;
            if (adViewHolder != null && adViewHolder.getChildCount() == 0) startLevelAfterDelay(0);
        }


        nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);

        nativeAdsHolder = (RelativeLayout) findViewById(R.id.nativeAdsPagerHolder);

        // Native ads appear between levels only when the nativesFinish value is YES. Otherwise the
        // holder is taken out of layout with GONE.
        if(AppConfig.getInstance().getValue("nativesFinish")!=null && AppConfig.getInstance().getValue("nativesFinish").equalsIgnoreCase("YES"))
        {

            // The holder starts hidden and fully transparent, and showNativeAds fades it in after
            // a solve.
            nativeAdsHolder.setVisibility(View.INVISIBLE);
            nativeAdsHolder.animate().alpha(0);

            if(nativeAdsPager!=null)
            {
                // The pager is 70% of the screen width with a 4:3 box. For example, a width of
                // 1080 gives 756 by 567. 3 / 4f is float division, so the ratio is 0.75 rather
                // than 0.
                int width = Math.round(AppUtils.getInstance().getScreenWidth(this) * 7 / 10);
                int height = Math.round(width * (3 / 4f));

                RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(width, height);
                npParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                nativeAdsPager.setLayoutParams(npParams);

                int nativeAdTextColor = AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("nativeTextColor"));
                nativeAdsPager.setupDefault(
                        NativeAdsPager.CreativeType.HORIZONTAL,
                        NativeAdsPager.Orientation.HORIZONTAL,
                        NativeAdsPager.PlaceholderType.PROGRESS_BAR,
                        R.drawable.logo,
                        false,
                        nativeAdTextColor,
                        nativeAdTextColor);

                // Ads that arrived before this point are handed to the pager now.
                if(nativeAdList!=null && nativeAdList.size()>0)
                    nativeAdsPager.setAds(PlayActivity.this,nativeAdList);
            }
        }
        else
        {
            nativeAdsHolder.setVisibility(View.GONE);
        }



    }
    /**
     * Hints stay finite while the stored max level is at most totalLevels. Once it reaches
     * totalLevels + 1, hints become Integer.MAX_VALUE and show as the locale's infinity symbol.
     * Missing preferences default to max level 1 and 1 hint.
     */
    void updateHintsText()
    {
        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,1)<GameConstants.totalLevels+1)
        {
            hintsLeft = AppUtils.getInstance().getPrefs(this).getInt(GameConstants.hintsKey,1) ;
            hintsText.setText(hintsLeft + "");
        }
        else
        {
            hintsLeft = Integer.MAX_VALUE;
            hintsText.setText(DecimalFormatSymbols.getInstance().getInfinity());
        }
    }
    /**
     * Waits one second, with 100 ms ticks that do nothing, then calls startLevel with the given
     * banner margin.
     */
    void startLevelAfterDelay(final int height)
    {
        //schedule starting a level after a delay


        CountdownTimer delayLevelStart = new CountdownTimer(1000,100)
        {
            public void onFinish()
            {
                startLevel(height);
            }
            public void onTick(long millisUntilFinished)
            {

            }
        };
        delayLevelStart.start();
    }
    /**
     * Replaces the board with a fresh one for the stored current level and resets every view that
     * the solve and slide-out animations moved or revealed. The slide-in, the tutorial or hint
     * timer, and closing the loading dialog all wait for the next global layout of the ad holder,
     * so view widths are known when the slide begins.
     */
    void startLevel(int height)
    {
        // A delayed start can fire after the user has left, and then no board is built.
        if(isFinishing()) return;

        if(boardContent !=null && boardContent.getChildCount()>0) //dispose of the existing board
            boardContent.removeAllViews();

        // The solve and slide-out animations leave translations on these views. Zeroing them makes
        // each new level start from the laid-out positions.
        boardContent.setTranslationX(0);
        boardHeader.setTranslationX(0);
        boardHeader.setTranslationY(0);
        levelSolvedHeader.setTranslationX(0);
        levelSolvedHeader.setTranslationY(0);
        shareButton.setTranslationX(0);
        nextButton.setTranslationX(0);

        levelSolvedHeader.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        boardHeader.setVisibility(View.VISIBLE);
        levelSolvedFooter.setVisibility(View.INVISIBLE);

        // Past the last level, the title shows the infinity symbol instead of a number.
        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey, 1)>GameConstants.totalLevels)
            levelText.setText(DecimalFormatSymbols.getInstance().getInfinity());
        else
            levelText.setText(""+AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey, 1));

        updateHintsText();
        // A new level allows the idle hint timer again.
        hintRequested=false;

        gameBoard = new BoardView(this);
        // The margin lets the board leave room for the banner, and it is 0 when there is none.
        gameBoard.setBannerHeight(height);
        int curLevel = AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey, 0);

        // A custom level is used when customLevels is YES and curLevel is no greater than the
        // number of custom levels. Otherwise a board is generated.
        if(AppConfig.getInstance().getValue("customLevels").equalsIgnoreCase("YES") && curLevel <= LevelParser.levels.size())
        {
            // Levels are numbered from 1 and the list from 0, so level 1 is index 0.
            Board curBoard = LevelParser.levels.get(curLevel-1);
            pieceCount = curBoard.getNumber();
            gameBoard.setUp(this,curBoard);

        }
        else
        {
            // Generated boards stop growing at level 104.
            if (curLevel > 104)
                curLevel = 104;
            // The grid gains one cell every 5 levels, alternating width and height. Level 12 gives
            // boardSize 2 and halves 1 and 1, a 5 by 5 board. Level 104 gives halves 10 and 10, a
            // 14 by 14 board.
            int boardSize = (curLevel) / 5;
            int halfSize1 = (boardSize / 2);
            int halfSize2 = boardSize - halfSize1;

            // The piece count is the cell count divided by 7 when level % 4 is 0 or 1, and by 6
            // when it is 2 or 3, with integer truncation. Level 12 gives 25 / 7 = 3, level 14
            // gives 25 / 6 = 4, and level 104 gives 196 / 7 = 28.
            pieceCount = (((halfSize1 + 4) * (halfSize2 + 4)) / (7 - ((curLevel % 4) / 2)));
            gameBoard.setUp(PlayActivity.this, new Board(halfSize1 + 4, halfSize2 + 4, pieceCount, null));

        }
        boardContent.addView(gameBoard);

        // Runs after the view tree lays out with the new board. The listener removes itself at the
        // end, so it fires once per level.
        adViewHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                //allow level completing code to be executed
                nextClicked=false;
                levelSolved=false;
                // Saved for the tutorial tap, which starts the hint timer after the start tutorial
                // closes.
                savedPieceCount =pieceCount;

                // try showing tutorial
                if(AppUtils.getInstance().getPrefs(getApplicationContext()).getBoolean(GameConstants.firstStartKey, false))
                {
                    if(AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey,1)<GameConstants.totalLevels+1)
                        startHintTimer(pieceCount * 3); //set timer to show hints after 3 seconds per piece in the board
                }
                else
                    showTutorial("start_tutorial");

                //prepare animation
                if (firstLaunch) {
                    // Places header and board past the right screen edge before the slide
                    // animations start.
                    boardHeader.setX(AppUtils.getInstance().getScreenWidth(getApplicationContext()) + boardHeader.getWidth());
                    boardContent.setX(AppUtils.getInstance().getScreenWidth(getApplicationContext()) + boardContent.getWidth());
                }

                //setup animation

                ObjectAnimator headerSlideAnimation = ObjectAnimator.ofFloat(boardHeader, "translationX", boardHeader.getWidth() != 0 ? boardHeader.getWidth() : AppUtils.getInstance().getScreenWidth(getApplicationContext()), 0);
                // The header slides from its own width, or the screen width if it is not yet
                // measured, back to 0. The board below slides the same way.
                headerSlideAnimation.setDuration(getResources().getInteger(R.integer.activityTransitionDuration)).start();

                ObjectAnimator contentSlideAnimation = ObjectAnimator.ofFloat(boardContent, "translationX", boardContent.getWidth() != 0 ? boardContent.getWidth() : AppUtils.getInstance().getScreenWidth(getApplicationContext()), 0);
                contentSlideAnimation.setDuration(getResources().getInteger(R.integer.activityTransitionDuration)).start();


                // The loading dialog shown while waiting for the banner closes only once the board
                // is on screen.
                if(loadingDialog!=null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                //remove listener from views
                removeLayoutListener(adViewHolder,this);
                boardReady=true;

                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.forward);

            }
        });

    }
    /**
     * Only one idle hint timer runs at a time. startHintTimer cancels the previous one, and onStop
     * cancels it when finishing.
     */
    CountdownTimer hintTimer;

    /**
     * Counts down the given seconds, then shows the hints tutorial if the level is still unsolved,
     * no hint was used and no full-screen ad is open. It does nothing once the player has asked
     * for a hint on this level.
     */
    void startHintTimer(final int seconds)
    {
        if(!hintRequested)
        {
            if(hintTimer!=null)
                hintTimer.cancel();
            hintTimer=null;
            Log.i("Logiiiiiiic","startovan na: "+seconds);
            hintTimer = new CountdownTimer( seconds *1000,1000)
            {
                public void onFinish() {
                    // When the timer finishes while the user is dragging a piece, restart it after a short delay.
                    Log.i("Logiiiiiiic","isteklo vreme");
                    if(!levelSolved && !hintRequested && !adOpen)
                    {
                        if (BoardView.dragging || BoardView.draggedPiece != null)
                        {
                            //retry in 5 seconds
                            startHintTimer(5);
                        }
                        else
                        {
                            //show tutorial
                            Log.i("Logiiiiiiic","prikazi tutoriajl");
                            showTutorial("hints_tutorial");
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // A solved level stops the countdown, so the tutorial is not shown over the
                    // solved screen.
                    if(levelSolved)
                        cancel();
                }
            };
            hintTimer.start();
        }

    }
    /**
     * Chooses the removal method by API level: the older name before Jelly Bean and the newer one
     * from Jelly Bean on. It is static, so it works for any view and listener.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Pieces on the current board, set in startLevel and used for the hint timer length.
     */
    int pieceCount;


    /**
     * Shows the overlay image for the named tutorial. An unknown name still shows the overlay with
     * its previous image, and a tap on the overlay hides it again in onClick.
     */
    private void showTutorial(String name) {

        if(name.equalsIgnoreCase("hints_tutorial"))
        {
            tutorialImage.setImageResource(R.drawable.tutorial);
        }
        else if(name.equalsIgnoreCase("start_tutorial"))
        {
            tutorialImage.setImageResource(R.drawable.start_tutorial);
        }

        tutorialImage.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the main banner in the holder on each load, but starts a level only on the first one:
     * it sets the board margin to two cells and starts one second later. Other banner names are
     * ignored, and so is every banner once adsDisabled is set.
     */
    @Override
    public void onBannerLoaded(String name)
    {
        if(!adsDisabled)
        {
            if(name.equalsIgnoreCase(getString(R.string.cms_banner)))
            {
                ViewGroup banner = CmsManager.getBanner(PlayActivity.this,name);
                // With no banner view or no holder, bannerShown stays false, so the 4 s wait can
                // still start the level without ads.
                if(banner==null || adViewHolder==null) return;

                adViewHolder.setVisibility(View.VISIBLE);
                adViewHolder.removeAllViews();
                adViewHolder.addView(banner);
                if(!bannerShown)
                {
                    bannerShown=true;
                    GameConstants.marginSize = GameConstants.cellSize*2;
                    startLevelAfterDelay(GameConstants.marginSize);
                }
            }
        }
    }

    /**
     * Stores native ads for the main native slot when between-level natives are on, and gives the
     * pager a copy.
     */
    @Override
    public void onNativeAdsLoaded(String name)
    {
        if(name.equalsIgnoreCase(getString(R.string.cms_native)))
        {
            if(AppConfig.getInstance().getValue("nativesFinish")!=null && AppConfig.getInstance().getValue("nativesFinish").equalsIgnoreCase("YES"))
            {
                nativeAdList = CmsManager.getNativeAds(PlayActivity.this,name);
                if(nativeAdList!=null && nativeAdList.size()>0 && nativeAdsPager!=null)
                {
                    //from level to level it is reused
                    nativeAdsPager.setAds(PlayActivity.this,(ArrayList<NativeAd>)nativeAdList.clone());
                }
            }

        }


    }
    /**
     * Reward callback. It adds GameConstants.rewardedVideoHints through addRewardCoins, then
     * re-reads the count with the same rules as updateHintsText.
     */
    @Override
    public void refreshHintsCount()
    {
        AppUtils.addRewardCoins(this, true, GameConstants.rewardedVideoHints);


        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,1)<GameConstants.totalLevels+1)
        {
            hintsLeft = AppUtils.getInstance().getPrefs(this).getInt(GameConstants.hintsKey,1);
            hintsText.setText(hintsLeft+"");
        }
        else
        {
            hintsLeft = Integer.MAX_VALUE;
            hintsText.setText(DecimalFormatSymbols.getInstance().getInfinity());
        }

    }



    /**
     * Board callback for a solved level. It picks the finish ad slot by level (below 26, 26 to 60,
     * above 60) and marks the level solved. It then bursts particles sized to the screen and
     * slides in the solved header and buttons while the level header slides up. The solve that
     * first completes the last limited level also stores the unlimited-hints flag and shows a
     * larger burst and the unlimited-hints image.
     */
    @Override
    public void onLevelCompleted(int levelNumber)
    {
        if(levelNumber<26)
        {
            CmsManager.showAd(getApplicationContext(),getString(R.string.cms_finish_1_25));
        }
        else if(levelNumber>=26 && levelNumber<=60)
        {
            CmsManager.showAd(getApplicationContext(),getString(R.string.cms_finish_26_60));
        }
        else
        {
            CmsManager.showAd(getApplicationContext(),getString(R.string.cms_finish_61_end));
        }


        // Stops the hint timer, blocks the hints button and makes the timer's finish skip the
        // tutorial.
        levelSolved=true;
        int [] images={R.drawable.brick1,R.drawable.brick2,R.drawable.brick3,R.drawable.brick4,R.drawable.brick5,R.drawable.brick6,R.drawable.brick7,R.drawable.brick8,R.drawable.brick9,R.drawable.brick10};
        unlimitedHintsImage.setVisibility(View.GONE);

        float minFactor,maxFactor;
        int burstTime,particleTime;
        double screenDiag = AppUtils.getInstance().getScreenDiagonal(getApplicationContext());
        // Particle scale and lifetimes grow with the screen diagonal, in three bands: below 6,
        // from 6 up to 9, and 9 or more.
        if(screenDiag<6)
        {
            maxFactor = 0.8f;
            minFactor = 0.5f;
            burstTime = 1000;
            particleTime = 800;
        }
        else if(screenDiag>=6 && screenDiag<9)
        {
            maxFactor = 1f;
            minFactor = 0.7f;
            burstTime = 1000;
            particleTime = 1000;
        }
        else
        {
            maxFactor = 1.5f;
            minFactor = 1f;
            burstTime = 1500;
            particleTime = 1500;
        }


        firstSolveUnlock=false;
        // True only on the solve of level totalLevels while max level is totalLevels + 1 and the
        // flag is unset. Storing the flag sends later replays to the normal branch.
        if(!AppUtils.getInstance().getPrefs(getApplicationContext()).getBoolean(GameConstants.unlimitedHintsKey,false)
                && AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey,1)==GameConstants.totalLevels+1
                && levelNumber==GameConstants.totalLevels)//the last limited level has been solved for the first time
        {
            firstSolveUnlock = true;
            AppUtils.getInstance().getPrefs(getApplicationContext()).edit().putBoolean(GameConstants.unlimitedHintsKey,true).apply();

            levelSolvedHeader.setImageResource(R.drawable.level150_solved);
            unlimitedHintsImage.setVisibility(View.VISIBLE);

            ObjectAnimator unlimitedHintsShow = ObjectAnimator.ofFloat(unlimitedHintsImage,"alpha",0f,1f).setDuration(2000);
            unlimitedHintsShow.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    unlimitedHintsImage.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    unlimitedHintsImage.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            unlimitedHintsShow.start();

            // The unlock burst doubles the particle count, lifetime, speed and fade of the normal
            // burst.
            new ParticleSystem(this,100,images,particleTime*2)
                    .addScaleInitializer(minFactor,maxFactor)
                    .addRadialVelocityInitializer(0.1f * 2, 0.25f * 2)
                    .addAngleInitializer(0.0001f, 90)
                    .addAlphaModifier(burstTime*2, new AccelerateInterpolator())
                    .burst(findViewById(R.id.rlParticlesHolder), 100);
        }
        else
        {
            levelSolvedHeader.setImageResource(R.drawable.level_solved);
            new ParticleSystem(this,50,images,particleTime)
                    .addScaleInitializer(minFactor,maxFactor)
                    .addRadialVelocityInitializer(0.1f, 0.25f)
                    .addAngleInitializer(0.0001f, 90)
                    .addAlphaModifier(burstTime, new AccelerateInterpolator())
                    .burst(findViewById(R.id.rlParticlesHolder), 50);
        }

        // The solved header drops in from just above its place, share and next rise from below the
        // screen, and the level header moves up out of view. All four run together for the
        // transition duration.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(levelSolvedHeader, "translationY", -levelSolvedHeader.getHeight(), 0);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(shareButton, "translationY",AppUtils.getInstance().getScreenHeight(getApplicationContext())+ shareButton.getHeight(), shareButton.getTop());
        ObjectAnimator a3 = ObjectAnimator.ofFloat(nextButton, "translationY",AppUtils.getInstance().getScreenHeight(getApplicationContext())+ nextButton.getHeight(), nextButton.getTop());
        ObjectAnimator a4 = ObjectAnimator.ofFloat(boardHeader, "translationY", boardHeader.getTop(), -boardHeader.getHeight());
        AnimatorSet slideAnim = new AnimatorSet();
        slideAnim.playTogether(a1, a2, a3, a4);
        slideAnim.setDuration(getResources().getInteger(R.integer.activityTransitionDuration));

        slideAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                levelSolvedHeader.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                levelSolvedFooter.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator)
            {
                boardHeader.setVisibility(View.INVISIBLE);

                // Native ads replace the board only when ads are loaded and this is not the unlock
                // solve, which keeps the unlimited-hints image in view.
                if(nativeAdsPager!=null && !firstSolveUnlock)
                {
                    if(nativeAdList!=null && nativeAdList.size()>0)
                    {
                        // If the pager was not set up yet, it is set up here with the same 70%
                        // width and 4:3 size as in onCreate.
                        if(!nativeAdsPager.isInitialized())
                        {
                            int width = Math.round(AppUtils.getInstance().getScreenWidth(PlayActivity.this) * 7 / 10);
                            int height = Math.round(width * (3 / 4f));

                            RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(width, height);
                            npParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            nativeAdsPager.setLayoutParams(npParams);

                            int nativeAdTextColor = AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("nativeTextColor"));
                            nativeAdsPager.setupDefault(
                                    NativeAdsPager.CreativeType.HORIZONTAL,
                                    NativeAdsPager.Orientation.HORIZONTAL,
                                    NativeAdsPager.PlaceholderType.PROGRESS_BAR,
                                    R.drawable.logo,
                                    false,
                                    nativeAdTextColor,
                                    nativeAdTextColor);
                            if(nativeAdList!=null && nativeAdList.size()>0)
                                nativeAdsPager.setAds(PlayActivity.this,(ArrayList<NativeAd>)nativeAdList.clone());
                        }
                        // With a network, the ads show 200 ms after the slide ends.
                        if(AppUtils.getInstance().isNetworkAvailable(PlayActivity.this))
                        {
                            CountdownTimer delay = new CountdownTimer(200,100)
                            {
                                @Override
                                public void onFinish()
                                {
                                    showNativeAds();
                                }

                                @Override
                                public void onTick(long l)
                                {

                                }

                            };
                            delay.start();
                        }

                    }

                }


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        slideAnim.start();


        SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.puzzle_solved);

    }

    /**
     * Slides the board, headers and buttons off the left edge together, then builds the next
     * level, with the banner margin only if a banner is shown. The unlimited-hints image joins the
     * slide when visible and is hidden afterwards.
     */
    void slideOutBoard()
    {

        ObjectAnimator a1 = ObjectAnimator.ofFloat(boardContent, "translationX", 0, -boardContent.getWidth());
        ObjectAnimator a2 = ObjectAnimator.ofFloat(boardHeader, "translationX", 0, -boardHeader.getWidth());
        ObjectAnimator a3 = ObjectAnimator.ofFloat(levelSolvedHeader, "translationX", 0, -boardHeader.getWidth());
        // Buttons move by the screen width plus their left offset, so they clear the screen
        // completely.
        ObjectAnimator a4 = ObjectAnimator.ofFloat(shareButton, "translationX", 0, -AppUtils.getInstance().getScreenWidth(this)-shareButton.getLeft());
        ObjectAnimator a5 = ObjectAnimator.ofFloat(nextButton, "translationX", 0, -AppUtils.getInstance().getScreenWidth(this)-nextButton.getLeft());

        AnimatorSet slideAnim = new AnimatorSet();
        slideAnim.playTogether(a1, a2, a3, a4, a5);

        if(unlimitedHintsImage.getVisibility()==View.VISIBLE)
        {
            ObjectAnimator a6 = ObjectAnimator.ofFloat(unlimitedHintsImage, "translationX", 0, -AppUtils.getInstance().getScreenWidth(this)-unlimitedHintsImage.getLeft());
            slideAnim.playTogether(a6);
        }

        slideAnim.setDuration(getResources().getInteger(R.integer.activityTransitionDuration));
        slideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if(bannerShown)
                    startLevel(GameConstants.marginSize);
                else
                    startLevel(0);
                unlimitedHintsImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnim.start();
    }


    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {

            case R.id.btnShare:
                //show the board, take a screenshot of it, after the screenshot is done, run share intent for the image
                showBoard();
                // The screenshot is sized to the board container's current width and height.
                shareTask = new ShareHelper.ShareImageTask(this,boardContent.getWidth(),boardContent.getHeight(),"sharable_block_puzzle.png");

                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                // From Honeycomb on, plain execute() runs tasks one at a time on one thread. The
                // thread pool lets the share run without queuing behind other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    shareTask.execute();

                // onResume uses this flag to try the after-share ad when the user comes back.
                returningFromShare=true;
                break;
            case R.id.imgTutorial:
                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                tutorialImage.setVisibility(View.GONE);
                if(!AppUtils.getInstance().getPrefs(this).getBoolean(GameConstants.firstStartKey, false))//prikazuje se prvi tutorijal
                {
                    // Closing the first tutorial records it as seen and starts the idle hint
                    // timer, which startLevel skipped while the tutorial was still pending.
                    AppUtils.getInstance().getPrefs(this).edit().putBoolean(GameConstants.firstStartKey, true).apply();
                    startHintTimer(savedPieceCount * 3);
                }
                break;
            case R.id.btnBack:
                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                onBackPressed();
                break;
            case R.id.rlHintsHolder:
                // Hints are refused after a solve, while a previous hint is still moving a piece,
                // and during a drag.
                if (!levelSolved && !hintInProgress && !BoardView.dragging) {
                    hintRequested = true;
                    useHint();
                }
                break;
            case R.id.btnNext:
                // Blocks repeated taps, each of which would otherwise add one more level before
                // the new board lays out.
                if(!nextClicked)
                {
                    // Brings the board back from behind the native ads before it slides out.
                    showBoard();
                    nextClicked=true;
                    // The current level is raised by one before the slide, so startLevel reads the
                    // new number.
                    AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.lastLevelKey, AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey,1)+1).apply();
                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                    slideOutBoard();
                }
                break;

        }
    }

    /**
     * With hints left, it collects every piece not in its correct place, picks one at random and
     * moves it there, charging one hint unless the counter shows infinity. If every piece is
     * already placed, nothing is charged. With no hints left, it opens the shop dialog.
     */
    void useHint()
    {

        if(hintsLeft>0)
        {
            // The pending list is rebuilt from scratch for every hint.
            if(gameBoard.pendingPieces==null)
                gameBoard.pendingPieces = new ArrayList<>();

            if(gameBoard.pendingPieces.size()>0)
                gameBoard.pendingPieces.clear();

            for (Brick piece : BoardView.pieces)
                if (!gameBoard.isPlacedCorrectly(piece))
                    gameBoard.pendingPieces.add(piece);

            if(gameBoard.pendingPieces!=null && gameBoard.pendingPieces.size()>0)
            {
                if(!hintsText.getText().toString().equals(DecimalFormatSymbols.getInstance().getInfinity()))
                {
                    hintsText.setText((--hintsLeft)+"");
                    hintsText.invalidate();
                }

                // The count is saved after each hint, so it survives leaving the screen.
                AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.hintsKey,hintsLeft).apply();
                // random.nextInt(size) needs a size above 0, which the check above ensures.
                Brick piece = gameBoard.pendingPieces.remove(random.nextInt(gameBoard.pendingPieces.size()));
                if (piece != null) {
                    hintInProgress = true;
                    // The piece is raised to the top so it draws over the others while it moves.
                    gameBoard.moveToTop(piece);
                    gameBoard.setPuzzleAtRightPlace(piece);

                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.use_hint);
                }
                else
                    hintInProgress=false;
            }

        }
        else
        {
            ShopDialog shopDialog = new ShopDialog(this);
            shopDialog.show();
        }



    }

    /**
     * Registering the reward observer here pairs with its removal in onStop.
     */
    @Override
    public void onResume() {

        if(nativeAdsPager!=null)
            nativeAdsPager.restart();

        super.onResume();
        RewardManager.getInstance().addObserver(this);


        // When the user returns from a share, the after-share ad shows once if one is ready.
        if(returningFromShare)
        {
            returningFromShare=false;
            if(CmsManager.isAdAvailable(this, getString(R.string.cms_after_share)))
                CmsManager.showAd(PlayActivity.this,getString(R.string.cms_after_share));
        }
    }

    /**
     * The bitmap and the hint timer are released only when the activity is finishing, not on every
     * stop.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        RewardManager.getInstance().removeObserver(this);

        if(nativeAdsPager!=null)
             nativeAdsPager.stop();


        if(isFinishing())
        {

            if(screenshot!=null && !screenshot.isRecycled())
                screenshot.recycle();
            screenshot=null;

            if(hintTimer!=null)
                hintTimer.cancel();
            hintTimer=null;

        }
    }



    /**
     * The first back press tries the back ad. The screen then closes when that ad closes in
     * onAdClosed, or at once if no ad was shown. While any ad is showing, back closes the screen
     * only if a back press already happened.
     */
    @Override
    public void onBackPressed()
    {
        if(CmsManager.isAdShowing())
        {
            if(backPressedOnce)
            {
                finish();
                AppUtils.slideInFromLeft(this);
            }
        }
        else
        {
            backPressedOnce = true;

            if(!CmsManager.showAd(this,getString(R.string.cms_back)))
            {
                finish();
                AppUtils.slideInFromLeft(this);
            }
        }
    }

    /**
     * Every exit sets GameConstants.playRequestCode as the result and plays the back sound.
     */
    @Override
    public void finish()
    {
        setResult(GameConstants.playRequestCode);
        super.finish();
        SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.back);
    }

    /**
     * A full-screen ad destroys the native pager and sets adOpen, so the hint timer will not show
     * the tutorial under the ad.
     */
    @Override
    public void onAdStarted(String name)
    {
        adOpen=true;
        if(nativeAdsPager!=null)
        {
            nativeAdsPager.destroy();
        }
    }

    /**
     * Resumes the pager. After any finish ad, it refills visible natives with a fresh copy, and
     * after the back ad it completes a pending exit.
     */
    @Override
    public void onAdClosed(String name)
    {


        adOpen=false;
        if(nativeAdsPager!=null)
        {
            nativeAdsPager.resume();

        }

        if(name.equalsIgnoreCase(getString(R.string.cms_finish_1_25)) || name.equalsIgnoreCase(getString(R.string.cms_finish_26_60)) || name.equalsIgnoreCase(getString(R.string.cms_finish_61_end)))
        {
            if(nativeAdsHolder!=null && nativeAdsHolder.getVisibility()==View.VISIBLE && nativeAdList!=null && nativeAdList.size()>0)
            {
                nativeAdsPager.setAds(PlayActivity.this,(ArrayList<NativeAd>)nativeAdList.clone());
            }
        }

        if(name.equalsIgnoreCase(getString(R.string.cms_back)))
        {
            if(backPressedOnce)
            {
                finish();
                AppUtils.slideInFromLeft(this);
            }
        }

    }

    @Override
    public void onCountdownTick(long millisUntilNextReset) {

    }

    /**
     * The reward countdown has ended, so a reward is marked available again.
     */
    @Override
    public void onCountdownFinish() {
        RewardManager.getInstance().markRewardAvailable(getApplicationContext());
    }

    /**
     * Cross-fades from the native ads back to the board over 500 ms. It is skipped when the pager
     * has no adapter and during the unlock solve, when the board was never hidden.
     */
    public void showBoard()
    {
        if((nativeAdsPager!=null && nativeAdsPager.getAdapter()==null) || firstSolveUnlock)
            return;

        boardContent.animate().alpha(1).setDuration(500);
        nativeAdsHolder.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                nativeAdsHolder.setVisibility(View.INVISIBLE);
                boardContent.setVisibility(View.VISIBLE);
                // The listener is cleared so later animate() calls on the holder do not run it
                // again.
                nativeAdsHolder.animate().setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    /**
     * The reverse cross-fade: the board fades out and the native-ad holder fades in over 500 ms.
     * Visibilities switch at the end, so the invisible board no longer receives touches.
     */
    public void showNativeAds()
    {
        nativeAdsHolder.animate().alpha(1).setDuration(500);
        boardContent.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                nativeAdsHolder.setVisibility(View.VISIBLE);
                boardContent.setVisibility(View.INVISIBLE);
                // Cleared for the same reason as in showBoard, so later board fades do not rerun
                // this end action.
                boardContent.animate().setListener(null);
                nativeAdsPager.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });



    }
}
