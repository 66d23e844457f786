package it.dorralia.ardomotica.controllo;

import it.dorralia.ardomotica.modello.CommandResult;

/**
 * Callbacks of CommandExecutor, both on the UI thread. onStart is called before the command is
 * sent.
 */
public interface ICommandExecutorHandler {

    /**
     * Viene segnalato l'inizio del comando
     */
    void onStart();

    /**
     * Vengono fornite le operazioni quando l'esecuzione del comando termina
     * @param result Risultato di cosa avviene
     */
    void onComplete(CommandResult result);
}
