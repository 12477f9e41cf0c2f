/*
 * Stand-in for the IBXM module player's IBXMHiddenPlayer, which no Maven registry serves. It holds
 * only the members that Gui.main calls and hands the work on to the JavaMod module player.
 */
package ibxm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.quippy.javamod.multimedia.mod.ModMixer;
import de.quippy.javamod.multimedia.mod.loader.Module;
import de.quippy.javamod.multimedia.mod.loader.ModuleFactory;
import de.quippy.javamod.multimedia.mod.loader.tracker.ScreamTrackerMod;
import de.quippy.javamod.system.Helpers;

public class IBXMHiddenPlayer {
	static {
		// JavaMod's loaders register themselves with ModuleFactory when their class is loaded.
		new ScreamTrackerMod();
	}

	private Module module;

	/**
	 * Reads a module from the stream.
	 * 
	 * @throws IOException if the stream holds no module
	 */
	public void loadModule(InputStream input) throws IOException {
		// JavaMod reads modules from files only
		File file = File.createTempFile("module", null);
		try {
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			module = ModuleFactory.getInstance(file);
		} finally {
			file.delete();
		}
		if (module == null) {
			throw new IOException("Not a module.");
		}
	}

	/**
	 * Starts playing the loaded module on a thread of its own and returns.
	 */
	public void play() {
		final ModMixer mixer = new ModMixer(module, 16, 2, 44100, 1, false, false, false,
				Helpers.PLAYER_LOOP_DEACTIVATED, 500);
		Thread thread = new Thread(mixer::startPlayback, "IBXMHiddenPlayer");
		thread.setDaemon(true);
		thread.start();
	}
}
