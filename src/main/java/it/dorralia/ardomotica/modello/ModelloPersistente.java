package it.dorralia.ardomotica.modello;

import android.content.Context;
import android.util.Log;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.persistenza.DAOException;
import it.dorralia.ardomotica.persistenza.DAOGenericoJson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Beans by key. getBean and putBean work in memory only; saveBean also writes the bean as JSON to
 * the app's private file "key.json", from which getPersistentBean reads it back after a restart.
 * Created before any context exists: the files are opened through Applicazione when needed.
 */
public class ModelloPersistente {

	private static final String TAG = ModelloPersistente.class.getSimpleName();

	private final Map<String, Object> beans = new HashMap<>();
	private final DAOGenericoJson dao = new DAOGenericoJson();

	public Object getBean(String chiave) {
		return beans.get(chiave);
	}

	public void putBean(String chiave, Object bean) {
		beans.put(chiave, bean);
	}

	public void saveBean(String chiave, Object bean) {
		putBean(chiave, bean);
		try (OutputStream stream = Applicazione.getInstance().openFileOutput(chiave + ".json", Context.MODE_PRIVATE)) {
			dao.salva(bean, stream);
		} catch (IOException | DAOException e) {
			Log.w(TAG, "Salvataggio di " + chiave + " non riuscito", e);
		}
	}

	/**
	 * @return the bean in memory, else the one in its file, else null.
	 */
	public Object getPersistentBean(String chiave, Class classe) {
		Object bean = getBean(chiave);
		if (bean != null) {
			return bean;
		}
		try (InputStream stream = Applicazione.getInstance().openFileInput(chiave + ".json")) {
			bean = dao.carica(stream, classe);
			putBean(chiave, bean);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Nessun " + chiave + " salvato");
		} catch (IOException | DAOException e) {
			Log.w(TAG, "Lettura di " + chiave + " non riuscita", e);
		}
		return bean;
	}
}
