/*
 * Holds the fixed UUIDs the GATT client uses to find the GAIA service, write commands and read
 * responses. The static constants can be used without an instance. notifyUuid and responseUuid are
 * instance fields that both point at the response characteristic.
 */
package ble;

import java.util.UUID;

/**
 * UUIDs of the GAIA GATT service (command, response and data characteristics) and of the client
 * configuration descriptor that turns notifications on.
 */
public class GattUuids {
    public static final UUID SERVICE_CHARACTERISTIC_UUID = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    /**
     * Standard Bluetooth descriptor UUID; writing its enable value switches on the
     * characteristic's notifications.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Responses and events are both notified on the response characteristic. */
    public final UUID notifyUuid = READ_CHARACTERISTIC_UUID;
    /**
     * Equal to notifyUuid: one characteristic carries both.
     */
    public final UUID responseUuid = READ_CHARACTERISTIC_UUID;
}
