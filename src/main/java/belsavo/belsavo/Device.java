package belsavo.belsavo;

/**
 * A player found on the network, known by its host address.
 */
public class Device {
    public String host;

    public Device() {
    }

    public Device(String host) {
        this.host = host;
    }
}
