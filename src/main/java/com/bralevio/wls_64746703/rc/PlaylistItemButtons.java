/*
 * A row of item action buttons that fades in and out over 200 ms, with PlaylistItemButtonsManager
 * wiring each button to the current item. _shown holds the requested state, and _showing follows
 * it only when a fade ends. After a hide fade finishes, the view is made invisible.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.wls_64746703.rc.utils.FadeAnimation;
import com.bralevio.wls_64746703.rc.utils.ViewAnimation;

public class PlaylistItemButtons extends LinearLayout implements ViewAnimation.OnEnd {

	private PlaylistItemButtonsManager _buttonsManager;

	private FadeAnimation _fader;

	private boolean _shown, _showing;

	private static final int FADE_DURATION = 200;

	public PlaylistItemButtons(Context context, Fragment fragment) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.playlist_item_buttons,
				this);

		this._buttonsManager = new PlaylistItemButtonsManager(this, fragment);
		setVisibility(INVISIBLE);
	}

	public void setItem(PlaylistItem item) {
		this._buttonsManager.setItem(item);
	}

	public void stopAnimation() {
		cancelFade();
	}

	public void show() {
		// Finishes any running fade first, so only one fade drives the view at a time.
		cancelFade();
		_shown = true;
		_fader = new FadeAnimation(this, true);
		_fader.addOnEndListener(this);
		_fader.start(FADE_DURATION);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		cancelFade();
		_shown = false;
		_fader = new FadeAnimation(this, false);
		_fader.addOnEndListener(this);
		_fader.start(FADE_DURATION);
	}

	private void cancelFade() {
		if (_fader != null) {
			_fader.jumpToEnd();
			_fader = null;
		}
	}

	@Override
	public void onAnimationEnd(View animationOwner, ViewAnimation animation) {
		_fader = null;
		// Commits the requested state, so a hiding view stays visible until this point.
		_showing = _shown;
		if (!_shown)
			setVisibility(INVISIBLE);
	}

	public boolean isShowing() {
		return _showing;
	}

}
