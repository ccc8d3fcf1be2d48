package belsavo.belsavo;

/**
 * A player make that the scanner can look for by its DNS-SD service type.
 */
public interface Vendor {
    String getServiceName();
}
