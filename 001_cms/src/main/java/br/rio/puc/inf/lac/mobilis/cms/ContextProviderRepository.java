package br.rio.puc.inf.lac.mobilis.cms;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The provider repositories that the CMS saved: each one an apk URL and a description URL,
 * kept in the service's files with the downloaded apk and the latest description.
 */
public class ContextProviderRepository {
	private File directory;

	public ContextProviderRepository(Context context) {
		directory = new File(context.getFilesDir(), "repositories");
		directory.mkdirs();
	}

	/**
	 * Saves a repository; the same URLs give the same entry.
	 */
	public RemoteRepository addRepository(URL apkUrl, URL descUrl) throws IOException {
		RemoteRepository repository = new RemoteRepository(
				Integer.toHexString((apkUrl + " " + descUrl).hashCode()));
		if ( !repository.propertiesFile.exists() ) {
			repository.properties.setProperty("apkurl", apkUrl.toString());
			repository.properties.setProperty("descurl", descUrl.toString());
			repository.save();
		}
		return repository;
	}

	public List<RemoteRepository> getRepositories() throws IOException {
		List<RemoteRepository> repositories = new ArrayList<RemoteRepository>();
		for ( String name : directory.list() ) {
			if ( name.endsWith(".properties") )
				repositories.add(new RemoteRepository(name.substring(0, name.length() - 11)));
		}
		return repositories;
	}

	public class RemoteRepository {
		private File propertiesFile;
		private File apkFile;
		private Properties properties = new Properties();

		private RemoteRepository(String name) throws IOException {
			propertiesFile = new File(directory, name + ".properties");
			apkFile = new File(directory, name + ".apk");
			if ( propertiesFile.exists() ) {
				InputStream input = new FileInputStream(propertiesFile);
				properties.load(input);
				input.close();
			}
		}

		public File getApkFile() {
			return apkFile;
		}

		/**
		 * @param name - "apkurl", "descurl" or a key of the description.
		 */
		public String getProperty(String name) {
			return properties.getProperty(name);
		}

		/**
		 * Fetches the description, and the apk when it is missing or the description's
		 * version is newer than the saved one.
		 */
		public void checkForUpdate() throws IOException {
			Properties description = new Properties();
			InputStream input = new URL(getProperty("descurl")).openStream();
			description.load(input);
			input.close();
			int version = Integer.parseInt(description.getProperty("version", "0").trim());
			if ( !apkFile.exists() || version > Integer.parseInt(properties.getProperty("version", "0").trim()) ) {
				Log.d("cms", "downloading " + getProperty("apkurl"));
				input = new URL(getProperty("apkurl")).openStream();
				Files.copy(input, apkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				input.close();
			}
			properties.putAll(description);
			save();
		}

		private void save() throws IOException {
			OutputStream output = new FileOutputStream(propertiesFile);
			properties.store(output, null);
			output.close();
		}
	}
}
