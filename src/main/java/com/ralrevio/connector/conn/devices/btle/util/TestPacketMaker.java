/*
 * Builds heart-rate, speed/cadence and power packets from Intent extras, choosing the packet type
 * by the intent's action string. populateFilter registers the same three actions, so a receiver
 * using that filter only gets intents that createPacketFromIntent can turn into a packet.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.CPMMW_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

public class TestPacketMaker {

	private static final Logger LOG = new Logger(TestPacketMaker.class);

	/**
	 * Extras default to -1, and each optional field is set only when its value is non-negative;
	 * power is passed through even when missing. A revolution time is not checked, so revolutions
	 * without their time arrive with a time of -1.
	 */
	public static CPMMW_Packet create_CPMM_WahooPacket(Intent intent) {

		final int power = intent.getIntExtra("instantPowerWatts", -1);
		final int leftPedalPowerPercent = intent.getIntExtra("leftPedalPowerPercent", -1);
		// Scaled before the check, so a missing value becomes -32 and is skipped, while 5 becomes
		// 160.
		final int accumulatedTorque = intent.getIntExtra("accumTorqueNm", -1) * 32; // 32 == 1000/31.25
		final int wheelRevs = intent.getIntExtra("wheelRevs", -1);
		final int wheelRevsTime1024 = intent.getIntExtra("wheelRevsTime1024", -1);
		final int crankRevs = intent.getIntExtra("crankRevs", -1);
		final int crankRevsTime1024 = intent.getIntExtra("crankRevsTime1024", -1);

		final CPMMW_Packet cpmm = new CPMMW_Packet(System.currentTimeMillis(), power);

		if (leftPedalPowerPercent >= 0)
			cpmm.setPedalPowerBalance(leftPedalPowerPercent);
		if (accumulatedTorque >= 0)
			cpmm.setAccumulatedTorque(accumulatedTorque);
		if (crankRevs >= 0)
			cpmm.setCrankRevs(crankRevs, crankRevsTime1024);
		if (wheelRevs >= 0)
			cpmm.setWheelRevs(wheelRevs, wheelRevsTime1024);

		return cpmm;
	}

	/**
	 * Same -1 convention as the power packet: wheel and crank data are added only when their
	 * revolution count is present.
	 */
	public static CSCM_Packet create_CSCM_Packet(Intent intent) {
		final int crankRevs = intent.getIntExtra("crankRevs", -1);
		final int crankRevsTime1024 = intent.getIntExtra("crankRevsTime1024", -1);
		final int wheelRevs = intent.getIntExtra("wheelRevs", -1);
		final int wheelRevsTime1024 = intent.getIntExtra("wheelRevsTime1024", -1);

		final CSCM_Packet p = new CSCM_Packet(System.currentTimeMillis());

		if (wheelRevs >= 0)
			p.setWheelRevs(wheelRevs, wheelRevsTime1024);
		if (crankRevs >= 0)
			p.setCrankRevs(crankRevs, crankRevsTime1024);

		return p;
	}

	public static HRM_Packet create_HRM_Packet(Intent intent) {
		// A missing bpm yields a packet with 0 rather than being skipped.
		final int bpm = intent.getIntExtra("bpm", 0);

		return new HRM_Packet(bpm, System.currentTimeMillis());
	}

	/**
	 * Returns null for any action other than the three registered by populateFilter.
	 */
	public static Packet createPacketFromIntent(Intent intent) {
		final String action = intent.getAction();

		if ( action.equals("BTLE_TEST_HRM_PACKET"))
			return create_HRM_Packet(intent);
		if ( action.equals("BTLE_TEST_CSCM_PACKET"))
			return create_CSCM_Packet(intent);
		if ( action.equals("BTLE_TEST_CPMMW_PACKET"))
			return create_CPMM_WahooPacket(intent);

		return null;
	}

	public static void populateFilter(IntentFilter filter) {
		filter.addAction("BTLE_TEST_HRM_PACKET");
		filter.addAction("BTLE_TEST_CSCM_PACKET");
		filter.addAction("BTLE_TEST_CPMMW_PACKET");
	}
}
