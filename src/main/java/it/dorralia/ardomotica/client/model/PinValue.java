package it.dorralia.ardomotica.client.model;

/**
 * One pin of the device and its value. The value is null until a reply fills it in.
 */
public class PinValue {

    private String pinId;
    private Integer value;

    public PinValue(String pinId) {
        this.pinId = pinId;
    }

    public PinValue(String pinId, int value) {
        this.pinId = pinId;
        this.value = value;
    }

    public String getPinId() {
        return pinId;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return pinId + "=" + value;
    }
}
