package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * This class implements the connect and disconnect methods for a BTLE link.
 * <P>
 * You can get the current state of the link using the getState() method.<br>
 * The link starts connecting when it is constructed; you can request that it disconnect using the disconnect() method.
 */
public class BTLEDeviceGattLinkStateMachine {

	/**
	 * Process-wide lock so that only one state machine at a time goes from connectGatt() through
	 * service discovery.
	 */
	private static class ConnectLock {
		private BTLEDeviceGattLinkStateMachine owner = null;
		private long acquiredAt = 0;

		/**
		 * Acquires the connect lock if no other component has it, or if the current owner has held it for 30 seconds or more.
		 */
		synchronized boolean tryAcquire(BTLEDeviceGattLinkStateMachine requester) {
			if (owner == null) {
				owner = requester;
				acquiredAt = System.currentTimeMillis();
				return true;

			} else if (owner.equals(requester)) {
				return true;

			} else if (System.currentTimeMillis() - acquiredAt >= 30 * 1000) { // Take over a lock that has been held too long
				owner = requester;
				acquiredAt = System.currentTimeMillis();
				return true;

			} else {
				return false;

			}
		}

		synchronized void release(BTLEDeviceGattLinkStateMachine requester) {
			// Only the current owner can release. Calls from other machines, or when nothing is
			// held, do nothing, so gotoState can release on every entry to certain states without
			// checking ownership.
			if (requester.equals(owner)) {
				owner = null;
				acquiredAt = 0;
			}
		}
	}

	/**
	 * Global connection lock - only one BTLEDeviceGattLinkStateMachine can be connecting.
	 */
	private final static ConnectLock connectLock = new ConnectLock();

	public interface Observer {

		/**
		 * Called when the device starts the connection process.
		 * <p>
		 * This can happen for two reasons:
		 * <ul>
		 * <li>An active connection was lost and a reconnection attempt will be performed</li>
		 * <li>This is the first user connection to the device after a disconnect.</li>
		 * </ul>
		 */
		void onDeviceConnecting();

		/**
		 * Called once the services are known.
		 */
		void onDeviceConnected();

		/**
		 * Called when the device starts the disconnection process.
		 */
		void onDeviceDisconnecting();

		/**
		 * Called once the link is explicitly disconnected.
		 */
		void onDeviceDisconnected();

		/**
		 * Called in case of an error.
		 */
		void onDeviceError(SensorConnectionError error);

		/**
		 * Called on every poll while the link is connected and its services are discovered.
		 * 
		 * @param ticks number of polls since entering the connected state
		 */
		void onConnectedPoll(long ticks);

		/**
		 * Called as a successful response to a readRemoteRssi() call.
		 * 
		 * @param rssi
		 */
		void onReadRemoteRssi(int rssi);

		void onCharacteristicRead(BTLECharacteristic characteristic, boolean success);

		void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success);

		void onCharacteristicChanged(BTLECharacteristic characteristic);

		void onServicesDiscovered(List<BTLEService> services, boolean success);

		void onDescriptorRead(BTLEDescriptor descriptor, boolean success);

