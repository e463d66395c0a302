/*
 * Phone options screen: it supplies its layout, marks OPTIONS as the selected navigation entry,
 * and returns the main_options fragment as its large pane.
 */
package com.bralevio.wls_64746703.rc;

public class OptionsActivity extends PhoneActivity {

	@Override
	protected LargePane getLargePane() {
		return (LargePane) getSupportFragmentManager().findFragmentById(R.id.main_options);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.options_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption() {
		return NavigationBar.NavOption.OPTIONS;
	}
}
