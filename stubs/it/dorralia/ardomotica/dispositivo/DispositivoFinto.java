/*
 * Stand-in for the device and for its internet server, which can't be had here. It holds the six
 * led pins, the raw temperature reading and one timed program, and speaks the app's protocol
 * (client.model.operator.Client): POST /command straight to the device (LOCAL mode), POST
 * /rest/api/command through the server (INTERNET mode), whose request carries the device name and
 * the password. Listens on 127.0.0.1 only.
 *
 * Start: DispositivoFinto <port> <device name> <password> <raw temperature reading>
 */
package it.dorralia.ardomotica.dispositivo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DispositivoFinto {

    private static final int PIN = 6;

    private final HttpServer server;
    private final String nome;
    private final String password;
    private final int temperatura;
    private final int[] pin = new int[PIN];
    /** led pins of the timed program, null when there is none. */
    private JsonArray programma;
    private long scadenza;
    private int richieste;

    public DispositivoFinto(int porta, String nome, String password, int temperatura) throws IOException {
        this.nome = nome;
        this.password = password;
        this.temperatura = temperatura;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/command", scambio -> rispondi(scambio, false));
        server.createContext("/rest/api/command", scambio -> rispondi(scambio, true));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DispositivoFinto dispositivo = new DispositivoFinto(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
        System.out.println("Dispositivo finto su 127.0.0.1:" + dispositivo.getPorta() + " (Ctrl-C per fermarlo)");
    }

    public int getPorta() {
        return server.getAddress().getPort();
    }

    public void ferma() {
        server.stop(0);
    }

    public synchronized int getPin(int indice) {
        return pin[indice];
    }

    /** How many commands have arrived. */
    public synchronized int getRichieste() {
        return richieste;
    }

    private void rispondi(HttpExchange scambio, boolean internet) throws IOException {
        String risposta;
        try (InputStreamReader corpo = new InputStreamReader(scambio.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject richiesta = JsonParser.parseReader(corpo).getAsJsonObject();
            if (!internet) {
                risposta = esegui(richiesta);
            } else if (nome.equals(testo(richiesta.get("deviceID"))) && password.equals(testo(richiesta.get("password")))) {
                risposta = esegui(richiesta.getAsJsonObject("command"));
            } else {
                risposta = "ERROR: WRONG PASSWORD";
            }
        } catch (RuntimeException e) {
            risposta = "ERROR: " + e.getMessage();
        }
        byte[] byteRisposta = risposta.getBytes(StandardCharsets.UTF_8);
        scambio.sendResponseHeaders(200, byteRisposta.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(byteRisposta);
        }
    }

    private static String testo(JsonElement elemento) {
        return elemento == null || elemento.isJsonNull() ? null : elemento.getAsString();
    }

    /**
     * Runs a command and answers it with its pins filled in, the timed pins and the seconds still to
     * go (0 with no program).
     */
    private synchronized String esegui(JsonObject comando) {
        richieste++;
        long adesso = System.currentTimeMillis();
        if (programma != null && adesso >= scadenza) {
            scrivi(programma);
            programma = null;
        }
        String tipo = comando.get("type").getAsString();
        JsonArray pinValues = comando.getAsJsonArray("pinValues");
        if (tipo.equals("read")) {
            for (JsonElement elemento : pinValues) {
                JsonObject pinValue = elemento.getAsJsonObject();
                String id = pinValue.get("pinId").getAsString();
                pinValue.addProperty("value", id.equals("temp") ? temperatura : pin[indice(id)]);
            }
        } else if (tipo.equals("write")) {
            scrivi(pinValues);
        } else if (tipo.equals("timedWrite")) {
            long timer = comando.get("timer").getAsLong();
            for (JsonElement elemento : pinValues) {
                indice(elemento.getAsJsonObject().get("pinId").getAsString());
            }
            programma = timer > 0 ? pinValues.deepCopy() : null;
            scadenza = adesso + timer * 1000;
        } else {
            throw new IllegalArgumentException("UNKNOWN COMMAND " + tipo);
        }
        comando.add("timedPinValues", programma == null ? new JsonArray() : programma.deepCopy());
        comando.addProperty("timer", programma == null ? 0 : (scadenza - adesso + 999) / 1000);
        return comando.toString();
    }

    private void scrivi(JsonArray pinValues) {
        for (JsonElement elemento : pinValues) {
            JsonObject pinValue = elemento.getAsJsonObject();
            pin[indice(pinValue.get("pinId").getAsString())] = pinValue.get("value").getAsInt();
        }
    }

    private static int indice(String pinId) {
        if (pinId.matches("led_[0-" + (PIN - 1) + "]")) {
            return pinId.charAt(4) - '0';
        }
        throw new IllegalArgumentException("UNKNOWN PIN " + pinId);
    }
}
