/*
 * Bike trainer control built from request and answer pairs: each send... call issues a request,
 * and the matching Listener method delivers the outcome, mostly with a success flag. The get...
 * methods return the values those answers bring, so add a Listener before sending to hear the
 * result.
 */
package com.ralrevio.connector.capabilities;

/**
 * Controls a bike trainer: ERG, SIM, resistance and standard-level modes, the SIM parameters,
 * wheel size, spindown and the trainer's info reads. Every send... call is answered through
 * Listener.
 */
public interface BikeTrainer extends Capability {

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * Paired with a send... request, as getTemperature with sendGetTemperature, whose answer
	 * arrives in onGetTemperatureResponse.
	 */
	AccelerometerInfo getAccelerometerInfo();

	BikeTrainerMode getBikeTrainerMode();

	CalibrationInfo getCalibrationInfo();

	int getFactoryCalibrateStrainTicks();

	DeviceInfo getDeviceInfo();

	int getDeviceCapabilities();

	SpinDownResult getLastSpinDownResult();

	int getStandardModeLevel();

	int getTemperature();

	boolean isSpindownInProgress();

	void sendGetAccelerometerInfo();

	void sendGetBikeTrainerMode();

	void sendGetCalibrationInfo();

	void sendGetDeviceCapabilities();

	void sendGetDeviceInfo();

	void sendGetTemperature();

	/**
	 * Each set...Mode call selects one BikeTrainerMode, and the answer comes in
	 * onSetBikeTrainerModeResponse with the mode concerned.
	 */
	void sendSetErgMode(int ergPower);

	void sendSetGrade(float percentage);

	void sendSetResistanceMode(float targetLoad);

	void sendSetRollingResistance(float crr);

	/**
	 * Takes together the three values that sendSetGrade, sendSetRollingResistance and
	 * sendSetWindSpeed take one at a time.
	 */
	void sendSetSimMode(float grade, float crr, float windSpeed);

	void sendSetSlope(float slope);

	void sendSetStandardMode(int modeId);

	void sendSetWheelCircumference(float wheelCircumference);

	void sendSetWindResistance(float windResistance);

	void sendSetWindSpeed(float windSpeed);

	/**
	 * Answered through onSpindownStarted, then onSpindownComplete with a SpinDownResult or
	 * onSpindownFailed.
	 */
	void sendStartSpindown();

	/**
	 * Reported by both onGetBikeTrainerModeResponse and onSetBikeTrainerModeResponse.
	 */
	enum BikeTrainerMode {
		ERG,
		RESISTANCE,
		SIM,
		STANDARD
	}

	/**
	 * Implemented by the trainer's accelerometer read response.
	 */
	interface AccelerometerInfo {
	}

	/**
	 * Implemented by the trainer's calibration read response.
	 */
	interface CalibrationInfo {
	}

	/**
	 * Implemented by the trainer's device info read response.
	 */
	interface DeviceInfo {
	}

	interface SpinDownResult {
		float getTime();

		float getTemp();

		float getOffset();
	}

	/**
	 * The response methods pass a success flag with any value; the spindown methods have none, and
	 * failure has its own method.
	 */
	interface Listener {
		void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo info);

		void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

		void onGetCalibrationInfoResponse(boolean success, CalibrationInfo info);

		void onGetDeviceCapabilitiesResponse(boolean success, int deviceCapabilities);

		void onGetDeviceInfoResponse(boolean success, DeviceInfo info);

		void onGetTemperatureResponse(boolean success, int temperature);

		void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

		void onSetGradeResponse(boolean success);

		void onSetRollingResistanceResponse(boolean success);

		void onSetSlopeResponse(boolean success);

		void onSetTempSlopeResponse(boolean success);

		void onSetWheelCircumferenceResponse(boolean success);

		void onSetWindResistanceResponse(boolean success);

		void onSetWindSpeedResponse(boolean success);

		void onSpindownComplete(SpinDownResult result);

		void onSpindownFailed();

		void onSpindownStarted();

		void onTestOpticalResponse(boolean success);
	}
}
