package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Game data by path: first in the app's files folder (where downloads go), then in the APK's assets.
public class TStorage {
	private Context context;

	public TStorage(Context context) {
		this.context = context;
	}

	/**
	 * The files folder comes first, so a downloaded file overrides the asset at the same path.
	 */
	public InputStream open(String path) throws IOException {
		File file = new File(context.getFilesDir(), path);
		if (file.isFile())
			return new FileInputStream(file);
		return context.getAssets().open(path);
	}

	// lines of a UTF-8 text file, or null when there is no such file
	public List<String> loadText(String path) {
		try (InputStream in = open(path)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			List<String> lines = new ArrayList<String>();
			for (String line; (line = reader.readLine()) != null;)
				lines.add(line);
			return lines;
		} catch (IOException e) {
			return null;
		}
	}

	public List<String> loadScript(String path) {
		return loadText(path);
	}

	// the image as it is stored, or null
	public Bitmap loadImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the stored pixel size whatever the screen density.
		options.inScaled = false;
		options.inMutable = true;
		try (InputStream in = open(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	// A file that players can open by path: the files folder's own, or the asset copied once to
	// the cache folder. null when there is no such file.
	public String getPath(String path) {
		File file = new File(context.getFilesDir(), path);
		if (file.isFile())
			return file.getPath();
		// Assets have no file path, so players get a copy in the cache folder.
		file = new File(context.getCacheDir(), path);
		if (file.isFile())
			return file.getPath();
		try (InputStream in = context.getAssets().open(path)) {
			// Copied once. Later calls find the cached file.
			save(in, file);
			return file.getPath();
		} catch (IOException e) {
			return null;
		}
	}

	// writes the stream to path in the files folder
	public void put(String path, InputStream in) throws IOException {
		save(in, new File(context.getFilesDir(), path));
	}

	private static void save(InputStream in, File file) throws IOException {
		// Makes parent folders for paths such as movie/NAME.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
	}

	public void putStorageJpeg(String path, Bitmap image) {
		try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), path))) {
			// JPEG at quality 90.
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.log("putStorageJpeg:" + e);
		}
	}
}
