/*
 * Registers the FirmwareDebug capability as soon as it is constructed. Each FD_Packet replaces the
 * last one held and its bytes are pushed to the registered listeners. The listener set and the
 * last packet share the DebugState monitor, and delivery happens later on mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.FD_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.HashSet;
import java.util.Set;

public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private final DebugState state = new DebugState();

    public FD_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);
        // Registration happens at construction, not on the first debug packet, so the capability
        // is advertised even before any data arrives.
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void addListener(FirmwareDebug.Listener listener) {
        synchronized (state) {
            state.listeners.add(listener);
        }
    }

    /**
     * Get the most recent opaque debug data received.
     *
     * @return byte[]
     */
    @Override
    public byte[] getDebugData() {
        synchronized (state) {
            // Returns null until the first FD_Packet is processed.
            return state.packet != null ? state.packet.getData() : null;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            synchronized (state) {
                state.packet = (FD_Packet) packet;
                // This is called while holding state. Java monitors are reentrant, so the nested
                // synchronized block in notifyDebugData does not block.
                notifyDebugData(state.packet.getData());
            }
        }
    }

    @Override
    public void removeListener(FirmwareDebug.Listener listener) {
        synchronized (state) {
            state.listeners.remove(listener);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //  notify...
    ///////////////////////////////////////////////////////////////////////////////

    private void notifyDebugData(final byte[] data) {
        final HashSet<FirmwareDebug.Listener> listenersCopy;

        synchronized (state) {
            // With no listeners, nothing is posted at all.
            if (state.listeners.isEmpty()) return; // return for efficiency
            // Delivery works on a copy, so listeners added or removed while it runs do not disturb
            // this loop, and the loop runs without the lock.
            listenersCopy = new HashSet<>(state.listeners);
        }

        // Listeners run later on the handler's thread, not on the thread that processed the
        // packet.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareDebug.Listener listener : listenersCopy) {
                    listener.onDebugDataReceived(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        synchronized (state) {
            // This only empties the set; the last debug packet is kept.
            state.listeners.clear();
        }
    }

    private static class DebugState {
        final Set<FirmwareDebug.Listener> listeners = new HashSet<>();
        FD_Packet packet;
    }
}
