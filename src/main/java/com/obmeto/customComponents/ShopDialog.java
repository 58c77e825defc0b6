/*
 * Shop dialog offering two rewarded videos and a daily reward, sized to a fraction of the screen
 * chosen by screen diagonal. It observes RewardManager only between onStart and onStop. Countdown
 * ticks show the time left, and the finish switches the daily reward tile to its collect look. One
 * onClick handles every tap: closing, requesting a rewarded video or reporting that none is
 * available, and collecting the daily reward, which credits coins and restarts the countdown for
 * dailyRewardInterval.
 */
package com.obmeto.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.GameConstants;
import com.obmeto.UIApplication;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.SoundManager;
import com.telvoza.reward.RewardListener;
import com.telvoza.reward.RewardManager;
import com.kovacnicaCmsLibrary.CmsAdsManager;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;

public class ShopDialog extends FullScreenDialog implements View.OnClickListener,RewardListener {

	// activity used for the video reward
	Context activityContext;

	private RelativeLayout watchVideo1Layout;
	private RelativeLayout watchVideo2Layout;
	private RelativeLayout headerLayout;
	private LinearLayout dailyRewardLayout;
	private ImageView closeButton;
	private TextView dailyRewardTimerText;
	private TextView shopTitleText;
	private TextView hintsText;
	CMSAutoResizeTextView watchVideo1Text, watchVideo2Text;

	/**
	 * The activity is kept because the rewarded video and screen diagonal calls take it, while a
	 * dialog's getContext returns a themed wrapper.
	 */
	public ShopDialog(Activity context) {
		super(context);
		activityContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_dialog_layout);

