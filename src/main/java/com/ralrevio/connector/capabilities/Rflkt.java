package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;

import java.util.Calendar;

/**
 * A display device: loads a display configuration onto it, pushes live values to the
 * configuration's elements, and reads and sets the display's page, buttons and settings. Every
 * send... call is answered through Listener.
 */
public interface Rflkt extends Capability {

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * Starts loading the configuration (null deletes the one on the device). SUCCESS means the
	 * load started; its end is reported by onLoadComplete or onLoadFailed.
	 */
	LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

	/**
	 * -1 while no load runs.
	 */
	int getLoadProgressPercent();

	int[] getConfigVersions();

	boolean isLoading();

	LoadConfigResult getLastLoadConfigResult();

	DisplayConfiguration getDisplayConfiguration();

	/**
	 * setValue calls between beginUpdates and endUpdates reach the device together.
	 */
	void beginUpdates();

	void endUpdates();

	/**
	 * Sets the value of every string element with the key; false when none was updated.
	 */
	boolean setValue(String key, String value);

	DisplayPage getPage();

	void sendGetPageIndex();

	void sendSetPageIndex(int pageIndex);

	void sendSetPageIndex(int pageIndex, int timeout_s);

	int getPageIndex();

	boolean isButtonPressed(DisplayButtonPosition pos);

	void sendGetColorInverted();

	void sendSetColorInverted(boolean isInverted);

	boolean isColorInverted();

	void sendGetBacklightPercent();

	void sendSetBacklightPercent(int backlightPercent);

	int getBacklightPercent();

	boolean isSleepOnDisconnect();

	void sendSetSleepOnDisconnect(boolean sleepOnDisconnect);

	void sendSetAutoPageScrollDelay(int duration_s);

	void sendGetDate();

	void sendSetDate(Calendar date);

	Calendar getDate();

	void sendGetDisplayOptions();

	void sendSetDisplayOptions(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
			DisplayWatchFaceStyle watchfaceStyle);

	DisplayDateFormat getDateFormat();

	DisplayTimeFormat getTimeFormat();

	DisplayDayOfWeek getStartDayOfWeek();

	DisplayWatchFaceStyle getWatchfaceStyle();

	enum LoadConfigResult {
		SUCCESS,
		LOAD_ALREADY_IN_PROGRESS,
		HASH_FAILED,
		CONFIG_ERROR,
		DEVICE_ERROR;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	interface Listener {
		void onAutoPageScrollRecieved();

		void onBacklightPercentReceived(int backlightPercent);

		void onButtonStateChanged(DisplayButtonPosition pos, boolean isPressed);

		void onColorInvertedReceived(boolean colorInverted);

		void onConfigVersionsReceived(int[] versions);

		void onDateReceived(Calendar date);

		void onDisplayOptionsReceived(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
				DisplayWatchFaceStyle watchfaceStyle);

		void onLoadComplete();

		void onLoadFailed(LoadConfigResult result);

		void onLoadProgressChanged(int progressPercent);

		void onPageIndexReceived(int pageIndex);

		void onSleepOnDisconnectReceived(boolean sleepOnDisconnect);
	}
}
