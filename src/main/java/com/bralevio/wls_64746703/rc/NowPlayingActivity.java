/*
 * Phone screen that pairs the player and playlist fragments. After the base onCreate, it sends
 * player mode changes to the playlist, playlist pane events to the player, and player events to
 * this activity. The playlist fragment serves as the large pane, and back presses go to the player
 * first.
 */
package com.bralevio.wls_64746703.rc;

import android.os.Bundle;

public class NowPlayingActivity extends PhoneActivity {
	private PlaylistPane _playlistPane;
	private PlayerPane _playerPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isFinishing()) {
			_playerPane = (PlayerPane) getSupportFragmentManager().findFragmentById(
					R.id.main_player);
			_playlistPane = (PlaylistPane) getSupportFragmentManager().findFragmentById(
					R.id.main_playlist);

			// The wiring runs only when both fragments were found in the layout, which the
			// isFinishing check above guards.
			_playerPane.modeListener = _playlistPane;
			_playlistPane.addPaneListener(_playerPane);
			_playerPane.listener = this;
		}
	}

	@Override
	protected LargePane getLargePane() {
		return (LargePane) getSupportFragmentManager().findFragmentById(R.id.main_playlist);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.now_playing_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption() {
		return NavigationBar.NavOption.NOW_PLAYING;
	}
	
	@Override
	public void onBackPressed() {
		// The player returns true when it handled back itself. Otherwise the default back
		// behaviour runs.
		if (!_playerPane.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
