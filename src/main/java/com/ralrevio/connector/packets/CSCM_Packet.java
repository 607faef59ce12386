package com.ralrevio.connector.packets;

/**
 * A cycling speed and cadence measurement (characteristic 0x2A5B): cumulative wheel and crank
 * revolutions, each with the time of its last event in 1/1024 s. A field that was not set stays -1.
 */
public class CSCM_Packet extends Packet {

	private final long receptionTimeMsSinceRef;
	private int wheelRevs = -1;
	private int wheelRevsTime1024 = -1;
	private int crankRevs = -1;
	private int crankRevsTime1024 = -1;

	public CSCM_Packet(long receptionTimeMsSinceRef) {
		super(Packet.Type.CSCM_Packet);
		this.receptionTimeMsSinceRef = receptionTimeMsSinceRef;
	}

	public void setWheelRevs(int wheelRevs, int wheelRevsTime1024) {
		this.wheelRevs = wheelRevs;
		this.wheelRevsTime1024 = wheelRevsTime1024;
	}

	public void setCrankRevs(int crankRevs, int crankRevsTime1024) {
		this.crankRevs = crankRevs;
		this.crankRevsTime1024 = crankRevsTime1024;
	}

	@Override
	public String toString() {
		return "CSCM_Packet [receptionTimeMsSinceRef=" + receptionTimeMsSinceRef + ", wheelRevs=" + wheelRevs + ", wheelRevsTime1024="
				+ wheelRevsTime1024 + ", crankRevs=" + crankRevs + ", crankRevsTime1024=" + crankRevsTime1024 + "]";
	}
}
