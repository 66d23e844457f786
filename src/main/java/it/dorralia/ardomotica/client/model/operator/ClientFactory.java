/*
 * A single shared factory whose getClient builds a new Client around the given configuration on
 * each call, keeping no client between calls.
 */
package it.dorralia.ardomotica.client.model.operator;

import it.dorralia.ardomotica.client.model.ClientConfiguration;

public class ClientFactory {

    private static final ClientFactory instance = new ClientFactory();

    public static ClientFactory getInstance() {
        return instance;
    }

    public Client getClient(ClientConfiguration configuration) {
        return new Client(configuration);
    }
}
