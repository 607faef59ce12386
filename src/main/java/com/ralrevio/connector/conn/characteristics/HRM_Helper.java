/*
 * Turns HRM packets into Heartrate.Data. Each packet's rate is checked against a valid range, and
 * a running beat count is estimated from the time since the previous valid packet. The latest data
 * is kept under the HeartrateState monitor and posted to a copy of the listener set on
 * mCallbackHandler. The Heartrate capability is registered on the first valid packet.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashSet;

/**
 * Processes Heart Rate Monitor (HRM) packets and derives an accumulated beat count from the reported heartrate.
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    private static final Logger log = new Logger(HRM_Helper.class);

    private final HeartrateState state = new HeartrateState();

    public HRM_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Heartrate.Listener listener) {
        synchronized (state) {
            state.listeners.add(listener);
        }
    }

    @Override
    public Heartrate.Data getHeartrateData() {
        synchronized (state) {
            // Returns null until a packet with a valid heart rate has been processed.
            return state.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.HRM_Packet)) {
            updateHeartrate((HRM_Packet) packet);
        }
    }

    @Override
    public void removeListener(Heartrate.Listener listener) {
        synchronized (state) {
            state.listeners.remove(listener);
        }
    }

    //  notifyXXX
    ///////////////////////////////////////////////////////////////////////////////

    private void notifyHeartrateData(final Heartrate.Data data) {
        log.d("notifyHeartrateData", data);
        final HashSet<Heartrate.Listener> listenersCopy;
        synchronized (state) {
            // With no listeners, nothing is posted.
            if (state.listeners.isEmpty() ) return;
            listenersCopy = new HashSet<>(state.listeners);
        }
        // Listeners receive the data on the handler's thread, after this method returns.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Heartrate.Listener listener : listenersCopy) {
                    listener.onHeartrateData(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        // Only the listeners are removed; the last heart-rate data is kept.
        synchronized (state) {
            state.listeners.clear();
        }
    }

    //	Private methods
    ///////////////////////////////////////////////////////////////////////////////

    private void updateHeartrate(HRM_Packet packet) {
        synchronized (state) {
            int heartrate = packet.getHeartrate();

            // Rates of 0 or below, or 230 and above, are logged and dropped. state.data is left
            // unchanged, so the next valid packet's interval covers the gap and estimates it at
            // the new rate.
            if (heartrate > 0 && heartrate < 230) {

                TimeInstant t = TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef());

                if (state.data != null) {
                    // Elapsed time is measured from the previous valid packet's reception time,
                    // stored in state.data, not from an actual beat.
                    float millisecondsSinceLastBeat = packet.getReceptionTimeMsSinceRef() - state.data.getTime().asMillisecondsSinceRef();
                    // Beats are elapsed milliseconds divided by milliseconds per beat, using the
                    // current rate for the whole interval. Example: 10 beats so far, then 1500 ms
                    // at 120 bpm gives 60000/120 = 500 ms per beat, 1500/500 = 3, so 13 beats.
                    float accumBeats = state.data.getAccumBeatCount() + (millisecondsSinceLastBeat / (60000f / heartrate));

                    TimePeriod lastBeatTime = TimePeriod.betweenMilliseconds(packet.getReceptionTimeMsSinceRef(), state.lastBeatTime);

                    state.data = new Heartrate.Data(t,
                            packet.getHeartrate(),
                            // calculated fields below
                            accumBeats,
                            lastBeatTime);
                } else {
                    // state.data is never set back to null here, so this first-packet branch runs
                    // once. It starts the count at 0 and registers the capability a single time.
                    state.lastBeatTime = packet.getReceptionTimeMsSinceRef();
                    state.data = new Heartrate.Data(t,
                            packet.getHeartrate(),
                            // calculated fields below
                            0,
                            TimePeriod.fromMilliseconds(0));
                    registerCapability(Capability.CapabilityType.Heartrate);
                }

                // Listeners are notified while holding state. This is safe because the monitor is
                // reentrant.
                notifyHeartrateData(state.data);
            } else {
                log.w("updateCalculatedValues invalid heartrate", heartrate);
            }
        }
    }

    private static class HeartrateState {
        final Collection<Heartrate.Listener> listeners = new HashSet<>();
        Heartrate.Data data;
        /**
         * The reception time, in milliseconds since the reference, of the first valid packet.
         */
        long lastBeatTime;
    }
}
