package com.ralrevio.connector.packets;

/**
 * A cycling power measurement: instantaneous power in watts, with the optional pedal power
 * balance, accumulated torque (1/32 Nm) and wheel and crank revolutions (event times in 1/1024 s).
 * A field that was not set stays -1.
 */
public class CPMMW_Packet extends Packet {

	private final long receptionTimeMsSinceRef;
	private final int instantPowerWatts;
	private int pedalPowerBalance = -1;
	private int accumulatedTorque = -1;
	private int crankRevs = -1;
	private int crankRevsTime1024 = -1;
	private int wheelRevs = -1;
	private int wheelRevsTime1024 = -1;

	public CPMMW_Packet(long receptionTimeMsSinceRef, int instantPowerWatts) {
		super(Packet.Type.CPMMW_Packet);
		this.receptionTimeMsSinceRef = receptionTimeMsSinceRef;
		this.instantPowerWatts = instantPowerWatts;
	}

	public void setPedalPowerBalance(int pedalPowerBalance) {
		this.pedalPowerBalance = pedalPowerBalance;
	}

	public void setAccumulatedTorque(int accumulatedTorque) {
		this.accumulatedTorque = accumulatedTorque;
	}

	public void setCrankRevs(int crankRevs, int crankRevsTime1024) {
		this.crankRevs = crankRevs;
		this.crankRevsTime1024 = crankRevsTime1024;
	}

	public void setWheelRevs(int wheelRevs, int wheelRevsTime1024) {
		this.wheelRevs = wheelRevs;
		this.wheelRevsTime1024 = wheelRevsTime1024;
	}

	@Override
	public String toString() {
		return "CPMMW_Packet [receptionTimeMsSinceRef=" + receptionTimeMsSinceRef + ", instantPowerWatts=" + instantPowerWatts
				+ ", pedalPowerBalance=" + pedalPowerBalance + ", accumulatedTorque=" + accumulatedTorque + ", crankRevs=" + crankRevs
				+ ", crankRevsTime1024=" + crankRevsTime1024 + ", wheelRevs=" + wheelRevs + ", wheelRevsTime1024=" + wheelRevsTime1024 + "]";
	}
}
