/*
 * Toggles a small menu of three buttons (mode select, me, statistics) when the more button is
 * clicked. The button's Boolean tag records the state. When it is true, the three buttons move
 * from the more button's Y to their own stored Y with a bounce, and the more button rotates left.
 * When it is false, they slide back to the more button's Y with an anticipate curve, and it
 * rotates right. The four Y setters must be called before the first click, or the animations use
 * 0.
 */
package com.zenrilix.ileberryapk.listener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Button;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConst;

public class ControlPanelMoreBtnListener implements View.OnClickListener {

	Activity mActivity;
	/**
	 * The Y that all three buttons share when gathered at the more button; the next three fields
	 * hold each button's own Y when spread out.
	 */
	float mMoreOriginY;
	float mModeSelectBtnY;
	float mMeBtnY;
	float mStatBtnY;
	
	public ControlPanelMoreBtnListener(Activity activity) {
		this.mActivity = activity;
	}
	
	public void setMoreOriginY(float moreOriginY) {
		this.mMoreOriginY = moreOriginY;
	}
	
	public void setModeSelectY(float modeSelectBtnY) {
		this.mModeSelectBtnY = modeSelectBtnY;
	}
	
	public void setMeY(float meBtnY) {
		this.mMeBtnY = meBtnY;
	}
	
	public void setStatY(float statBtnY) {
		this.mStatBtnY = statBtnY;
	}
	
	@Override
	public void onClick(View v) {
		final Button modeSelect = this.mActivity.findViewById(R.id.selectMode);
		final Button me = this.mActivity.findViewById(R.id.me);
		final Button statistics = this.mActivity.findViewById(R.id.statistics);
		final Button button = (Button) v;
		
		// disable button to avoid user's click when animation is running
		button.setClickable(false);
		
		// The tag must already be a Boolean before the first click, because a null tag throws when
		// unboxed.
		if ((Boolean) button.getTag()) {

			// move the mode select button to original location
			ObjectAnimator modeSelectMoveYAnimator = ObjectAnimator.ofFloat(modeSelect, Button.Y, 
					this.mMoreOriginY, this.mModeSelectBtnY);
			
			// move the me button to original location
			ObjectAnimator meMoveYAnimator = ObjectAnimator.ofFloat(me, Button.Y, 
					this.mMoreOriginY, this.mMeBtnY);

			// move the statistics button to original location
			ObjectAnimator statisticsMoveYAnimator = ObjectAnimator.ofFloat(statistics, Button.Y, 
					this.mMoreOriginY, this.mStatBtnY);
			
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(ILBConst.ILB_GROUP_ANIMATION_DURATION_MS);
			animatorSet.playTogether(modeSelectMoveYAnimator, 
					meMoveYAnimator,
					statisticsMoveYAnimator);
			animatorSet.setInterpolator(new BounceInterpolator());
			Animation animation = AnimationUtils.loadAnimation(this.mActivity, R.anim.rotate_left);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The tag flips and clicks come back only when the rotation ends, so the next
					// click always plays the opposite animation after this one has finished.
					button.setTag(false);
					button.setClickable(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});
			button.startAnimation(animation);
			// The translate set and the rotation start together but take their lengths from
			// different sources, so clickability follows the rotation alone.
			animatorSet.start();
		} else {
			ObjectAnimator modeSelectMoveYAnimator = ObjectAnimator.ofFloat(modeSelect, Button.Y, 
					this.mModeSelectBtnY, this.mMoreOriginY);
			
			ObjectAnimator meMoveYAnimator = ObjectAnimator.ofFloat(me, Button.Y, 
					this.mMeBtnY, this.mMoreOriginY);
			
			ObjectAnimator statisticsMoveYAnimator = ObjectAnimator.ofFloat(statistics, Button.Y, 
					this.mStatBtnY, this.mMoreOriginY);
			
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(ILBConst.ILB_GROUP_ANIMATION_DURATION_MS);
			animatorSet.playTogether(modeSelectMoveYAnimator,
					meMoveYAnimator,
					statisticsMoveYAnimator);
			// Anticipate pulls the buttons slightly backward before they travel to the more
			// button's Y.
			animatorSet.setInterpolator(new AnticipateInterpolator());
			Animation animation = AnimationUtils.loadAnimation(this.mActivity, R.anim.rotate_right);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// With the tag true again, the next click spreads the buttons back out to
					// their own positions.
					button.setTag(true);
					button.setClickable(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});
			button.startAnimation(animation);
			animatorSet.start();
		}

	}

}
