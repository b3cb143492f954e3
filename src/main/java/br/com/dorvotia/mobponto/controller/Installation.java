package br.com.dorvotia.mobponto.controller;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Id of this installation (AppController.UID): a random UUID written to the file INSTALLATION in
 * the app's files dir on the first call and read back on later ones, so it lasts until the app's
 * data is cleared.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				try {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			try {
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				return new String(bytes, "UTF-8");
			} finally {
				f.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
