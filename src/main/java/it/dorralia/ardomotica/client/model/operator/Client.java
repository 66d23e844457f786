package it.dorralia.ardomotica.client.model.operator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;

import it.dorralia.ardomotica.client.model.ClientConfiguration;
import it.dorralia.ardomotica.client.model.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a command over HTTP as JSON. In "LOCAL" mode the body is the command, posted to
 * http://ipAddress/command; in "INTERNET" mode it is {"deviceID", "password", "command"}, posted
 * to http://url/command. The device answers with the command, its values filled in, or with a text
 * that begins with "ERROR".
 */
public class Client {

    private static final int TIMEOUT_MILLIS = 10000;

    private final ClientConfiguration configuration;

    public Client(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Fills the reply into command.
     *
     * @throws Exception with the device's error text, or when no reply comes in time.
     */
    public void execute(final Command command) throws Exception {
        Gson gson = new Gson();
        String body;
        String address;
        if ("LOCAL".equals(configuration.getConnectionMode())) {
            address = configuration.getIpAddress();
            body = gson.toJson(command);
        } else {
            address = configuration.getUrl();
            JsonObject request = new JsonObject();
            request.addProperty("deviceID", configuration.getDeviceID());
            request.addProperty("password", configuration.getPassword());
            request.add("command", gson.toJsonTree(command));
            body = request.toString();
        }
        String reply = post("http://" + address.trim() + "/command", body);
        if (reply.startsWith("ERROR")) {
            throw new Exception(reply);
        }
        // Reads the reply into the command that was passed, not into a new one.
        new GsonBuilder().registerTypeAdapter(Command.class, new InstanceCreator<Command>() {
            @Override
            public Command createInstance(Type type) {
                return command;
            }
        }).create().fromJson(reply, Command.class);
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return new String(reply.toByteArray(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }
}