		void onDescriptorWrite(BTLEDescriptor descriptor, boolean success);

	}

	private static enum Event {
		USER_CONNECT, // client calls connect()
		GATT_CONN_OK, // platform reports connected with success status
		GATT_CONN_NOK, // platform reports connected with an error status
		GATT_DISCONN_OK, // platform reports disconnected with success status
		GATT_DISCONN_NOK, // platform reports disconnected with an error status
		GATT_SERVICES_DISCOVERED, // BluetoothGatt has discovered services
		POLL, // Allows implementation of timeouts
		USER_DISCONNECT; // client calls disconnect()
	}

	/**
	 * State of the link.
	 */
	public static enum State {
		NULL, // initial state
		WAIT_CONNECT, // waiting for global connect lock
		CONNECTING, // connectGatt() checking for connection
		DISCOVERING, // discoverServices() waiting for onServicesDiscovered()
		CONNECTED_DISCOVERED, // connection completed & we got services
		USER_DISCONNECTING, // disconnect() called, Bluetooth is disconnecting
		USER_DISCONNECTED, // disconnected
		RECOVERING; // recovering from an error
	}

	/**
	 * All fields are guarded by this holder's monitor. recoveryTime counts polls and defaults to
	 * 10.
	 */
	private static class StateHolder {
		State state;
		long ticks;
		long stateSince;
		BluetoothGatt gatt;
		int recoveryTime = 10;

		StateHolder() {
			this.state = State.NULL;
			this.ticks = 0;
			this.stateSince = System.currentTimeMillis();
		}
	}

	private final Context context;
	private final BluetoothDevice device;
	private final Observer observer;
	private final Logger logger;
	private final StateHolder stateHolder = new StateHolder();

	/**
	 * new Handler() binds to the Looper of the constructing thread, so this object must be built
	 * on a thread with a Looper. Polls, posted GATT events and observer callbacks all run on that
	 * thread.
	 */
	private final Handler pollHandler = new Handler(); // Used for the polling mechanism

	private final Handler mainHandler = new Handler(); // Used to post GATT events and observer callbacks

	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			handleEvent(Event.POLL);
			reschedulePoll();
		}
	};

	public BTLEDeviceGattLinkStateMachine(Context context, BluetoothDevice bluetoothDevice, Observer client) {
		this.context = context;
		this.device = bluetoothDevice;
		this.observer = client;

		this.logger = new Logger(BTLEDeviceGattLinkStateMachine.class.getSimpleName() + " " + bluetoothDevice.getName());

		logger.i("alloc-construct");

		// Moves to WAIT_CONNECT at once; the first connect attempt is made on the first poll, one
		// second later.
		handleEvent(Event.USER_CONNECT);
	}

	public State getState() {
		synchronized (stateHolder) {
			return stateHolder.state;
		}
	}

	/**
	 * Calling this method will disconnect the device that this object is responsible for managing.
	 */
	public void disconnect() {
		logger.i(">> disconnect");
		handleEvent(Event.USER_DISCONNECT);
	}

	private long incrementTicks() {
		synchronized (stateHolder) {
			stateHolder.ticks++;
			logger.setPrefix(getState().toString() + " " + Long.toString(stateHolder.ticks));
			return stateHolder.ticks;
		}
	}

	private void handleEvent(Event event) {
		handleEvent(event, null);
	}

	/**
	 * Called by entry points to handle the event
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleEvent(Event event, Object arg) {
		// The state is read once. The handler for that state decides what to do and may change it.
		final State state = getState();

		if (event != Event.POLL) {
			logger.d("handleEvent", event, "in", state);
		}

		switch (state) {

		case NULL:
			handleNullState(event, arg);
			break;

		case WAIT_CONNECT:
			handleWaitConnectState(event, arg);
			break;

		case CONNECTING:
			handleConnectingState(event, arg);
			break;

		case DISCOVERING:
			handleDiscoveringState(event, arg);
			break;

		case CONNECTED_DISCOVERED:
			handleConnectedDiscoveredState(event, arg);
			break;

		case USER_DISCONNECTING:
			handleUserDisconnectingState(event, arg);
			break;

		case USER_DISCONNECTED:
			handleUserDisconnectedState(event, arg);
			break;

		case RECOVERING:
			handleRecoveringState(event, arg);
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + state);
		}

	}

	/**
	 * Handle events while in its NULL state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleNullState(Event event, Object arg) {
		// In NULL, any event other than USER_CONNECT or POLL throws instead of being logged,
		// unlike in every other state.
		switch (event) {

		case USER_CONNECT:
			gotoState(State.WAIT_CONNECT);
			break;

		case GATT_CONN_OK:
			failUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			failUnexpectedEvent(event);
			break;

		case GATT_DISCONN_OK:
			failUnexpectedEvent(event);
			break;

		case GATT_DISCONN_NOK:
			failUnexpectedEvent(event);
			break;

		case GATT_SERVICES_DISCOVERED:
			failUnexpectedEvent(event);
			break;

		case POLL:
			incrementTicks();
			break;

		case USER_DISCONNECT:
			failUnexpectedEvent(event);
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its WAIT_CONNECT state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleWaitConnectState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			// Poll to acquire global connect lock
			incrementTicks();

			// Without Bluetooth or the lock, the machine stays in WAIT_CONNECT and retries on
			// every poll. This state has no timeout.
			if (isBluetoothEnabled()) {
				if (connectLock.tryAcquire(this)) {
					// Lock acquired, call connectGatt()
					logger.d("sConnectLock: Allowed to connect");

					try {
						BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);

						if (gatt != null) {
							logger.i(">> GATT connectGatt() OK");
							setBluetoothGatt(gatt);
							gotoState(State.CONNECTING);

						} else {
							logger.e(">> GATT connectGatt() FAILED");
							setBluetoothGatt(null);
							recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
						}

					} catch (Exception e) {
						logger.e(">> GATT connectGatt() THREW EXCEPTION");
						e.printStackTrace();
						setBluetoothGatt(null);
						recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
					}

				} else {
					// Lock not acquired
					logger.v("sConnectLock: Cannot connect at this time");
				}
			} else {
				logger.e("Bluetooth not enabled");
			}

			break;

		case USER_DISCONNECT:
			startUserDisconnect();
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its CONNECTING state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleConnectingState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			if (getBluetoothGatt().discoverServices()) {
				logger.i(">> GATT discoverServices() OK");
				gotoState(State.DISCOVERING);

			} else {
				logger.e(">> GATT discoverServices() FAIL");
				recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}

			break;

		case GATT_CONN_NOK:
			// arg is the boxed status from onConnectionStateChange; only GATT_CONN_NOK carries
			// one.
			recoverWithError(ConnectErrorMapper.toConnectError((Integer) arg));
			break;

		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;

		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			// We are connecting...
			final long ticks = incrementTicks();
			if (ticks >= 20) {
				logger.e(getState(), "TIMEOUT");
				recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);

			} else if (ticks % 5 == 0) {
				logger.d("Still connecting...");
			}
			break;

		case USER_DISCONNECT:
			startUserDisconnect();
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its DISCOVERING state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleDiscoveringState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_SERVICES_DISCOVERED:
			gotoState(State.CONNECTED_DISCOVERED);
			break;

		case POLL:
			// We are waiting for GATT_SERVICES_DISCOVERED...
			final long ticks = incrementTicks();
			if (ticks >= 20) {
				logger.e(getState(), "TIMEOUT");
				recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);

			} else if (ticks % 5 == 0) {
				logger.d("Still discovering...");

			}
			break;

		case USER_DISCONNECT:
			startUserDisconnect();
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its CONNECTED_DISCOVERED state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleConnectedDiscoveredState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			// We are connected...
			final long ticks = incrementTicks();

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// ticks is 1 on the first poll after entering CONNECTED_DISCOVERED, because
					// the count restarts at 0 on each transition.
					observer.onConnectedPoll(ticks);
				}

			});
			break;

		case USER_DISCONNECT:
			startUserDisconnect();
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its USER_DISCONNECTING state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleUserDisconnectingState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_OK:
			finishDisconnect();
			break;

		case GATT_DISCONN_NOK:
			finishDisconnect();
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			final long ticks = incrementTicks();
			// After about 10 s the link is closed without waiting any longer for the platform.
			if (ticks >= 10) {
				logger.e(getState(), "TIMEOUT");
				finishDisconnect();

			} else if (ticks % 5 == 0) {
				logger.d("Still disconnecting...");
			}
			break;

		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Handle events while in its USER_DISCONNECTED state.
	 * 
	 * @param event
	 * @param arg
	 */
	private void handleUserDisconnectedState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			logUnexpectedEvent(event);
			break;

		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	private void handleRecoveringState(Event event, Object arg) {
		switch (event) {

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;

		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_DISCONN_OK:
			// Ignored without logging, since the repeated disconnect() calls while recovering can
			// produce it.
			break;

		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;

		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;

		case POLL:
			// We are waiting to automatically reconnect once the recovery time is up, then transition to WAIT_CONNECT

			final long ticks = incrementTicks();
			final long recoveryTime = getRecoveryTime();

			if (ticks >= recoveryTime) {

				logger.e(getState(), "TIMEOUT");
				// Close must come before WAIT_CONNECT, or the next connectGatt() result would trip
				// the null assertion in setBluetoothGatt.
				doGattDisconnectClose(true, true);
				gotoState(State.WAIT_CONNECT);
				// Restores the default after interupt() shortened the wait, so a later error waits
				// the full 10 polls again.
				setRecoveryTime(10);

			} else {
				// Before the timeout, disconnect() is repeated once per poll. With the default of
				// 10, ticks 1 to 9 call disconnect() and tick 10 closes.
				doGattDisconnectClose(true, false);
			}
			break;

		case USER_DISCONNECT:
			// A user disconnect while recovering also stops the scan, if this machine owns it.
			stopWorkaroundScan();
			startUserDisconnect();
			break;

		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Initiate a state transition to the new state.
	 * <p>
	 * This method will log the state change and make the relevant callbacks to the client.
	 * 
	 * @param newState
	 */
	private void gotoState(final State newState) {
		final long now = System.currentTimeMillis();

		final State oldState;
		long elapsed = 0;
		synchronized (stateHolder) {
			oldState = stateHolder.state;

			if (oldState != newState) {

				logger.i("gotoState", oldState, ">>", newState);

				stateHolder.state = newState;
				// Ticks restart only on a real transition. gotoState to the current state keeps
				// the count but still reschedules the poll.
				stateHolder.ticks = 0;

				elapsed = now - stateHolder.stateSince;
				stateHolder.stateSince = now;

				logger.setPrefix(getState().toString() + " 0");
			}
		}

		reschedulePoll();

		// The lock is released once connecting has ended, by success, by error recovery or by a
		// user disconnect. A machine still in CONNECTING or DISCOVERING keeps it until its timeout
		// or a takeover.
		if (newState.equals(State.CONNECTED_DISCOVERED) || newState.equals(State.RECOVERING) || newState.equals(State.USER_DISCONNECTING)) {
			logger.d("sConnectLock: release");
			connectLock.release(this);
		}

		if (newState.equals(State.USER_DISCONNECTED)) {
			pollHandler.removeCallbacksAndMessages(null);
			System.gc();
		}

		if (oldState != newState) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (newState) {

					case NULL:
						break;

					case WAIT_CONNECT:
						observer.onDeviceConnecting();
						break;

					case CONNECTED_DISCOVERED:
						observer.onDeviceConnected();
						break;

					case CONNECTING:
						break;

					case DISCOVERING:
						break;

					case USER_DISCONNECTING:
						observer.onDeviceDisconnecting();
						break;

					case USER_DISCONNECTED:
						observer.onDeviceDisconnected();
						break;

					// Recovery is reported as connecting again because the machine reconnects by
					// itself after the recovery time.
					case RECOVERING:
						observer.onDeviceConnecting();
						break;

					default:
						throw new AssertionError("Unexpected enum constant " + newState);
					}
				}
			});

			// Records the time spent in the state being left, not in the new one.
			GoogleAnalytics.btConnectionStateTimes(context, oldState.toString(), elapsed);
		}
	}

	/**
	 * Reschedule the poll handler.
	 * <p>
	 * Note: Will be called by gotoState() even if there has not been a state transition, and after every POLL, so that the POLL event will continue to be
	 * sent, thus allowing state timeouts.
	 */
	private void reschedulePoll() {
		pollHandler.removeCallbacksAndMessages(null);
		// USER_DISCONNECTED is terminal: no further polls are scheduled, and every event there is
		// only logged.
		if (!getState().equals(State.USER_DISCONNECTED)) {
			// One poll per second, so tick limits are in seconds. CONNECTING and DISCOVERING time
			// out at 20 ticks, USER_DISCONNECTING at 10, and RECOVERING at recoveryTime. Removing
			// callbacks first keeps at most one poll pending.
			pollHandler.postDelayed(pollRunnable, 1000);
		}
	}

	private void doGattDisconnectClose(boolean disconnect, boolean close) {
		BluetoothGatt gatt = getBluetoothGatt();

		if (gatt != null) {
			if (disconnect) {
				logger.i(">> GATT disconnect()");
				gatt.disconnect();
			}

			if (close) {
				logger.i(">> GATT close()");
				gatt.close();
				setBluetoothGatt(null);
			}

		} else {
			logger.w("doGattDisconnectClose: BluetoothGatt is null");
		}
	}

	private void finishDisconnect() {
		// Disconnect and close are both done whether the platform confirmed the disconnect or the
		// timeout fired.
		doGattDisconnectClose(true, true);
		gotoState(State.USER_DISCONNECTED);
	}

	/**
	 * User has initiated disconnection so call GATT disconnect() on GATT and wait for GATT callbacks.
	 */
	private void startUserDisconnect() {
		// Only disconnect() is called here. close() waits for the platform's disconnect callback
		// or for the USER_DISCONNECTING timeout.
		doGattDisconnectClose(true, false);
		gotoState(State.USER_DISCONNECTING);
	}

	/**
	 * Something went wrong so go to the recovery state and report the error to the client.
	 * 
	 * @param error
	 */
	private void recoverWithError(final SensorConnectionError error) {
		// The error is posted after the transition's callback, so the observer sees
		// onDeviceConnecting before onDeviceError.
		gotoState(State.RECOVERING);

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				observer.onDeviceError(error);
			}
		});
	}

	private static final Object scanLock = new Object();
	private static BTLEDeviceGattLinkStateMachine scanOwner;

	private final LeScanCallback scanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}
	};
	
	private void stopWorkaroundScan() {
		// Only the recorded owner stops the scan. Ownership is checked and cleared under the
		// shared lock, and the scan itself is stopped outside it.
		synchronized (scanLock) {
			if (!equals(scanOwner)) {
				return;
			}
			scanOwner = null;
		}

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			logger.d("doStopWorkaroundScan stopping scan");
			bluetoothAdapter.stopLeScan(scanCallback);
		} else {
			logger.e("doStopWorkaroundScan BT is not enabled");
		}
	}

	private boolean isBluetoothEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	private void logUnexpectedEvent(Event event) {
		logger.e("Unexpected event", event, "in state", getState());
	}

	private void failUnexpectedEvent(Event event) {
		throw new AssertionError("Unexpected event " + event + " in state " + getState());
	}

	public BluetoothGatt getBluetoothGatt() {
		synchronized (stateHolder) {
			return stateHolder.gatt;
		}
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}

	private void setBluetoothGatt(BluetoothGatt gatt) {
		synchronized (stateHolder) {
			if (gatt != null) {
				// A new BluetoothGatt may be stored only after the previous one was cleared, which
				// happens only when doGattDisconnectClose closes it. Every path back to
				// WAIT_CONNECT closes first so that the next connectGatt() result can be stored.
				Assert.assertNull(stateHolder.gatt);
			}
			stateHolder.gatt = gatt;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		logger.i("alloc-finalize");
		super.finalize();
	}

	public void interupt() {
		interupt(3);
	}

	/**
	 * recoveryTime counts polls of about one second each. The link is closed at once, then the
	 * machine waits that many polls in RECOVERING before reconnecting. The no-argument form uses
	 * 3. A link that the user disconnects, or has disconnected, is left as it is.
	 */
	public void interupt(int recoveryTime) {
		logger.i("interupt");

		State state = getState();
		if (state == State.USER_DISCONNECTING || state == State.USER_DISCONNECTED) {
			return;
		}

		setRecoveryTime(recoveryTime);
		// Closing here clears the stored BluetoothGatt. The disconnect() calls made while
		// RECOVERING then find none and only log a warning.
		doGattDisconnectClose(true, true);
		recoverWithError(SensorConnectionError.BTLE_DISABLED);
	}

	public boolean isConnected() {
		return getState() == State.CONNECTED_DISCOVERED;
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic) {
			// Callbacks from any BluetoothGatt other than the one currently held are dropped.
			// close() is always followed by clearing the field, so late callbacks from a closed
			// instance end here, as does any callback while none is held.
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicChanged unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					BTLECharacteristic characteristic = BTLECharacteristic.create(gattCharacteristic);
					// Characteristics that create() does not support give null and are only
					// logged, never passed to the observer.
					if (characteristic != null) {
						logger.v("<< GATT onCharacteristicChanged", characteristic);
						observer.onCharacteristicChanged(characteristic);
					} else {
						logger.e("<< GATT onCharacteristicChanged characteristic not supported", gattCharacteristic.getUuid());
					}
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicRead unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					BTLECharacteristic characteristic = BTLECharacteristic.create(gattCharacteristic);
					if (characteristic != null) {
						boolean success = (status == BluetoothGatt.GATT_SUCCESS);
						logger.ve(success, "<< GATT onCharacteristicRead", ToString.gattStatus(status), characteristic);
						observer.onCharacteristicRead(characteristic, success);
					} else {
						logger.e("<< GATT onCharacteristicRead characteristic not supported", gattCharacteristic.getUuid());
					}
				}
			});

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicWrite unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					BTLECharacteristic characteristic = BTLECharacteristic.create(gattCharacteristic);
					if (characteristic != null) {
						boolean success = (status == BluetoothGatt.GATT_SUCCESS);
						logger.ve(success, "<< GATT onCharacteristicWrite", ToString.gattStatus(status), characteristic);
						observer.onCharacteristicWrite(characteristic, success);
					} else {
						logger.e("<< GATT onCharacteristicWrite characteristic not supported", gattCharacteristic.getUuid());
					}
				}
			});

		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
			if (gatt.equals(getBluetoothGatt())) {
				logger.i("<< GATT onConnectionStateChange", ToString.gattStatus(status), ToString.gattConnectionState(newState));

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								handleEvent(Event.GATT_CONN_OK);

							} else {
								// The status is passed on only for a failed connect;
								// GATT_DISCONN_NOK carries no argument.
								handleEvent(Event.GATT_CONN_NOK, status);
							}

						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								handleEvent(Event.GATT_DISCONN_OK);

							} else {
								handleEvent(Event.GATT_DISCONN_NOK);
							}
						}
					}
				});
			} else {
				logger.e("<< GATT onConnectionStateChange unexpected GATT", ToString.gattStatus(status), ToString.gattConnectionState(newState));
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onDescriptorRead unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					BTLEDescriptor descriptor = BTLEDescriptor.create(gattDescriptor);
					if (descriptor != null) {
						boolean success = (status == BluetoothGatt.GATT_SUCCESS);
						logger.ve(success, "<< GATT onDescriptorRead", descriptor);
						observer.onDescriptorRead(descriptor, success);
					} else {
						logger.e("<< GATT onDescriptorRead descriptor not supported", gattDescriptor.getUuid());
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onDescriptorWrite unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					BTLEDescriptor descriptor = BTLEDescriptor.create(gattDescriptor);
					if (descriptor != null) {
						boolean success = (status == BluetoothGatt.GATT_SUCCESS);
						logger.ve(success, "<< GATT onDescriptorWrite", descriptor);
						observer.onDescriptorWrite(descriptor, success);
					} else {
						logger.e("<< GATT onDescriptorWrite descriptor not supported", gattDescriptor.getUuid());
					}
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onReadRemoteRssi unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean success = (status == BluetoothGatt.GATT_SUCCESS);
					logger.ve(success, "<< GATT onReadRemoteRssi", ToString.gattStatus(status), rssi);
					if (success) {
						observer.onReadRemoteRssi(rssi);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onServicesDiscovered unexpected GATT");
				return;
			}

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The state moves to CONNECTED_DISCOVERED whatever the status; the status
					// reaches the observer only as the success flag. gotoState posts
					// onDeviceConnected to this same handler, so observer.onServicesDiscovered
					// runs before onDeviceConnected.
					handleEvent(Event.GATT_SERVICES_DISCOVERED);

					List<BTLEService> serviceList = new ArrayList<BTLEService>();

					for (BluetoothGattService gattService : gatt.getServices()) {
						BTLEService service = BTLEService.create(gattService);
						logger.i("Service found ", service);
						if (service != null) {
							serviceList.add(service);

						} else {
							logger.w("onServicesDiscovered unknown service", gattService.getUuid());
						}
					}

					boolean success = (status == BluetoothGatt.GATT_SUCCESS);

					logger.ve(success, "<< GATT onServicesDiscovered", ToString.gattStatus(status), serviceList.size(), "services");

					observer.onServicesDiscovered(serviceList, success);
				}
			});
		}
	};

	private long getRecoveryTime() {
		synchronized (stateHolder) {
			return stateHolder.recoveryTime;
		}
	}

	private void setRecoveryTime(int recoveryTime) {
		logger.d("setRecoveryTime", recoveryTime);

		synchronized (stateHolder) {
			stateHolder.recoveryTime = recoveryTime;
		}
	}

	void requestRssiMeasurement() {
		// Needs a held BluetoothGatt, which exists from the move to CONNECTING until the next
		// close(). The result arrives through onReadRemoteRssi and reaches the observer only on
		// success.
		boolean readRemoteRssi = getBluetoothGatt().readRemoteRssi();
		logger.de(readRemoteRssi, "requestRssiMeasurement readRemoteRssi", (readRemoteRssi ? "OK" : "FAILED"));
	}

	public Context getContext() {
		return context;
	}
}
