package belsavo.belsavo;

public class VendorBuilder {
    /**
     * This build's player make.
     */
    public Vendor selectedVendor() {
        return new Belsavo();
    }
}
