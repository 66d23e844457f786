package it.dorralia.ardomotica.controllo;

import android.os.AsyncTask;
import android.util.Log;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.client.model.ClientConfiguration;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.operator.ClientFactory;
import it.dorralia.ardomotica.modello.CommandResult;

/**
 * Runs one Command off the UI thread. While it runs, the "RUNNING_COMMAND" bean holds the command,
 * and the main-screen click listeners check it to refuse a second command.
 */
public class CommandExecutor extends AsyncTask<Void, Void, CommandResult> {

    private final static String TAG = CommandExecutor.class.getSimpleName();

    private Command command;
    private ClientConfiguration configuration;
    private ICommandExecutorHandler handler;

    public CommandExecutor(Command command, ClientConfiguration configuration, ICommandExecutorHandler handler) {
        this.command = command;
        this.configuration = configuration;
        this.handler = handler;
    }

    /**
     * Prima di eseguire la chiamata asincrona, l'operazione in esecuzione viene settata nel modello
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. The bean is set before onStart, so the
        // handler and any later click already see a command in progress.
        Applicazione.getInstance().getModello().putBean(Costanti.RUNNING_COMMAND, command);
        this.handler.onStart();
    }

    /**
     * Si esegue la chiamata asincrona elaborando correttamente l'output
     */
    @Override
    protected CommandResult doInBackground(Void... parametri) {
        // The result is built before the call, so a failure still returns a result that carries
        // the command. Any exception is stored, not thrown, so onPostExecute always runs and the
        // bean is always cleared.
        CommandResult result = new CommandResult(this.command);
        try {
            ClientFactory.getInstance().getClient(configuration).execute(this.command);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Errore nell'esecuzione del comando " + e.getLocalizedMessage());
            result.setException(e);
        }
        return result;
    }

    /**
     * Una volta concluso il lavoro di esecuzione del comando da parte del client, si
     * notifica quanto avvenuto all'interessato e si lava il modello
     */
    @Override
    protected void onPostExecute(CommandResult result) {
        // The bean is cleared before onComplete, so a handler may start a new command from there.
        Applicazione.getInstance().getModello().putBean(Costanti.RUNNING_COMMAND, null);
        this.handler.onComplete(result);
    }
}
