/*
 * Dialog in a full-screen style that plays a pop-in sound each time it is shown and a pop-out
 * sound each time it is dismissed, through the shared SoundManager.
 */
package com.obmeto.customComponents;

import android.app.Activity;
import android.app.Dialog;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.helpers.SoundManager;

public class FullScreenDialog extends Dialog {

	public FullScreenDialog(Activity context) {
		super(context, R.style.full_screen_dialog);
	}

	@Override
	public void show() {
		super.show();
		SoundManager.getInstance(this.getContext()).playSounds(R.raw.popup_in);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		SoundManager.getInstance(this.getContext()).playSounds(R.raw.popup_out);
	}
}
