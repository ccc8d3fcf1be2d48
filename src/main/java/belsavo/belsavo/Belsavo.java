/*
 * Implements Vendor by returning one fixed DNS-SD service type string.
 */
package belsavo.belsavo;

public class Belsavo implements Vendor {

    public static final String serviceName = "_Belsavo._tcp.";

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
