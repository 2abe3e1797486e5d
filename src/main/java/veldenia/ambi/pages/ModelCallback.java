/*
 * Single-method callback that delivers a ScheduleTime to onModel.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ScheduleTime;

interface ModelCallback {
    void onModel(ScheduleTime scheduleTime);
}
