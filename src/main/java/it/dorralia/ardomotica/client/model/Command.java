package it.dorralia.ardomotica.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A command for the device ("read", "write" or "timedWrite") with its pins. The client fills the
 * reply into this same object: the pin values, the timed pin values and the timer, in seconds.
 */
public class Command {

    private String type;
    private Long timer;
    private List<PinValue> pinValues = new ArrayList<>();
    private List<PinValue> timedPinValues = new ArrayList<>();

    public Command(String type) {
        this.type = type;
    }

    public Command(String type, long timer) {
        this.type = type;
        this.timer = timer;
    }

    public void addPinValue(PinValue pinValue) {
        pinValues.add(pinValue);
    }

    public List<PinValue> getPinValues() {
        return pinValues;
    }

    public List<PinValue> getTimedPinValues() {
        return timedPinValues;
    }

    /**
     * @return the pin with that id, or null when the command has none.
     */
    public PinValue getPinValue(String pinId) {
        for (PinValue pinValue : pinValues) {
            if (pinValue.getPinId().equals(pinId)) {
                return pinValue;
            }
        }
        return null;
    }

    /**
     * Null until set, by the timedWrite constructor or by a reply.
     */
    public Long getTimer() {
        return timer;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + pinValues + " timed " + timedPinValues + " timer " + timer;
    }
}
