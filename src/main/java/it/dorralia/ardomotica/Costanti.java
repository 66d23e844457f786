/*
 * Shared string constants: pin names, keys such as RUNNING_COMMAND used with the model, the
 * AGGIORNA broadcast action that refreshes the main screen, and the server URL passed into
 * ClientConfiguration.
 */
package it.dorralia.ardomotica;

public class Costanti {

    public static final String TEMP_PIN = "temp";
    public static final String LED_PIN_PREFIX = "led_";
    public static final String RUNNING_COMMAND = "RUNNING_COMMAND";
    public static final String DEVICE_STATUS = "DEVICE_STATUS";
    public static final String AGGIORNA = "AGGIORNA";
    public static final String CANALE_NOTIFICHE = "CANALE_NOTIFICHE";
    public static final String ERROR_WRONG_PASSWORD = "ERROR: WRONG PASSWORD";

    public static final String MOCK_URL = "server.example/rest/api";
}
