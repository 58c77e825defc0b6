/*
 * Home screen that shows the current level and opens PlayActivity for the chosen level. The level
 * appears either as a number with previous/next arrows or as a scrollable level map. It also hosts
 * the shop/daily-reward dialog and the banner, sticky and native ads. The level position lives in
 * shared preferences: openLevel writes lastLevelKey before starting play, and onActivityResult and
 * onResume read it back through refreshLevelView. RewardManager reports countdown ticks and
 * readiness through the RewardListener callbacks while the activity is registered as an observer,
 * from onResume until onStop. CMS interstitial callbacks pause the native pager and, together with
 * onBackPressed, decide when the activity finishes on exit.
 */
package com.obmeto;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.customComponents.LevelMapScrollView;
import com.obmeto.customComponents.ShopDialog;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.BlurHelper;
import com.obmeto.helpers.LoadingOverlay;
import com.obmeto.helpers.NativeAdsPager;
import com.obmeto.helpers.SoundManager;
import com.obmeto.parsers.LevelParser;
import com.telvoza.reward.RewardListener;
import com.telvoza.reward.RewardManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.models.NativeAd;
import com.kovacnicaCmsLibrary.util.CmsUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class MainActivity extends CmsActivity implements View.OnClickListener, LevelMapScrollView.OnLevelItemClickListener,RewardListener{

    ImageView nextButton,prevButton,soundButton,challengeImage;
    RelativeLayout shopLayout,dailyRewardLayout,startGameLayout,adLayout,levelLayout;
    TextView dailyRewardTimer,dailyRewardHints;
    AutofitTextView levelText;
    LoadingOverlay loadingOverlay;
    ObjectAnimator challengeAnimator;

    /**
     * This is the level shown on the home screen; onCreate replaces the initial 1 with
     * lastLevelKey. Values above totalLevels are shown as the locale's infinity symbol.
     */
    int currentLevel=1;

    ArrayList<NativeAd> nativeAds;
    NativeAdsPager nativeAdsPager;

    boolean resumed=false;
    /**
     * Set when back is pressed with no interstitial on screen, so that closing the exit
     * interstitial, or another back press while it shows, finishes the activity.
     */
    boolean exitPressed=false;
    boolean adPaused=false;
    /**
     * Blocks a second start tap from opening PlayActivity twice; onResume clears it when the user
     * comes back.
     */
    boolean startingLevel =false;

    Handler handler=new Handler();
    /**
     * Posted once from onCreate with a 3 s delay and never reposted, so the pulse plays a single
     * time. If the challenge image is visible and the animator is idle, the pulse starts;
     * otherwise the animator is cancelled and dropped.
     */
    private final Runnable blinkRunnable = new Runnable() {
        public void run() {
            if(challengeImage.getVisibility()== View.VISIBLE) {
                if (challengeAnimator!=null && !challengeAnimator.isRunning()) {
                    challengeAnimator.start();
                }
            }else{
                challengeAnimator.cancel();
                challengeAnimator=null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // With customLevels = YES, levels are rebuilt from two XML assets in order, the first
        // level and then the puzzle set. The static list is cleared first because it outlives the
        // activity. Afterwards totalLevels follows the parsed count.
        if(AppConfig.getInstance().getValue("customLevels").equalsIgnoreCase("YES")){
            if(LevelParser.levels!=null && LevelParser.levels.size()>0)
                LevelParser.levels.clear();
            new LevelParser().loadLevels(MainActivity.this,"firstLevel.xml");
            new LevelParser().loadLevels(MainActivity.this,"puzzles.xml");
            if(LevelParser.levels!=null && LevelParser.levels.size()>0)
                GameConstants.totalLevels=LevelParser.levels.size();
        }

        challengeImage=(ImageView)findViewById(R.id.imgChallenge);
        prevButton=(ImageView)findViewById(R.id.btnPrevious);
        nextButton=(ImageView)findViewById(R.id.btnNext);

        soundButton=(ImageView)findViewById(R.id.btnSound);
        // The sound toggle is shown only when soundSwitch is YES. Its icon is looked up by name,
        // sound_on or sound_off, from the stored sound preference, which defaults to on.
        if(AppConfig.getInstance().getValue("soundSwitch")!=null) {
            soundButton.setVisibility(AppConfig.getInstance().getValue("soundSwitch").equalsIgnoreCase("YES") ? View.VISIBLE : View.GONE);
            soundButton.setImageResource(getResources().getIdentifier((AppUtils.getInstance().getPrefs(this).getBoolean(GameConstants.soundKey, true)) ? "sound_on" : "sound_off",
                    "drawable", getPackageName()));
        }else{
            soundButton.setVisibility(View.GONE);
        }

        shopLayout=(RelativeLayout)findViewById(R.id.rlShop);
        levelLayout=(RelativeLayout)findViewById(R.id.rlLevelHolder);
        dailyRewardLayout=(RelativeLayout)findViewById(R.id.rlDailyReward);
        startGameLayout=(RelativeLayout)findViewById(R.id.rlStartGame);
        adLayout=(RelativeLayout)findViewById(R.id.rlAdViewHolder);

        levelText=(AutofitTextView)findViewById(R.id.txtLevel);

        dailyRewardTimer=(TextView)findViewById(R.id.txtDailyRewardTimer);
        dailyRewardHints=(TextView)findViewById(R.id.txtDailyRewardHints);

        levelText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("levelNumberColor")));
        dailyRewardTimer.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("dailyRewardTimeColor")));
        dailyRewardHints.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("hintCountColor")));

        soundButton.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        dailyRewardLayout.setOnClickListener(this);
        startGameLayout.setOnClickListener(this);

        loadingOverlay=new LoadingOverlay((RelativeLayout)findViewById(R.id.loadingContainerR));

        // Shows a long warning toast when the start interstitial id in string resources is still
        // "0", unless the CMS library suppresses warnings.
        if(getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0")){
            if(!CmsUtils.isWarningSuppressed(this))
                Toast.makeText(this, Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!"),
                        Toast.LENGTH_LONG).show();
        }

        // Configures the CMS ad library from string resources; YES strings become the booleans for
        // server-driven CMS and cross promotion.
        CmsManager.configure(getString(R.string.CMSfromServer).equalsIgnoreCase("YES")?true:false,
                getString(R.string.fbStartInterEmbed),
                getString(R.string.appLovinStartInterEmbed),
                getString(R.string.crossPromotion).equalsIgnoreCase("YES")?true:false);

        // Registers the daily reward cycle with the interval from GameConstants (3*60*60*1000 =
        // 10,800,000 ms, three hours), plus the notification icon, texts and ready sound.
        RewardManager.getInstance().configure(MainActivity.this, GameConstants.dailyRewardInterval, R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);

        // UIApplication seeds this key with 1 when it is missing, so the default here is only a
        // fallback.
        currentLevel =AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey,1);

        // The challenge pulse is set up only if the layout shows the image. It is a 2 s bounce on
        // scaleX, first played by blinkRunnable after 3 s.
        if(challengeImage.getVisibility()==View.VISIBLE) {
            challengeAnimator = ObjectAnimator.ofFloat(challengeImage, "scaleX", 1f, 0.8f, 1f);
            challengeAnimator.setDuration(2000);
            challengeAnimator.setInterpolator(new BounceInterpolator());
            handler.postDelayed(blinkRunnable, 3000);

            challengeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // scaleY runs alongside for the same 2 s but with a different interpolator, so
                    // the two axes shrink and recover at different rates.
                    ObjectAnimator challengeScaleYAnimator = ObjectAnimator.ofFloat(challengeImage, "scaleY", 1f, 0.8f, 1f).setDuration(2000);
                    challengeScaleYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    challengeScaleYAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        // In level-map mode the map view is built inside post(), so it runs on a later UI pass.
        // Any leftover children of the holder are removed first.
        if(AppConfig.getInstance().getValue("levelMap").equalsIgnoreCase("YES")) {

            if(levelLayout!=null && levelLayout.getChildCount()>0) {
                levelLayout.removeAllViews();
            }

            levelLayout.post(new Runnable() {
                @Override
                public void run() {
                    levelMapView = new LevelMapScrollView(getApplicationContext());

                    // The map gets one entry more than totalLevels; onLevelSelected maps that last
                    // entry to maxLevelKey. The max level is passed minus 1, as in
                    // refreshLevelView, so a stored 5 is passed as 4.
                    levelMapView.setTotalLevelsCount(GameConstants.totalLevels + 1);
                    levelMapView.setMaxSolvedLevel(AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey, 1) - 1);

                    levelMapView.setLevelColors(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("levelMapLineColor")),
                            AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("levelMapSolvedFontColor")),
                            AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("levelMapUnsolvedFontColor")));

                    levelMapView.setLevelDrawables(R.drawable.level_solved_icon, R.drawable.level_unsolved_icon,
                            R.drawable.level_locked_icon, R.drawable.level_infinity_icon);

                    levelMapView.setup(MainActivity.this);
                    levelLayout.addView(levelMapView);
                }
            });
        }

        // With nativesHome YES, the logo is swapped for a native-ad pager centred in a box 70% of
        // the screen width with a 4:3 ratio. For example, a 1080 px wide screen gives 756 x 567.
        nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);
        if (AppConfig.getInstance().getValue("nativesHome") != null && AppConfig.getInstance().getValue("nativesHome").equalsIgnoreCase("YES")) {
            nativeAdsPager.setVisibility(View.VISIBLE);
            findViewById(R.id.imgLogo).setVisibility(View.GONE);

            if (nativeAdsPager != null) {
                int width = Math.round((AppUtils.getInstance().getScreenWidth(this) * 7) / 10);
                int height = Math.round((width * 3) / 4f);

                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, height);
                rp.addRule(RelativeLayout.CENTER_IN_PARENT);

                nativeAdsPager.setLayoutParams(rp);
                int color = AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("nativeTextColor"));
                nativeAdsPager.setupDefault(NativeAdsPager.CreativeType.HORIZONTAL,
                        NativeAdsPager.Orientation.HORIZONTAL,
                        NativeAdsPager.PlaceholderType.LOGO, R.drawable.logo,
                        false, color,color);
            }
        } else {
            nativeAdsPager.setVisibility(View.GONE);
            findViewById(R.id.imgLogo).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Routes home-screen taps. The arrows and the shop/reward tiles always play a click. The start
     * tile plays forward and click only on its first tap. The sound button plays a click only when
     * sound ends up on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnNext:
                // Next is capped at the highest unlocked level stored in maxLevelKey; the click
                // still plays when the level doesn't change.
                if (currentLevel < AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,1)) {
                    setLevelDisplay(++currentLevel);
                }
                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                break;
            case R.id.btnPrevious:

                if (currentLevel > 1) {
                    setLevelDisplay(--currentLevel);
                }

                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                break;
            case R.id.rlShop:
            case R.id.rlDailyReward:
                showBlurredDialog();
                SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                break;
            case R.id.rlStartGame:
                if(!startingLevel){
                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.forward);
                    startingLevel=true;
                    // Above totalLevels the infinity entry is showing, so the level actually
                    // opened is the stored maxLevelKey value.
                    openLevel((currentLevel>GameConstants.totalLevels)? AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey,1) :currentLevel);
                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                }
                break;
            case R.id.btnSound:
                // The toggle runs first and the preference is read afterwards, so the click plays
                // only when sound was just switched on.
                AppUtils.getInstance().toggleSound(this,soundButton);
                if(AppUtils.getInstance().getPrefs(this).getBoolean(GameConstants.soundKey,true))
                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
                break;
        }

    }
    /**
     * Created in the post() in onCreate and only in level-map mode; until then it is null, which
     * refreshLevelView checks.
     */
    LevelMapScrollView levelMapView;

    /**
     * Captures the root content view and blurs it with radius 25 into the static
     * UIApplication.blurredScreen. It then shows the shop dialog unless the 500 ms click lock is
     * active. On dismiss, the daily reward button switches to its collect state if a reward is
     * ready, and otherwise to the countdown background with the timer visible.
     */
    void showBlurredDialog(){
        UIApplication.blurredScreen= BlurHelper.captureView((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        UIApplication.blurredScreen=BlurHelper.blur(this,UIApplication.blurredScreen,25);

        final ShopDialog shopDialog=new ShopDialog(this);

        // ignore repeated taps for half a second
        if(!clickLocked) {
            clickLocked = true;

            // Runs for 500 ms with 100 ms ticks; only onFinish matters, where it releases
            // clickLocked.
            CountDownTimer preventClick = new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    clickLocked = false;
                }
            };
            preventClick.start();
            if(shopDialog!=null && !shopDialog.isShowing())
                shopDialog.show();
        }

        if(shopDialog!=null) {
            shopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (RewardManager.getInstance().isRewardAvailable(getApplicationContext())) {
                        showRewardCollected();
                    } else {
                        if(dailyRewardLayout!=null)
                            dailyRewardLayout.setBackgroundResource(R.drawable.daily_award_countdown);
                        dailyRewardTimer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shared click lock for showBlurredDialog; it stays true for 500 ms after a dialog opens.
     */
    boolean clickLocked=false;

    /**
     * Without the level map, the arrows and the label are recomputed from currentLevel. Previous
     * is hidden at level 1, and next is hidden at maxLevelKey or beyond totalLevels. Past
     * totalLevels the label shows the locale's infinity symbol. With the map, it scrolls using
     * lastLevelKey and maxLevelKey, each minus 1.
     */
    void refreshLevelView(){
        if(!AppConfig.getInstance().getValue("levelMap").equalsIgnoreCase("YES")) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            if (currentLevel == 1) {
                prevButton.setVisibility(View.GONE);
            }

            if (currentLevel == AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,1) || currentLevel > GameConstants.totalLevels) {
                nextButton.setVisibility(View.GONE);
            }

            if (currentLevel > GameConstants.totalLevels) {
                levelText.setText(DecimalFormatSymbols.getInstance().getInfinity() + "");
            } else {
                levelText.setText(currentLevel + "");
            }
        }else if(levelMapView!=null){
            levelMapView.scrollToLevel(AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.lastLevelKey,1) - 1, AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey,1) - 1);
        }
    }

    /**
     * Called after onClick has already moved currentLevel, so num equals currentLevel. The label
     * branch also depends on the text currently shown. For example, with 150 levels and the label
     * on infinity, pressing previous sets both the label and currentLevel to 150.
     */
    void setLevelDisplay(int num){
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        // Because of the else-if, the next arrow is not hidden when num is 1, even if 1 is also
        // the max level.
        if (num <= 1) {
            prevButton.setVisibility(View.GONE);
        } else if (num == AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,1)) {
            nextButton.setVisibility(View.GONE);
        }

        if (!levelText.getText().toString().equals(DecimalFormatSymbols.getInstance().getInfinity())) {
            if (currentLevel > GameConstants.totalLevels) {
                levelText.setText(DecimalFormatSymbols.getInstance().getInfinity() + "");
                nextButton.setVisibility(View.GONE);
            } else {
                levelText.setText(currentLevel + "");
            }
        } else {
            levelText.setText(GameConstants.totalLevels + "");
            currentLevel = GameConstants.totalLevels;
        }
    }
    /**
     * The intent carries no extra; the chosen level is passed only through lastLevelKey. apply()
     * updates the in-memory preferences at once, so the value is there when PlayActivity starts.
     * The result returns to onActivityResult under playRequestCode.
     */
    void openLevel(int levelID){
        AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.lastLevelKey, levelID).apply();
        startActivityForResult(new Intent(this, PlayActivity.class), GameConstants.playRequestCode);
        AppUtils.slideInFromRight(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GameConstants.playRequestCode) {
            // Re-reads lastLevelKey so the home screen follows whatever value play left there,
            // then redraws.
            currentLevel =AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey,1);
            refreshLevelView();
        }
    }

    @Override
    public void onBannerLoaded(String CMSString) {
        // Only the banner id from resources is placed, and the holder is emptied first so a
        // reloaded banner replaces the old one.
        if(CMSString.equalsIgnoreCase(getString(R.string.cms_banner))){
            ViewGroup banner=CmsManager.getBanner(this,CMSString);
            if(banner!=null && adLayout!=null) {
                adLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
                adLayout.addView(banner);
            }
        }
    }

    @Override
    public void onBannerFailed(String CMSString) {
        super.onBannerFailed(CMSString);
        if(adLayout!=null)
            adLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStickeezLoaded(String CMSString) {
        super.onStickeezLoaded(CMSString);
        if(CMSString.equalsIgnoreCase(getString(R.string.cms_stickeez))){
            // Errors while showing the sticky ad are swallowed so they don't end the home screen.
            try{
                CmsManager.showStickeez(this,CMSString);
            }catch (Exception e){}
        }
    }

    @Override
    public void onStickeezReady(String CMSString) {
        super.onStickeezReady(CMSString);
        RelativeLayout stickyLayout=(RelativeLayout)findViewById(R.id.stickyR);
        if(stickyLayout!=null){
            ViewGroup stickyAdView=CmsManager.getStickeezView(this,getString(R.string.cms_stickeez));

            if(stickyAdView!=null) {
                // The sticky ad is sized as a square of thumbnailSize, which UIApplication sets to
                // one fifth of the screen width.
                stickyAdView.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.thumbnailSize, UIApplication.thumbnailSize));
                stickyLayout.removeAllViews();
                stickyLayout.addView(stickyAdView);
            }
        }
    }

    @Override
    public void onNativesLoaded(String CMSString) {
        if(CMSString.equalsIgnoreCase(getString(R.string.cms_native)) && AppConfig.getInstance().getValue("nativesHome")!=null && AppConfig.getInstance().getValue("nativesHome").equalsIgnoreCase("YES")) {
            nativeAds =CmsManager.getNativeAds(this, CMSString);

            if(nativeAdsPager!=null)
                nativeAdsPager.setAds(this, (ArrayList<NativeAd>)nativeAds.clone());
        }
    }

    @Override
    public void onLoadingFinished() {
        if(loadingOverlay!=null)
            loadingOverlay.hide();
    }

    @Override
    public void onRewardCollected() {
        // Each collected reward adds GameConstants.rewardedVideoHints, which is 2, through
        // AppUtils.addRewardCoins.
        AppUtils.addRewardCoins(MainActivity.this,true,GameConstants.rewardedVideoHints);
    }

    @Override
    public void onCountdownTick(long timeLeft) {
        if(dailyRewardTimer!=null) {
            dailyRewardTimer.setVisibility(View.VISIBLE);
            // Formats the remaining milliseconds into the timer label and makes it visible while a
            // reward is pending.
            AppUtils.formatTime(timeLeft, dailyRewardTimer, false);
        }
    }

    @Override
    public void onCountdownFinish() {
        showRewardCollected();
    }

    /**
     * Hides the timer and switches the daily reward button to its collect background. It is used
     * when the countdown ends, when the dialog closes with a reward ready, and on resume.
     */
    private void showRewardCollected(){
        if(dailyRewardTimer!=null)
            dailyRewardTimer.setVisibility(View.GONE);
        if(dailyRewardLayout!=null)
            dailyRewardLayout.setBackgroundResource(R.drawable.daily_award_collect);
    }

    @Override
    public void onResume() {
        // The pager restarts before super.onResume.
        if (nativeAdsPager != null)
            nativeAdsPager.restart();

        super.onResume();

        resumed = true;
        // Reset here so the start tile works again after returning from PlayActivity.
        startingLevel = false;

        refreshLevelView();

        // This registration pairs with removeObserver in onStop. The availability check covers a
        // reward that became ready while the activity was not observing.
        RewardManager.getInstance().addObserver(this);
        if (RewardManager.getInstance().isRewardAvailable(MainActivity.this)){
            showRewardCollected();
        }

        // Hides the challenge image once the last played level reaches totalLevels; if
        // blinkRunnable has not run yet, it then cancels the animator.
        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey,0)>=GameConstants.totalLevels){
            findViewById(R.id.imgChallenge).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;

        if (nativeAdsPager != null) {
            nativeAdsPager.stop();
        }

        RewardManager.getInstance().removeObserver(this);
        // Only when finishing, the animator is cancelled and the blink callback removed before the
        // handler is dropped.
        if(isFinishing()){
            if(challengeAnimator!=null)
                challengeAnimator.cancel();
            if(handler!=null)
                handler.removeCallbacks(blinkRunnable);
            handler=null;
        }
    }

    @Override
    public void onBackPressed() {
        // While an interstitial is showing, back finishes only if exit was already requested.
        // Otherwise the activity finishes right away when showInterstitial returns false; if an ad
        // does show, onInterstitialClosed finishes it.
        if(CmsManager.isInterstitialShowing()){
            if(exitPressed){
                finish();
            }
        }else{
            // finish right away only if no exit interstitial could be shown
            exitPressed=true;
            if(!CmsManager.showInterstitial(this, getString(R.string.cms_app_exit))){
                finish();
            }
        }
    }

    @Override
    public void onInterstitialShown(String CMSString) {
        adPaused=true;

        // The native pager is destroyed while a full-screen ad is up and resumed in
        // onInterstitialClosed.
        if (nativeAdsPager != null)
            nativeAdsPager.destroy();
    }

    @Override
    public void onInterstitialClosed(String CMSString) {
        adPaused=false;

        if (nativeAdsPager != null) {
            nativeAdsPager.resume();
        }
        // Only closing the exit interstitial after a back press ends the activity; any other
        // interstitial just resumes the pager.
        if(CMSString.equalsIgnoreCase(getString(R.string.cms_app_exit))){
            if(exitPressed) {
                finish();
            }
        }

    }

    @Override
    public void onLevelSelected(int level) {
        // The extra last map entry equals getTotalLevelsCount(), for example 151 with 150 levels.
        // It opens the highest unlocked level instead of its own number.
        if(level==levelMapView.getTotalLevelsCount())
            currentLevel=AppUtils.getInstance().getPrefs(getApplicationContext()).getInt(GameConstants.maxLevelKey,1);
        else
            currentLevel=level;
        openLevel(currentLevel);
    }

    @Override
    public void onLockedLevelClicked() {
        SoundManager.getInstance(this).playSounds(R.raw.no_hints);
    }
}
