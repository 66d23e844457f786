package it.dorralia.ardomotica.persistenza;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

public class DAOGenericoJson {

	private static String TAG = "DAOGenerico";

	public String toJson(Object bean) {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		return builder.create().toJson(bean);
	}
	
	/**
	 * Any failure, including malformed JSON, is printed and rethrown as DAOException. Closing the
	 * reader also closes the caller's input stream, on both success and failure.
	 */
	public Object carica(InputStream inputStream, Class beanClass) throws DAOException {
		Reader strReader = null;
		try {
			// No charset is given, so the platform default charset decodes the bytes.
			strReader = new InputStreamReader(inputStream);
			return new GsonBuilder().create().fromJson(strReader, beanClass);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DAOException(ex);
		} finally {
			if (strReader != null) {
				try {
					strReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}
	
	/**
	 * Closing the PrintWriter also closes the caller's stream. PrintWriter swallows write errors
	 * instead of throwing, so checkError is asked and a failed write is rethrown as DAOException.
	 */
	public void salva(Object obj, OutputStream stream) throws DAOException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(stream);
			writer.print(toJson(obj));
			if (writer.checkError()) {
				throw new IOException("Scrittura non riuscita");
			}
		} catch (Exception ex) {
			throw new DAOException(ex);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
