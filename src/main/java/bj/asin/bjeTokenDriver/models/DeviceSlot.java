/*
 * Plain holder pairing a numeric slot with its model and manufacturer ID strings, filled either by
 * the three-argument constructor or by setters after the no-argument one.
 */
package bj.asin.bjeTokenDriver.models;

public class DeviceSlot {
    /**
     * Kept as a long, not an int; no range is checked here.
     */
    private long slot;
    private String model;
    private String manufacturerID;

    public DeviceSlot() {
    }

    public DeviceSlot(long slot, String model, String manufacturerID) {
        this.slot = slot;
        this.model = model;
        this.manufacturerID = manufacturerID;
    }

    public void setSlot(long slot) {
        this.slot = slot;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturerID(String manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    public long getSlot() {
        return slot;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

}
