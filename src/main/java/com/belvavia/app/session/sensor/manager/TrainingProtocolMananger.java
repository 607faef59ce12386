/*
 * Speaks training-protocol cues aloud during time-based sessions. The constructor starts the
 * TextToSpeech engine, which calls back into onInit when ready, and registers a receiver for timer
 * broadcasts. Each broadcast's elapsed time is turned into an offset in seconds and passed to the
 * protocol, and any text it returns is spoken. cleanup stops the engine and unregisters the
 * receiver.
 */
package com.belvavia.app.session.sensor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;

import com.belvavia.app.session.sensor.manager.model.SessionDataModel;

import java.util.Locale;

public class TrainingProtocolMananger extends AbstractSessionManager
implements OnInitListener {

	private static final String TAG = "TrainingProtocolMananger";
	private Context context;
	private SessionDataModel model;
	private TextToSpeech tts;

	public TrainingProtocolMananger(Context context,
			SessionDataModel sessionDataModel) {
		this.context = context;
		this.model = sessionDataModel;
		tts = new TextToSpeech(context, this);
		// A rate of 1 is the engine's normal speaking speed.
		tts.setSpeechRate(1);
		this.context.registerReceiver(receiver, new IntentFilter("FILTER_TTS_TIMER_UPDATE"));

	}

	@Override
	public void onInit(int status) {

		Log.i(TAG, "OnInit Text to speech");

		if (status == TextToSpeech.SUCCESS) {

			// US English is chosen here; a missing or unsupported language is only logged.
			int result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "This Language is not supported for text to speach");
			}

		} else {
			Log.e(TAG, "Initilization text to speach Failed!");
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("FILTER_TTS_TIMER_UPDATE")) {
				
				// Elapsed time arrives in milliseconds and defaults to 0 when the extra is absent.
				long elapsed = intent.getLongExtra("elapsed", 0l);

				// Nothing is spoken when there is no protocol or when the protocol is distance
				// based.
				if(model.getProtocol()!=null && !model.getProtocol().getIsDistanceBased()){
					//APPLY THINGS ONLY IF TIME BASED
					elapsed = (elapsed/1000)-60;
					String timeBasedText = model.getProtocol().getTimeBasedText(elapsed);
					if(timeBasedText!=null){
						// QUEUE_ADD appends each cue after any speech already queued instead of
						// cutting it off.
						tts.speak(timeBasedText, TextToSpeech.QUEUE_ADD, null);		
					}
				}
			}			
		}
	};

	@Override
	public void cleanup() {
		if(tts!=null){
			tts.stop();
			tts.shutdown();
			this.context.unregisterReceiver(receiver);
		}
	}

}
