package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// Save slots in the files folder: "save<n>.dat" (the local data), "save<n>.jpg" (its thumbnail)
// and "global.dat" (the global data). Slot 0 is the automatic one that #autosave off suspends.
public class TSaveLoad {
	private static final String GlobalFile = "global.dat";

	private Avg avg;

	public TSaveLoad(Context context) {
		avg = (Avg) context;
	}

	public void save(int n) {
		// With auto save off, slot 0 is left untouched, thumbnail included.
		if (n == 0 && !avg.localdata.script.getAutoSave())
			return;
		// The layer state goes into the local data first, so it is saved with it.
		avg.localdata.layers = avg.tCanvasDelta.getLayerParams();
		write("save" + n + ".dat", avg.localdata);
		// Every slot save also rewrites the global data.
		write(GlobalFile, avg.globaldata);
		avg.tCanvasDelta.makeThumbnail("save" + n + ".jpg");
	}

	// reads slot n back into the local data; a slot that can't be read leaves it as it was
	public boolean load(int n) {
		Object data = read("save" + n + ".dat");
		// instanceof also rejects the null that read returns on any error.
		if (!(data instanceof LocalData)) {
			Toast.makeText(avg, "load error:save" + n, Toast.LENGTH_SHORT).show();
			return false;
		}
		avg.localdata = (LocalData) data;
		return true;
	}

	public boolean exists(int n) {
		return new File(avg.getFilesDir(), "save" + n + ".dat").isFile();
	}

	// the global data of the last run, if there is one
	public void loadGlobal() {
		// A missing or unreadable file leaves the global data as it was.
		Object data = new File(avg.getFilesDir(), GlobalFile).isFile() ? read(GlobalFile) : null;
		if (data instanceof GlobalData)
			avg.globaldata = (GlobalData) data;
	}

	private Object read(String name) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(avg.getFilesDir(), name)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			LogUtil.log("load:" + e);
			return null;
		}
	}

	private void write(String name, Serializable data) {
		// The slot file is overwritten. A write that fails part way is only logged.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(avg.getFilesDir(), name)))) {
			out.writeObject(data);
		} catch (IOException e) {
			LogUtil.log("save:" + e);
		}
	}
}
