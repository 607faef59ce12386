/*
 * Serialises Bluetooth LE GATT operations (characteristic reads and writes, and descriptor writes
 * that switch notifications or indications) so that executeNextCommand issues nothing while an
 * earlier command is still outstanding. Commands enter a concurrent FIFO only while the queue is
 * enabled. A Poller drives processQueue, which ages the head command and then issues it through
 * the host's BluetoothGatt. The current command and the enabled flag live in a QueueState guarded
 * by its own monitor. A command stays at the head until markCharacteristicCompleted or
 * markDescriptorCompleted removes the matching entry, clears the current slot, and restarts or
 * stops the poller. Failures go to CommandHost.onError rather than being thrown, except for an
 * unhandled command type.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import static com.ralrevio.connector.conn.devices.btle.util.ToString.gattWriteType;
import static com.ralrevio.connector.util.WFUtility.getHexString;
import static com.ralrevio.connector.util.WFUtility.mergeByteArray;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.util.BTLECommandQueueElement.CommandType;
import com.ralrevio.connector.util.threading.Poller;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class BtleCommandQueue {

	private static final Logger logger = new Logger(BtleCommandQueue.class);

	/**
	 * Supplies the connection that commands are issued on and receives every failure; when getGatt
	 * returns null, executeNextCommand stops the poller instead of issuing anything.
	 */
	interface CommandHost {
		BluetoothGatt getGatt();

		void onError(SensorConnectionError error);
	}

	/**
	 * Guarded by locking on this object: the command that has been issued and is awaiting
	 * completion (null when none is outstanding), and whether queueCommand accepts new commands.
	 */
	private static class QueueState {
		BTLECommandQueueElement command; // The current command
		public boolean enabled = false;
	}

	private final CommandHost host;
	private final QueueState state = new QueueState();
	/**
	 * Pending commands in FIFO order; the head stays here while it is in flight and leaves only
	 * through a matching completion call or when purgeStaleCommands runs out of retries.
	 */
	private final Queue<BTLECommandQueueElement> queue = new ConcurrentLinkedQueue<>();
	/**
	 * Each poll first ages the head command and then tries to issue it; the poller is restarted
	 * while work remains and stopped when the queue empties or no gatt is available.
	 */
	private final Poller poller = new Poller(5000) {	
		@Override
		protected void onPoll() {
			processQueue();
		}	
	};

	BtleCommandQueue(CommandHost host) {
		this.host = host;
	}

	/**
	 * queueCommand never touches the poller, so callers queue commands and then call this (enable
	 * also does) to start processing; with an empty queue the poller is left as it is.
	 */
	void checkNext() {
		if (!queue.isEmpty()) {
			logger.v("executeCurrentCommandAndCheckNext", queue.size());

			// Propagate through the queue
			poller.restart(true);
		} else {
			logger.v("executeCurrentCommandAndCheckNext empty");
		}
	}

	/**
	 * Called when a characteristic operation finishes: it removes the first queued command whose
	 * characteristic UUID matches case-insensitively (compared as strings) and whose command type
	 * equals the given one. A null characteristic returns before the current slot is cleared.
	 */
	void markCharacteristicCompleted(BTLECharacteristic gattCharacteristic, CommandType commandType) {
		if (gattCharacteristic == null) {
			return;
		}

		final Iterator<BTLECommandQueueElement> it = queue.iterator();
		// Cleared before the search, so even when nothing matches, the next poll can issue the
		// head again.
		setCurrentCommand(null);

		while (it.hasNext()) {
			BTLECommandQueueElement commandQueueElement = it.next();

			if (commandQueueElement.getCharacteristic() == null)
				continue;

			boolean isSameCharacteristicUUID = commandQueueElement.getRawCharacteristic().getUuid().toString().equalsIgnoreCase(gattCharacteristic.getRawCharacteristic().getUuid().toString());
			boolean isRightCommandType = (commandQueueElement.getCommandType() == commandType);

			if (isSameCharacteristicUUID && isRightCommandType) {
				removeFromQueue(commandQueueElement);

				// Nothing left means polling stops; otherwise it is restarted so the following
				// command gets processed.
				if (queue.isEmpty()) {
					poller.stop();
				} else {
					poller.restart(true);
				}

				// Only the first match is removed; an equal-looking later entry stays queued.
				break;
			}
		}

	}

	/**
	 * A queued command matches when both its descriptor UUID and its descriptor's characteristic
	 * UUID equal those of the completed descriptor. Command type is not compared, so a
	 * notification and an indication command on the same descriptor both match, and the earlier
	 * one is removed.
	 */
	void markDescriptorCompleted(BTLEDescriptor gattDescriptor) {
		BluetoothGattDescriptor rawDescriptor = gattDescriptor.getRawDescriptor();
		if (rawDescriptor.getCharacteristic() == null) {
			logger.e("markCompleted descriptor is null");
			return;
		}

		final Iterator<BTLECommandQueueElement> it = queue.iterator();
		setCurrentCommand(null);

		while (it.hasNext()) {
			BTLECommandQueueElement commandQueueElement = it.next();

			// Characteristic-only commands carry no descriptor and are skipped.
			if ((commandQueueElement.getRawDescriptor() == null) || (commandQueueElement.getRawDescriptor().getCharacteristic() == null)) {
				continue;
			}

			boolean isSameDescriptorUUID = commandQueueElement.getRawDescriptor().getUuid().toString().equalsIgnoreCase(rawDescriptor.getUuid().toString());
			boolean isSameCharacteristicUUID = commandQueueElement.getRawDescriptor().getCharacteristic().getUuid().toString()
					.equalsIgnoreCase(rawDescriptor.getCharacteristic().getUuid().toString());

			if (isSameDescriptorUUID && isSameCharacteristicUUID) {
				removeFromQueue(commandQueueElement);

				if (queue.isEmpty()) {
					poller.stop();
				} else {
					poller.restart(true);
				}

				break;
			}
		}

	}

	void readCharacteristic(BTLECharacteristic gattCharacteristic) {
		queueCommand(new BTLECommandQueueElement(gattCharacteristic, null, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_READ));
	}

	void writeCharacteristic(BTLECharacteristic characteristic, byte[] bytes, String tag) {
		queueCommand(new BTLECommandQueueElement(characteristic, null, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_WRITE, bytes, tag));
	}

	/**
	 * Issues the head command unless one is still outstanding. The command becomes current before
	 * any GATT call and stays current and queued on every failure path after that. So it is issued
	 * again only after a completion call or after purgeStaleCommands clears the slot.
	 */
	private void executeNextCommand() {

		if (getCurrentCommand() != null)
			return;

		// peek leaves the command at the head; it is removed only on completion or when its
		// retries run out.
		BTLECommandQueueElement nextCommand = queue.peek();
		BluetoothGatt gatt = getGatt();
		// Perform the top command in the queue
		// Make sure we have a valid command and that gatt is not null before continuing
		if (nextCommand == null) {
			logger.e("executeCommandFromQueue queue is empty");
			poller.stop();
			return;
		} else if (gatt == null) {
			logger.e("executeCommandFromQueue BluetoothGatt is null");
			poller.stop();
			return;
		}

		setCurrentCommand(nextCommand);

		// Set the time stamp
		nextCommand.setSendTime(System.currentTimeMillis());

		// Determine which type of command we need to execute, note that this does not mark the command as completed
		final CommandType commandType = nextCommand.getCommandType();

		switch (commandType) {
		case CHARACTERISTIC_CMD_WRITE:
			BluetoothGattCharacteristic gattCharacteristic = nextCommand.getRawCharacteristic();
			// PROPERTY_WRITE is checked first, so a characteristic supporting both kinds is
			// written with a response; with neither bit set the write type is left unchanged and
			// the write is still attempted.
			final int characteristicProperties = gattCharacteristic.getProperties();

			// Automatically set the write type
			if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
				gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			} else if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
				gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			} else {
				logger.e("executeCommandFromQueue", commandType, "unable to set write type for property mask", characteristicProperties);
			}

			logger.v("executeCommandFromQueue", commandType, "using write type", gattWriteType(gattCharacteristic.getWriteType()));

			// Set the local value of the characteristic to the value we want to write then perform the write
			if (!gattCharacteristic.setValue(nextCommand.getValue())) {
				// Indicated an error occurred while trying to set/write a characteristic
				logger.e("executeCommandFromQueue", commandType, "characteristic.setValue() FAILED");
				// Returns without the GATT call while the command is still current, so nothing
				// else is issued until purgeStaleCommands clears the slot.
				host.onError(SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR);
				return;
			}

			// A false return means the write was not started; the error is reported but the
			// command remains at the head and current.
			if (gatt.writeCharacteristic(gattCharacteristic)) {
				logger.v(">> GATT", commandType, "writeCharacteristic OK", nextCommand.getCharacteristic(), nextCommand.getTag(), getHexString(nextCommand.getValue()));
			} else {
				logger.e(">> GATT", commandType, "writeCharacteristic FAILED", nextCommand.getCharacteristic(), nextCommand.getTag(), getHexString(nextCommand.getValue()));

				host.onError(SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR);
			}
			break;
		case CHARACTERISTIC_CMD_READ:
			if (gatt.readCharacteristic(nextCommand.getRawCharacteristic())) {
				logger.v(">> GATT", commandType, "readCharacteristic OK", nextCommand.getCharacteristic());
			} else {
				logger.e(">> GATT", commandType, "readCharacteristic FAILED", nextCommand.getCharacteristic());

				host.onError(SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR);
			}
			break;
		// Writes the descriptor and then switches local delivery for its characteristic; the
		// command value must hold at least two bytes because bytes 0 and 1 are read below.
		case DESCRIPTOR_SET_INDICATION: {
			final BluetoothGattDescriptor rawDescriptor = nextCommand.getRawDescriptor();

			if (rawDescriptor == null) {
				logger.e("executeCommandFromQueue", commandType, "descriptor is null");
				return;
			}

			final byte[] currentValueBytes = rawDescriptor.getValue();
			final byte[] valueBytes = nextCommand.getValue();
			// When the descriptor already holds a value, the write uses mergeByteArray of the
			// stored and requested bytes; otherwise the requested bytes are used unchanged.
			final byte[] newValueBytes = currentValueBytes != null ? mergeByteArray(currentValueBytes, valueBytes) : valueBytes;

			if (!rawDescriptor.setValue(newValueBytes)) {
				// Indicated an error occurred while trying to set/write a characteristic
				logger.e("executeCommandFromQueue", commandType, "descriptor.setValue() FAILED");
				host.onError(SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR);
				return;
			}

			if (gatt.writeDescriptor(rawDescriptor)) {
				logger.v(">> GATT", commandType, "writeDescriptor OK", nextCommand.getCharacteristic(), getHexString(newValueBytes));
			} else {
				logger.e(">> GATT", commandType, "writeDescriptor FAILED", nextCommand.getCharacteristic(), getHexString(newValueBytes));

				host.onError(SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR);
			}

			// Indications, like notifications, reach onCharacteristicChanged only once enabled here too.
			if (!gatt.setCharacteristicNotification(nextCommand.getRawCharacteristic(), (valueBytes[0] > 0) || (valueBytes[1] > 0))) {
				logger.e(">> GATT", commandType, "setCharacteristicNotification FAILED", nextCommand.getCharacteristic());
				host.onError(SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR);
			}
			break;
		}
		case DESCRIPTOR_SET_NOTIFICATION: {

			final BluetoothGattDescriptor rawDescriptor = nextCommand.getRawDescriptor();

			if (rawDescriptor == null) {
				logger.e("executeCommandFromQueue", commandType, "descriptor is null");
				return;
			}

			// Same rule as the indication branch: {0x01, 0x00} turns delivery on, {0x00, 0x00}
			// turns it off.
			final boolean enable = (nextCommand.getValue()[0] > 0) || (nextCommand.getValue()[1] > 0);
			final byte[] currentValueBytes = rawDescriptor.getValue();
			final byte[] valueBytes = nextCommand.getValue();
			final byte[] newValueBytes = currentValueBytes != null ? mergeByteArray(currentValueBytes, valueBytes) : valueBytes;

			if (!rawDescriptor.setValue(newValueBytes)) {
				// Indicated an error occurred while trying to set/write a characteristic
				logger.e("executeCommandFromQueue", commandType, "descriptor.setValue() FAILED");
				host.onError(SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR);
				return;
			}

			if (gatt.writeDescriptor(rawDescriptor)) {
				logger.v(">> GATT", commandType, "writeDescriptor OK", nextCommand.getCharacteristic(), getHexString(newValueBytes));
			} else {
				logger.e(">> GATT", commandType, "writeDescriptor FAILED", nextCommand.getCharacteristic(), getHexString(newValueBytes));

				host.onError(SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR);
			}

			if (gatt.setCharacteristicNotification(nextCommand.getRawCharacteristic(), enable)) {
				logger.v(">> GATT", commandType, "setCharacteristicNotification OK", enable, nextCommand.getCharacteristic());
			} else {
				logger.e(">> GATT", commandType, "setCharacteristicNotification FAILED", enable, nextCommand.getCharacteristic());

				host.onError(SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR);
			}
			break;
		}
		// A command type without a branch here throws AssertionError instead of going to
		// host.onError.
		default:
			throw new AssertionError("Unexpected enum constant " + commandType);
		}
	}

	private BluetoothGatt getGatt() {
		return host.getGatt();
	}

	private BTLECommandQueueElement getCurrentCommand() {
		synchronized (state) {
			return state.command;
		}
	}

	// Method which checks if a command times out
	private void processQueue() {
		logger.v("processQueue");
		purgeStaleCommands();
		executeNextCommand();
	}

	/**
	 * Looks only at the head command. Once it is stale, every poll clears the current slot, so
	 * executeNextCommand issues it again, and raises its retry count. When the count has reached
	 * 10 it is dropped instead, and the host gets BTLE_READ_CHARACTERISTICS_ERROR whatever the
	 * command type.
	 */
	private void purgeStaleCommands() {
		if (queue.isEmpty()) {
			logger.v("purgeStaleCommandQueue queue empty");
			return;
		}

		BTLECommandQueueElement command = queue.peek();

		if (command == null) {
			logger.e("purgeStaleCommandQueue null command found");
			return;
		}

		final int MAX_COMMAND_RETRIES = 10;

		// Uses getTimeSinceConstruct, not getTimeSinceSend; once past 10000 the command counts as
		// stale on every later poll until it completes or is dropped.
		if (command.getTimeSinceConstruct() > 10000) {
			setCurrentCommand(null);

			final int retryCount = command.getRetryCount();

			if (retryCount >= MAX_COMMAND_RETRIES) {
				logger.v("purgeStaleCommandQueue command retries exceeded", command, command.getTimeSinceSend());

				removeFromQueue(command);
				host.onError(SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR);
			} else {
				logger.e("purgeStaleCommandQueue retrying command", command);

				command.setRetryCount(retryCount + 1);
			}
		}

		queue.isEmpty();

	}

	/**
	 * Removes one element equal to the given one, so a duplicate further back survives.
	 */
	private void removeFromQueue(BTLECommandQueueElement command) {
		logger.v("removeElementFromQueue", command, command.getTimeSinceConstruct(), command.getTimeSinceSend());
		queue.remove(command);
	}

	private void setCurrentCommand(BTLECommandQueueElement command) {
		synchronized (state) {
			state.command = command;
		}
	}

	/**
	 * Accepts commands only while enabled and drops, with a warning, any command equal to one
	 * already queued; dropped commands are not reported to the host, and the poller is not started
	 * here.
	 */
	void queueCommand(BTLECommandQueueElement command) {
		if (isEnabled()) {
			if (!queue.contains(command)) {
				queue.add(command);
			} else {
				logger.w("queueCommand identical command already queued", command);
			}

		} else {
			logger.e("queueCommand queue is disabled");
		}
	}

	/**
	 * Calling it while already enabled skips the log but still calls checkNext, which restarts
	 * polling if commands are waiting.
	 */
	void enable() {

		final boolean wasDisabled;

		synchronized (state) {
			wasDisabled = !state.enabled;
			state.enabled = true;
		}

		if (wasDisabled) {
			logger.v("enable");
		}

		checkNext();
	}

	/**
	 * Stops polling and discards every pending command, including the one in flight.
	 */
	void disable() {

		final boolean wasEnabled;

		synchronized (state) {
			wasEnabled = state.enabled;
			// Clearing the current command here too means a completion arriving afterwards finds
			// nothing to remove, and queueCommand rejects everything until enable is called.
			state.enabled = false;
			state.command = null;
		}

		if (wasEnabled) {
			logger.v("disable");
		}

		poller.stop();
		queue.clear();
	}

	private boolean isEnabled() {
		synchronized (state) {
			return state.enabled;
		}
	}

	/**
	 * Returns the queue as strings, head first. Queue changes never take the state lock, so the
	 * array is sized first and the index bound stops a queue that grew meanwhile from overflowing
	 * it; if it shrank, the trailing entries stay null.
	 */
	public String[] describeQueue() {
		synchronized (state) {
			final String[] ans = new String[queue.size()];

			final Iterator<BTLECommandQueueElement> it = queue.iterator();

			int index = 0;
			while (it.hasNext() && index < ans.length) {
				BTLECommandQueueElement commandQueueElement = it.next();
				ans[index++] = commandQueueElement.toString();
			}

			return ans;
		}
	}

}
