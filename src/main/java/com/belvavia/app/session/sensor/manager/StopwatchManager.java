/*
 * Runs the session stopwatch: start builds a new StopwatchHandler around a fresh Stopwatch and
 * begins counting, and cleanup stops it and drops the reference.
 */
package com.belvavia.app.session.sensor.manager;

import android.content.Context;

import com.belvavia.app.session.sensor.manager.model.SessionDataModel;
import com.belvavia.app.session.sensor.stopwatch.Stopwatch;
import com.belvavia.app.session.sensor.stopwatch.StopwatchHandler;

public class StopwatchManager extends AbstractSessionManager {

	StopwatchHandler stopwatchHandler;
	private Context context;
	private SessionDataModel model;
	
	public StopwatchManager(Context context, SessionDataModel model) {
		this.context=context;
		this.model=model;
	}
	
	@Override
	public void start() {
		stopwatchHandler = new StopwatchHandler(context, new Stopwatch());
		stopwatchHandler.startCounting();
	}
	
	@Override
	public void cleanup() {
		// The null check makes calling cleanup before start, or calling it twice, do nothing.
		if(stopwatchHandler != null){
			stopwatchHandler.stopCounting();
			stopwatchHandler = null;
		}
	}

}
