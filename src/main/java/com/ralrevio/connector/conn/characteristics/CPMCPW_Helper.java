/*
 * Drives a bike trainer over one control-point characteristic. The send methods build command
 * bytes and pass them to executeWriteCommand. processPacket takes the decoded replies, updates a
 * TrainerState and passes the results on to listeners. Every read and write of shared state,
 * including the listener set, synchronizes on that one TrainerState object. Most cached values
 * change only when a successful reply arrives, so the getters return the last good reply, or null
 * or -1 before the first one. Listener callbacks are posted to mCallbackHandler over a snapshot of
 * the listeners, and a finished spindown is also sent to analytics and a form submitter.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.util.WFUtility;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.KICKRSpindownFormSubmitter;

import java.util.HashSet;
import java.util.Set;

/**
 * Public getters, setters and listener methods all take the state monitor, so a caller on any
 * thread sees values written by completed replies.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer {

	private final static Logger log = new Logger(CPMCPW_Helper.class);
	
	/**
	 * Used only when a finished spindown is reported to analytics.
	 */
	private final Context context;
	
	/**
	 * The single lock and holder for the listener set and every cached reply; methods synchronize
	 * on this object, not on the helper itself.
	 */
	private final TrainerState state = new TrainerState();
	
	public CPMCPW_Helper(Observer observer, BTLECharacteristic characteristic, Context context) {
		super(observer, characteristic);
		this.context = context;
		// Registered at construction, when nothing in TrainerState is filled yet, so the getters
		// below return null or -1 until replies arrive.
		registerCapability(Capability.CapabilityType.BikeTrainer);
	}
	
	@Override
	protected void clearListeners() {
		// Uses the same monitor as the notify methods, so a clear cannot overlap with a snapshot
		// being copied.
		synchronized (state) {
			state.listeners.clear();
		}
	}
	
	@Override
	public void addListener(Listener listener) {
		// Listeners are kept in a HashSet, so adding the same listener twice keeps one entry and
		// it is called once per event.
		synchronized (state) {
			state.listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		// Removal affects only later events; a callback already posted walks its own snapshot and
		// can still reach this listener once.
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}
	
	@Override
	public AccelerometerInfo getAccelerometerInfo() {
		synchronized (state) {
			// Returns the last successful accelerometer reply, or null if none has succeeded; a
			// failed read leaves the earlier value in place.
			return state.accelerometerInfo;
		}
	}
	
	@Override
	public BikeTrainerMode getBikeTrainerMode() {
		synchronized (state) {
			// Null until a successful read-mode or set-mode reply; sending a set request alone
			// does not change it.
			return state.mode;
		}
	}
	
	@Override
	public CalibrationInfo getCalibrationInfo() {
		synchronized (state) {
			return state.calibrationInfo;
		}
	}
	
	@Override
	public int getFactoryCalibrateStrainTicks() {
		synchronized (state) {
			// -1 means no successful factory calibration reply is stored; a failed reply keeps the
			// previous packet.
			if (state.factoryCalibration != null)
				return state.factoryCalibration.getStrainTicks();
			else
				return -1;
		}
	}
	
	@Override
	public DeviceInfo getDeviceInfo() {
		synchronized (state) {
			return state.deviceInfo;
		}
	}

	@Override
	public int getDeviceCapabilities() {
		synchronized (state) {
			// Uses the same -1 fallback as the other int getters when no successful capabilities
			// reply is stored.
			if (state.deviceCapabilities != null)
				return state.deviceCapabilities.getDeviceCapabilities();
			else
				return -1;
		}
	}
	
	@Override
	public SpinDownResult getLastSpinDownResult() {
		synchronized (state) {
			// Every spindown result packet is stored without a success check, so this is the most
			// recent result of any kind, or null before the first.
			if (state.lastSpindownResult != null)
				return state.lastSpindownResult;
			else
				return null;
		}
	}
	
	@Override
	public int getStandardModeLevel() {
		synchronized (state) {
			// The level is reported only while the cached mode is STANDARD; after a switch to ERG,
			// SIM or RESISTANCE this reads -1, though standardModeLevel keeps its old value.
			if (state.mode == BikeTrainerMode.STANDARD)
				return state.standardModeLevel;
			else
				return -1;
		}
	}
	
	@Override
	public int getTemperature() {
		synchronized (state) {
			// -1 when no successful temperature reply is stored.
			if (state.temperature != null) 
				return state.temperature.getTemperature();
			else
				return -1;
		}
	}
	
	@Override
	public boolean isSpindownInProgress() {
		synchronized (state) {
			// True from a successful init-spindown reply until the next spindown result packet; a
			// failed init reply sets it back to false.
			return state.spindownInProgress;
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		// The whole dispatch runs under the state lock, and the notify methods enter the same
		// monitor again to copy listeners, which Java allows because monitors are reentrant.
		synchronized (state) {
			// Packet types not listed fall to the default branch and are dropped without logging.
			switch(packet.getType()) {
			case CPMCPW_SpindownResultPacket:
				CPMCPW_SpindownResultPacket result = (CPMCPW_SpindownResultPacket) packet;
				// The result is cached and the flag cleared before the notify call, so getters
				// used from onSpindownComplete already see the finished state.
				state.lastSpindownResult = result;
				state.spindownInProgress = false;
				notifySpindownComplete(result);
				break;
			case CPMCPWR_ReadAccelerometerPacket:
				CPMCPWR_ReadAcceleromoterPacket accelerometerInfo = (CPMCPWR_ReadAcceleromoterPacket) packet;
				// Pattern shared by the read replies: cache only on success and pass null to
				// listeners on failure, so a failed read never erases a good cached value.
				if (accelerometerInfo.success()) {
					state.accelerometerInfo = accelerometerInfo;
					notifyAccelerometerInfoResponse(true, accelerometerInfo);
				}
				else {
					notifyAccelerometerInfoResponse(false, null);
				}
				break;
			case CPMCPWR_AssignDeviceInfoPacket:
				CPMCPWR_AssignDeviceInfoPacket assignDeviceInfo = (CPMCPWR_AssignDeviceInfoPacket) packet;
				notifyAssignDeviceInfoResponse(assignDeviceInfo.success());
				break;
			case CPMCPWR_EnableAntRadioPacket:
				CPMCPWR_EnableAntRadioPacket enableAntRadio = (CPMCPWR_EnableAntRadioPacket) packet;
				notifyEnableAntRadioResponse(enableAntRadio.success());
				break;
			case CPMCPWR_FactoryCalibratePacket:
				CPMCPWR_FactoryCalibratePacket factoryCalibration = (CPMCPWR_FactoryCalibratePacket) packet;
				if (factoryCalibration.success()) {
					state.factoryCalibration = factoryCalibration;
					// The strain ticks stay inside the cached packet, which is where
					// getFactoryCalibrateStrainTicks reads them later.
					notifyFactoryCalibrateResponse(true, factoryCalibration.getStrainTicks());
				}
				else {
					notifyFactoryCalibrateResponse(false, -1);
				}
				break;
			case CPMCPWR_InitSpindownPacket:
				CPMCPWR_InitSpindownPacket initSpindown = (CPMCPWR_InitSpindownPacket) packet;
				// The flag takes the reply's success value directly, so a rejected start also
				// clears any earlier in-progress state.
				state.spindownInProgress = initSpindown.success();
				if (state.spindownInProgress)
					notifySpindownStarted();
				else
					notifySpindownFailed();
				break;
			case CPMCPWR_ReadCalibrationPacket:
				CPMCPWR_ReadCalibrationPacket calibrationInfo = (CPMCPWR_ReadCalibrationPacket) packet;
				if (calibrationInfo.success()) {
					state.calibrationInfo = calibrationInfo;
					notifyCalibrationInfoResponse(true, calibrationInfo);
				}
				else {
					notifyCalibrationInfoResponse(false, null);
				}
				break;
			case CPMCPWR_ReadDeviceInfoPacket:
				CPMCPWR_ReadDeviceInfoPacket deviceInfo = (CPMCPWR_ReadDeviceInfoPacket) packet;
				if (deviceInfo.success()) {
					state.deviceInfo = deviceInfo;
					notifyDeviceInfoResponse(true, deviceInfo);
				}
				else {
					notifyDeviceInfoResponse(false, null);
				}
				break;
			case CPMCPWR_ReadDeviceCapabilitiesPacket:
				CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilities = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
				if (deviceCapabilities.success()) {
					state.deviceCapabilities = deviceCapabilities;
					// Listeners get the raw capability int, or -1 on failure, the same value the
					// getter returns when nothing is stored.
					notifyDeviceCapabilitiesResponse(true, deviceCapabilities.getDeviceCapabilities());
				}
				else {
					notifyDeviceCapabilitiesResponse(false, -1);
				}
				break;
			case CPMCPWR_ReadModePacket:
				CPMCPWR_ReadModePacket bikeTrainerMode = (CPMCPWR_ReadModePacket) packet;
				if (bikeTrainerMode.success()) {
					// A read-mode reply sets the cached mode to what the device reports, which can
					// replace a mode recorded from an earlier set reply.
					state.mode = bikeTrainerMode.getBikeTrainerMode();
					notifyBikeTrainerModeResponse(true, state.mode);
				}
				else {
					notifyBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_ReadTemperaturePacket:
				CPMCPWR_ReadTemperaturePacket temperature = (CPMCPWR_ReadTemperaturePacket) packet;
				if (temperature.success()) {
					state.temperature = temperature;
					notifyTemperatureResponse(true, temperature.getTemperature());
				}
				else {
					notifyTemperatureResponse(false, -1);
				}
				break;
			case CPMCPWR_SetErgModePacket:
				CPMCPWR_SetErgModePacket ergMode = (CPMCPWR_SetErgModePacket) packet;
				if (ergMode.success()) {
					// Each successful set-mode reply fixes the cached mode to the mode of its
					// reply type; the failure branch reports null and leaves the cached mode
					// unchanged.
					state.mode = BikeTrainerMode.ERG;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
				}
				else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			// This case matches the grade command packet type, not a reply, and is reported to
			// listeners as success without looking at the packet.
			case CPMCPW_SetGradePacket:
				notifySetGradeResponse(true);
				break;
			case CPMCPWR_SetGradePacket:
				CPMCPWR_SetGradePacket setGrade = (CPMCPWR_SetGradePacket) packet;
				notifySetGradeResponse(setGrade.success());
				break;
			// Like the grade case above, the rolling-resistance command type is reported as
			// success without being examined.
			case CPMCPW_SetRollingResistancePacket:
				notifySetRollingResistanceResponse(true);
				break;
			case CPMCPWR_SetRollingResistancePacket:
				CPMCPWR_SetRollingResistancePacket roll = (CPMCPWR_SetRollingResistancePacket) packet;
				notifySetRollingResistanceResponse(roll.success());
				break;
			case CPMCPWR_SetResistanceModePacket:
				CPMCPWR_SetResistanceModePacket resistanceMode = (CPMCPWR_SetResistanceModePacket) packet;
				if (resistanceMode.success()) {
					state.mode = BikeTrainerMode.RESISTANCE;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
				}
				else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;				
			case CPMCPWR_SetSimModePacket:
				CPMCPWR_SetSimModePacket simMode = (CPMCPWR_SetSimModePacket) packet;
				if (simMode.success()) {
					state.mode = BikeTrainerMode.SIM;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
				}
				else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_SetSlopePacket:
				CPMCPWR_SetSlopePacket setSlope = (CPMCPWR_SetSlopePacket) packet;
				notifySetSlopeResponse(setSlope.success());
				break;
			case CPMCPWR_SetStandardModePacket:
				CPMCPWR_SetStandardModePacket standardMode = (CPMCPWR_SetStandardModePacket) packet;
				if (standardMode.success()) {
					state.mode = BikeTrainerMode.STANDARD;
					// Copies whatever level was sent most recently, since only one pending value
					// is kept.
					state.standardModeLevel = state.pendingStandardModeLevel;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
				}
				else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			case CPMCPWR_SetTempSlopePacket:
				CPMCPWR_SetTempSlopePacket setTempSlope = (CPMCPWR_SetTempSlopePacket) packet;
				// Slope and temp-slope replies, like the wheel circumference and wind replies
				// below, only forward the success flag, and none of them is cached.
				notifySetTempSlopeResponse(setTempSlope.success());
				break;
			case CPMCPWR_SetWheelCircumferencePacket:
				CPMCPWR_SetWheelCircumferencePacket setWheelCircumference = (CPMCPWR_SetWheelCircumferencePacket) packet;
				notifySetWheelCircumferenceResponse(setWheelCircumference.success());
				break;
			case CPMCPWR_SetWindResistancePacket:
				CPMCPWR_SetWindResistancePacket setWindResistance = (CPMCPWR_SetWindResistancePacket) packet;
				notifySetWindResistanceResponse(setWindResistance.success());
				break;
			case CPMCPWR_SetWindSpeedPacket:
				CPMCPWR_SetWindSpeedPacket setWindSpeed = (CPMCPWR_SetWindSpeedPacket) packet;
				notifySetWindSpeedResponse(setWindSpeed.success());
				break;
			case CPMCPWR_TestOpPacket:
				CPMCPWR_TestOpPacket testOp = (CPMCPWR_TestOpPacket) packet;
				notifyTestOpticalResponse(testOp.success());
				break;
			default:
				break;
			}
		}
	}
	
	public void sendAssignDeviceInfo(int deviceNumber, long deviceInfo) {
		log.i("sendAssignDeviceInfo: " + deviceNumber + ", " + deviceInfo);
		// Nine bytes: the opcode, the fixed bytes 0xEC and 0xFC, then the device number as two
		// little-endian bytes and deviceInfo as four. For deviceNumber 0x1234 and deviceInfo
		// 0x0A0B0C0D the tail is 34 12 0D 0C 0B 0A. Bits above 16 in deviceNumber and above 32 in
		// deviceInfo are dropped by the byte casts.
		byte data[] = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode(),
				(byte) 0xEC,
				(byte) 0xFC,
				(byte) deviceNumber,
				(byte) (deviceNumber >> 8),
				(byte) deviceInfo,
				(byte) (deviceInfo >> 8),
				(byte) (deviceInfo >> 16),
				(byte) (deviceInfo >> 24),
		};
		executeWriteCommand(data, "ASSIGN_DEVICE_INFO");
	}
	
	public void sendEnableAntRadio(boolean enabled) {
		byte data[] = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode(),
				(byte) (enabled ? 0x1 : 0x0),
		};
		// The log label shows the byte that was sent, 1 for enabled and 0 for disabled.
		executeWriteCommand(data, String.format("ENABLE_ANT_RADIO %d", data[1]));
	}
	
	public void sendFactoryCalibrateRequest(byte method) {
		log.i("sendFactoryCalibrateRequest", method);
		// The caller's method byte goes out unchanged after the opcode and the two fixed bytes,
		// with no range check here.
		byte data[] = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.FACTORY_CALIBRATE.getCode(),
				(byte) 0xEC,
				(byte) 0xFF,
				method,
		};
		executeWriteCommand(data, "FACTORY_CALIBRATE");
	}
	
	@Override
	public void sendGetAccelerometerInfo() {
		log.i("requestAccelerometerResult");
		// Read requests without parameters send just the opcode; processPacket handles the reply
		// and caches it only if it reports success.
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.READ_ACCELEROMETER.getCode(), "READ_ACCELEROMETER");
	}

	@Override
	public void sendGetBikeTrainerMode() {
		log.i("requestBikeTrainerMode");
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_MODE.getCode(), "READ_MODE");
	}
	
	@Override
	public void sendGetCalibrationInfo() {
		log.i("sendGetCalibrationInfo");
		// The request body comes from the reply packet class, and 0xFCEC is passed as given, the
		// same value used for the capabilities and device-info reads.
		byte[] data = CPMCPWR_ReadCalibrationPacket.encodeRequest(0xFCEC);
		executeWriteCommand(data, "READ_CALIBRATION");
	}
	
	@Override
	public void sendGetDeviceCapabilities() {
		log.i("sendGetDeviceCapabilities");
		byte[] data = CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(0xFCEC);
		executeWriteCommand(data, "READ_DEVICE_CAPABILITIES");
	}
	
	@Override
	public void sendGetDeviceInfo() {
		log.i("requestDeviceInfo");
		byte[] data = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(0xFCEC);
		executeWriteCommand(data, "READ_DEVICE_INFO");
	}

	@Override
	public void sendGetTemperature() {
		log.i("requestTemperature");
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.READ_TEMPERATURE.getCode(), "READ_TEMPERATURE");
	}
	
	@Override
	public void sendSetErgMode(int ergPower) {
		log.i("sendSetErgMode", ergPower);
		// CPMCPWR_SetErgModePacket encodes the power value; the cached mode becomes ERG only when
		// its success reply arrives.
		byte[] data = CPMCPWR_SetErgModePacket.encodeRequest(ergPower);
		executeWriteCommand(data, String.format("SET_ERG_MODE %d", ergPower));
	}
	
	@Override
	public void sendSetGrade(float percentage) {
		log.i("sendSetGrade", percentage);
		// Inputs outside -1.0..+1.0 are clamped, so 1.5 is sent the same as 1.0.
		if (percentage > +1.0f) {
			percentage = +1.0f;
		}
		if (percentage < -1.0f) {
			percentage = -1.0f;
		}
		// -1.0 <= grade <= 1.0
		// convert to 0.0 <= grade <= 2.0 to make it unsigned
		percentage += 1.0f;
		
		// Example: 0.0 becomes 1.0 after the shift, so 65536 * 1.0 / 2 = 32768 (0x8000), sent as
		// 0x00, 0x80. -0.5 gives 16384 (0x4000), and -1.0 gives 0; +1.0 would give 65536, one past
		// the range, so it is held at 0xFFFF. The float product is truncated toward zero, not rounded.
		int grade = Math.min((int) ((65536 * percentage) / 2), 0xFFFF);
		grade = WFUtility.USHORT(grade);
		
		// The 16-bit grade goes out low byte first after the opcode, three bytes in all.
		byte data[] = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(),
				(byte) grade,
				(byte) (grade >> 8),
		};
		// The label logs percentage after the +1.0 shift, so a level grade appears as 1.000000.
		executeWriteCommand(data, String.format("SET_GRADE %f", percentage));
	}
	
	@Override
	public void sendSetResistanceMode(float targetLoad) {
		log.i("sendSetResistanceMode", targetLoad);
		
		// Load is clamped to 0.0..1.0 before inversion, so negative inputs send the full 0x3FFF
		// and inputs above 1.0 send 0.
		if (targetLoad < 0.0f) {
			targetLoad = 0.0f;
		}
		if (targetLoad > 1.0f) {
			targetLoad = 1.0f;
		}
		
		// inverted: a load of 1.0 is sent as 0, a load of 0.0 as the full range
		targetLoad = 1.0f - targetLoad;
		
		// Scales to 14 bits with truncation. A load of 0.25 is inverted to 0.75, and 0.75 * 16383
		// = 12287.25 becomes 12287 (0x2FFF), sent as 0xFF, 0x2F.
		int units = (int) (targetLoad * 0x3FFF);
		units = WFUtility.USHORT(units);
		
		byte[] data = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(), 
				(byte) units,
				(byte) (units >> 8)
		};
		// As in sendSetGrade, the label logs the transformed value, here the inverted load.
		executeWriteCommand(data, String.format("SET_RESISTANCE_MODE %f", targetLoad));
	}
	
	@Override
	public void sendSetRollingResistance(float crr) {
		log.i("sendSetRollingResistence", crr);
		// Crr is scaled by 10000 and truncated, with no clamping: 0.0625 gives 625 (0x0271), sent
		// as 0x71, 0x02.
		int units = (int) (crr * 10000.0f);
		units = WFUtility.USHORT(units);
		byte data[] = new byte[] {
				CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_CRR.getCode(),
				(byte) units,
				(byte) (units >> 8)
		};
		executeWriteCommand(data, String.format("SET_ROLLING_RESISTANCE %f", crr));
	}
	
	@Override
	public void sendSetSimMode(float grade, float crr, float windSpeed) {
		log.i("sendSetSimMode", grade, crr, windSpeed);
		// Each input has its own scale and is truncated toward zero: grade 0.5 gives 50, crr 0.125
		// gives 125, wind speed 2.5 gives 2500. Grade here is in hundredths, unlike the offset
		// 16-bit form used by sendSetGrade.
		int gradeUnits = (int) (grade * 100.0f);
		gradeUnits = WFUtility.USHORT(gradeUnits);
		int crrUnits = (int) (crr * 1000.0f);
		crrUnits = WFUtility.USHORT(crrUnits);
		int windUnits = (int) (windSpeed * 1000.0f);
		windUnits = WFUtility.USHORT(windUnits);
		// Seven bytes: the opcode, then three 16-bit fields in the order grade, crr, wind speed,
		// each low byte first.
		byte data[] = new byte[] {
			CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(),
			(byte) gradeUnits,
			(byte) (gradeUnits >> 8),
			(byte) crrUnits,
			(byte) (crrUnits >> 8),
			(byte) windUnits,
			(byte) (windUnits >> 8),
		};
		executeWriteCommand(data, String.format("SET_RESISTANCE_MODE %f %f %f", grade, crr, windSpeed));
	}
	
	@Override
	public void sendSetSlope(float slope) {
		log.i("sendSetSlope", slope);
		// CPMCPWR_SetSlopePacket.encodeRequest handles both the slope encoding and the 0xFCEC
		// value; the reply reaches listeners through onSetSlopeResponse.
		byte[] data = CPMCPWR_SetSlopePacket.encodeRequest(slope, 0xFCEC);
		executeWriteCommand(data, String.format("SET_TEMP_SLOPE %f", slope));
	}

	@Override
	public void sendSetStandardMode(int modeId) {
		// Requested ids are clamped to 0..9, so -3 sends 0 and 12 sends 9; the log line records
		// both the requested id and the level sent.
		int level = modeId;
		if (level < 0) {
			level = 0;
		}
		else if (level > 9){
			level = 9;
		}
		
		log.i("sendSetStandardMode", modeId, level);
		// The level is only recorded as pending here, before the request goes out. It is copied
		// into standardModeLevel when a successful CPMCPWR_SetStandardModePacket arrives. A failed
		// or missing response leaves the previous level in place.
		synchronized (state) {
			state.pendingStandardModeLevel = level;
		}
		byte[] data = CPMCPWR_SetStandardModePacket.encodeRequest(level);
		executeWriteCommand(data, String.format("SET_STANDARD_MODE %d", level));
	}
	
	@Override
	public void sendSetWheelCircumference(float wheelCircumference) {
		log.i("sendSetWheelCircumference", wheelCircumference);
		// Wheel circumference, wind resistance and wind speed are encoded entirely by their reply
		// packet classes, and this class keeps none of them in state.
		byte[] data = CPMCPWR_SetWheelCircumferencePacket.encodeRequest(wheelCircumference);
		executeWriteCommand(data, String.format("SET_WHEEL_CIRCUMFERENCE %f", wheelCircumference));
	}
	
	@Override
	public void sendSetWindResistance(float windResistance) {
		log.i("sendSetWindResistence", windResistance);
		byte[] data = CPMCPWR_SetWindResistancePacket.encodeRequest(windResistance);
		executeWriteCommand(data, String.format("SET_WIND_RESISTANCE %f", windResistance));
	}
	
	@Override
	public void sendSetWindSpeed(float windSpeed) {
		log.i("sendSetWindSpeed", windSpeed);
		byte[] data = CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeed);
		executeWriteCommand(data, String.format("SET_WIND_SPEED %f", windSpeed));
	}
	
	@Override
	public void sendStartSpindown() {
		log.i("startSpindown");
		// The in-progress flag is not set here; it changes only when the init-spindown reply
		// arrives, so isSpindownInProgress stays false until then.
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode(), "INIT_SPINDOWN");
	}

	/**
	 * Not one of the overridden interface methods; its reply reaches listeners through
	 * onTestOpticalResponse.
	 */
	public void sendTestOptical() {
		log.i("sendTestOptical");
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_TEST_OP.getCode(), "TEST_OP");
	}
	
	/**
	 * Assign-device-info, ANT radio and factory-calibrate results only reach the log, and no
	 * listener method is called for them; calibration strain ticks can still be read through
	 * getFactoryCalibrateStrainTicks.
	 */
	private void notifyAssignDeviceInfoResponse(boolean success) {
		log.i("notifyAssignDeviceInfoResponse", success);
	}

	private void notifyEnableAntRadioResponse(boolean success) {
		log.i("notifyEnableAntRadioResponse", success);
	}

	private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
		log.i("notifyFactoryCalibrateResponse", success, strainTicks);
	}
	
	private void notifyAccelerometerInfoResponse(final boolean success, final AccelerometerInfo info) {
		log.i("notifyReadAcceleromoterResponse", success, info);
		
		// Template shared by the notify methods below: return early if there are no listeners,
		// copy the set under the lock, then post one Runnable that walks the copy. The copy keeps
		// later add, remove or clear calls from touching the set while callbacks run, and the
		// Runnable takes no lock.
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		// The arguments are captured as finals, so each callback sees the values from this reply
		// even if state changes before the Runnable runs.
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetAccelerometerInfoResponse(success, info);
				}
			}
		});
	}
	
	private void notifyCalibrationInfoResponse(final boolean success, final CalibrationInfo info) {
		log.i("notifyReadCalibrationResponse", success, info);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetCalibrationInfoResponse(success, info);
				}
			}
		});
	}	
	
	/**
	 * Capabilities go out as a plain int, and failure is signalled with -1 rather than null.
	 */
	private void notifyDeviceCapabilitiesResponse(final boolean success, final int deviceCapabilities) {
		log.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
				}
			}
		});
	}		
	
	private void notifyDeviceInfoResponse(final boolean success, final DeviceInfo info) {
		log.i("notifyReadDeviceInfoResponse", success, info);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetDeviceInfoResponse(success, info);
				}
			}
		});
	}	
	
	/**
	 * Used for read-mode replies; set-mode replies go through notifySetBikeTrainerModeResponse,
	 * which calls a different listener method.
	 */
	private void notifyBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifyReadModeResponse", success, mode);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}
	
	private void notifyTemperatureResponse(final boolean success, final int temperature) {
		log.i("notifyReadTemperatureResponse", success, temperature);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onGetTemperatureResponse(success, temperature);
				}
			}
		});
	}
	
	/**
	 * Shared by all four set-mode cases; mode is the mode just applied, or null on failure.
	 */
	private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifySetBikeTrainerModeResponse", success, mode);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}
	
	/**
	 * Reached both from the grade reply and from the grade command packet type, so listeners can
	 * get this callback for either.
	 */
	private void notifySetGradeResponse(final boolean success) {
		log.i("notifySetGradeResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetGradeResponse(success);
				}
			}
		});
	}

	/**
	 * Reached from both the rolling-resistance reply and its command packet type, like the grade
	 * notifier above.
	 */
	private void notifySetRollingResistanceResponse(final boolean success) {
		log.i("notifySetRollingResistanceResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetRollingResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetSlopeResponse(final boolean success) {
		log.i("notifySetSlopeResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetSlopeResponse(success);
				}
			}
		});
	}
	
	private void notifySetTempSlopeResponse(final boolean success) {
		log.i("notifySetTempSlopeResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetTempSlopeResponse(success);
				}
			}
		});
	}
	
	private void notifySetWheelCircumferenceResponse(final boolean success) {
		log.i("notifySetWheelCircumferenceResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetWheelCircumferenceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindResistanceResponse(final boolean success) {
		log.i("notifySetWindResistanceResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetWindResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindSpeedResponse(final boolean success) {
		log.i("notifySetWindSpeedResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSetWindSpeedResponse(success);
				}
			}
		});
	}
	
	private void notifySpindownComplete(final SpinDownResult result) {
		log.i("notifySpindownComplete", result);
		
		// The DeviceInfo capability is looked up when the result arrives; without it the result is
		// only logged, and analytics, form submission and listeners are all skipped.
		final com.ralrevio.connector.capabilities.DeviceInfo deviceInfoCapability =
				(com.ralrevio.connector.capabilities.DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
		if (deviceInfoCapability != null) {
			
			final HashSet<Listener> copy;
			
			synchronized (state) {
				// With no listeners the method returns here, so analytics and form submission are
				// skipped as well, not only the callbacks.
				if (state.listeners.isEmpty()) {
					return;
				}
				copy = new HashSet<Listener>(state.listeners);
			}
			
			mCallbackHandler.post(new Runnable() {
				@Override public void run() {
					// Inside the Runnable the order is analytics, then form submission, then
					// listener callbacks; the spindown time is cast to long for the analytics
					// call.
					GoogleAnalytics.spindownComplete(context, getObserver().getName(), (long) result.getTime());
					
					// Try and get serial number and firmware
					
					String serialNumber = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
					// A missing serial number or firmware revision is replaced by "?", so the
					// submission carries both fields.
					if (serialNumber == null) {
						serialNumber = "?";
					}
					
					String firmwareRev = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
					if (firmwareRev == null) {
						firmwareRev = "?";
					}
					
					// The form is built from the observer's name and serial number, the result's
					// time, temperature and offset, and the firmware revision.
					KICKRSpindownFormSubmitter.submitSpindownForm(getObserver().getName(), serialNumber, 
							result.getTime(), result.getTemp(), result.getOffset(), firmwareRev);
					
					for (Listener listener : copy) {
						listener.onSpindownComplete(result);
					}
				}
			});
		}
		else {
			log.e("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
		}
	}
	
	/**
	 * Called when an init-spindown reply reports failure, after the in-progress flag has been
	 * cleared.
	 */
	private void notifySpindownFailed() {
		log.i("notifySpindownFailed");
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSpindownFailed();
				}
			}
		});
	}

	/**
	 * Called only after a successful init-spindown reply has set the in-progress flag.
	 */
	private void notifySpindownStarted() {
		log.i("notifySpindownStarted");
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onSpindownStarted();
				}
			}
		});
	}

	/**
	 * Delivers the reply to sendTestOptical.
	 */
	private void notifyTestOpticalResponse(final boolean success) {
		log.i("notifyTestOpticalResponse", success);
		
		final HashSet<Listener> copy;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			copy = new HashSet<Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override public void run() {
				for (Listener listener : copy) {
					listener.onTestOpticalResponse(success);
				}
			}
		});
	}
	
	/**
	 * Plain field holder with no locking of its own; every access goes through synchronized
	 * (state) in the enclosing class.
	 */
	private static class TrainerState {
		final Set<Listener> listeners = new HashSet<Listener>();
		
		BikeTrainerMode mode;
		CPMCPWR_ReadAcceleromoterPacket accelerometerInfo;
		CPMCPWR_ReadCalibrationPacket calibrationInfo;
		CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilities;
		CPMCPWR_ReadDeviceInfoPacket deviceInfo;
		CPMCPWR_ReadTemperaturePacket temperature;
		/**
		 * The spindown result packet is stored as is and also serves as the SpinDownResult
		 * returned by the getter.
		 */
		CPMCPW_SpindownResultPacket lastSpindownResult;
		CPMCPWR_FactoryCalibratePacket factoryCalibration;
		boolean spindownInProgress;
		/**
		 * Both levels start at -1; standardModeLevel changes only when a successful standard-mode
		 * reply copies the pending value.
		 */
		int standardModeLevel = -1;
		int pendingStandardModeLevel = -1;
	}
}