		watchVideo1Layout = (RelativeLayout) findViewById(R.id.rlWatchVideo1);
		watchVideo2Layout = (RelativeLayout) findViewById(R.id.rlWatchVideo2);
		headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);
		dailyRewardLayout = (LinearLayout) findViewById(R.id.llDailyReward);

		closeButton = (ImageView) findViewById(R.id.btnClose);
		dailyRewardTimerText = (TextView) findViewById(R.id.txtDailyRewardTimer);
		hintsText = (TextView) findViewById(R.id.txtHints);
		shopTitleText = (TextView) findViewById(R.id.txtShop);
		watchVideo1Text = (CMSAutoResizeTextView) findViewById(R.id.txtWatchVideo1);
		watchVideo2Text = (CMSAutoResizeTextView) findViewById(R.id.txtWatchVideo2);

		dailyRewardLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		watchVideo1Layout.setOnClickListener(this);
		watchVideo2Layout.setOnClickListener(this);

		// Each text color comes from a hex string in app config, looked up by key.
		this.shopTitleText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("shopTitleColor")));
		this.dailyRewardTimerText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("dailyRewardTimeColor")));
		this.hintsText.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("hintCountColor")));
		this.watchVideo1Text.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("shopVideoTextColor")));
		this.watchVideo2Text.setTextColor(AppUtils.getInstance().parseHexColor(AppConfig.getInstance().getValue("shopVideoTextColor")));

		RelativeLayout.LayoutParams rLParams;
		RelativeLayout.LayoutParams rLParamsDialog;

		int width;
		int height;
		int widthDialog;
		int heightDialog;

		// The branches under 6 inches and from 6 to under 9 compute the same sizes; only 9 inches
		// and up uses smaller fractions. For example, a 1080x1920 screen under 6 inches gets an
		// 864x1152 background and 756x1152 content.
		if (AppUtils.getInstance().getScreenDiagonal(activityContext) < 6) {
			width = AppUtils.getInstance().getScreenWidth(getContext()) * 8 / 10;
			height = AppUtils.getInstance().getScreenHeight(getContext()) * 6 / 10;
			widthDialog = AppUtils.getInstance().getScreenWidth(getContext()) * 7 / 10;
			heightDialog = AppUtils.getInstance().getScreenHeight(getContext()) * 6 / 10;
		} else if (AppUtils.getInstance().getScreenDiagonal(activityContext) >= 6 && AppUtils.getInstance().getScreenDiagonal(activityContext) < 9) {
			width = AppUtils.getInstance().getScreenWidth(getContext()) * 8 / 10;
			height = AppUtils.getInstance().getScreenHeight(getContext()) * 6 / 10;
			widthDialog = AppUtils.getInstance().getScreenWidth(getContext()) * 7 / 10;
			heightDialog = AppUtils.getInstance().getScreenHeight(getContext()) * 6 / 10;
		} else {
			width = AppUtils.getInstance().getScreenWidth(getContext()) * 6 / 10;
			height = AppUtils.getInstance().getScreenHeight(getContext()) * 5 / 10;
			widthDialog = AppUtils.getInstance().getScreenWidth(getContext()) * 5 / 10;
			heightDialog = AppUtils.getInstance().getScreenHeight(getContext()) * 5 / 10;
		}

		rLParams = new RelativeLayout.LayoutParams(width, height);
		rLParamsDialog = new RelativeLayout.LayoutParams(widthDialog, heightDialog);
        rLParamsDialog.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		rLParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// Background and content are each centered in their parent, with the content narrower than
		// the background.
		findViewById(R.id.rlDialogContentBgd).setLayoutParams(rLParams);
		findViewById(R.id.llDialogContent).setLayoutParams(rLParamsDialog);

        // When a blurred screenshot has been captured, it becomes the dialog's backdrop.
        if (UIApplication.blurredScreen != null) {
            findViewById(R.id.rlRoot).setBackgroundDrawable(new BitmapDrawable(UIApplication.blurredScreen));
        }


        // Shows the collect state at once if a reward is already available. Otherwise
        // onCountdownTick fills in the timer.
        if (RewardManager.getInstance().isRewardAvailable(getContext())) {
			updateDailyRewardView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and removing in onStop limits RewardManager callbacks to the time the
		// dialog is started.
		RewardManager.getInstance().addObserver(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		RewardManager.getInstance().removeObserver(this);
	}

	@Override
	public void onCountdownTick(long millisUntilFinished) {
		// Shows the timer and writes the remaining time into it through formatTime.
		if (this.dailyRewardTimerText != null) {
			this.dailyRewardTimerText.setVisibility(View.VISIBLE);
			AppUtils.formatTime(millisUntilFinished, dailyRewardTimerText, true);
		}
	}

	@Override
	public void onCountdownFinish() {
		updateDailyRewardView();
	}

	private void updateDailyRewardView() {
		// Collect state: the timer is hidden and the tile gets the collect background.
		if (this.dailyRewardTimerText != null) {
			this.dailyRewardTimerText.setVisibility(View.GONE);
		}
		if (this.dailyRewardLayout != null) {
			this.dailyRewardLayout.setBackgroundResource(R.drawable.daily_award_collect);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnClose:
				SoundManager.getInstance(this.getContext()).playSounds(R.raw.click);
				this.dismiss();
				break;
			case R.id.rlWatchVideo1:
			case R.id.rlWatchVideo2:
				// The video key depends on which tile was tapped. When the video call returns
				// false, the no-hints sound and a toast report that no video is available.
				if (CmsAdsManager.showRewardedVideo(activityContext, activityContext.getString(v.getId() == R.id.rlWatchVideo1 ? R.string.cms_video_reward1 : R.string.cms_video_reward2))) {
					SoundManager.getInstance(this.getContext()).playSounds(R.raw.click);
					UIApplication.adsEnabled = true;
				}else{
					SoundManager.getInstance(this.getContext()).playSounds(R.raw.no_hints);
					Toast.makeText(activityContext, this.getContext().getString(R.string.rewardVideoUnavailable), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.llDailyReward:
				// Availability is checked again on tap, so a tap while the countdown runs only
				// plays the no-hints sound.
				if (RewardManager.getInstance().isRewardAvailable(this.getContext())) {
					collectDailyReward();
				} else {
					SoundManager.getInstance(this.getContext()).playSounds(R.raw.no_hints);
				}
				break;
		}
	}

	/**
	 * Sets the tile back to its countdown look and shows the timer before claiming. claimReward
	 * then restarts the countdown with dailyRewardInterval, and its ticks fill the timer.
	 */
	void collectDailyReward() {

		SoundManager.getInstance(this.getContext()).playSounds(R.raw.collect_reward);

		if (this.dailyRewardLayout != null) {
			dailyRewardLayout.setBackgroundResource(R.drawable.daily_award_countdown);
		}

		dailyRewardTimerText.setVisibility(View.VISIBLE);
		AppUtils.addRewardCoins(getContext(), false, 3);
		RewardManager.getInstance().claimReward(getContext(), GameConstants.dailyRewardInterval);
	}
}
