/*
 * A one-method callback through which code hands on a found Device.
 */
package belsavo.belsavo;

public interface DeviceHandler {
    void handle(Device device);
}
