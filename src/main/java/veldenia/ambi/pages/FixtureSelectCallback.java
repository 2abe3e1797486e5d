/*
 * Applies a picked schedule time to the scene condition and rebinds the time shown in the view; a
 * null time changes nothing.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.SceneCondition;
import veldenia.ambi.model.ScheduleTime;

class FixtureSelectCallback implements ModelCallback {

	final SceneSettingsPage page;
	final SceneCondition fixture;
	final View view;

	FixtureSelectCallback(SceneSettingsPage page, SceneCondition fixture, View view) {

		this.page = page;
		this.fixture = fixture;
		this.view = view;

	}

	@Override
	public void onModel(ScheduleTime time) {

		if (time != null) {
			this.fixture.setTime(time);
			this.page.bindTimeValue(this.view);
		}

	}

}
