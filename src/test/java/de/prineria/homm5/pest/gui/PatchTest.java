package de.prineria.homm5.pest.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Patches a stand-in game executable: zero bytes with the check bytes that Gui.patchExe declares. */
class PatchTest {
	/** Check address and check bytes of each patch in Gui.patchExe that checks any. */
	private static final Object[][] CHECKS = {
			{0x5C1A5E, "cccc81ec74010000538bd98b03895c24"},
			{0x464ED5, "848a0000008b078bcfff501c84c0747f"},
			{0x5978E9, "0000741f8b55008bcdff521c84c07413"},
			{0x464DBB, "008b078bcfff501c84c00f846f050000"},
			{0x58ECFB, "000000743f8b168bceff521c84c07434"}};
	/** Patch address and patched bytes of each patch in Gui.patchExe. */
	private static final Object[][] PATCHES = {
			{0x5C1A60, "c3"}, {0x2D472, "eb14"}, {0x464EE3, "eb7f"}, {0x5978F7, "eb13"},
			{0x464DC5, "e97005000090"}, {0x74AAD4, "eb12"}, {0x58ED09, "eb34"}};

	private static Gui gui;

	@TempDir
	Path folder;

	@BeforeAll
	static void buildGui() throws Exception {
		EventQueue.invokeAndWait(() -> gui = new Gui());
	}

	private File standIn(String name) throws Exception {
		File file = folder.resolve(name).toFile();
		for (Object[] check : CHECKS) {
			write(file, (Integer) check[0], HexFormat.of().parseHex((String) check[1]));
		}
		write(file, 0x74AAD6, new byte[1]);
		return file;
	}

	private static void write(File file, long address, byte[] bytes) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(address);
			raf.write(bytes);
		}
	}

	private static byte[] read(File file, long address, int length) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			byte[] bytes = new byte[length];
			raf.seek(address);
			raf.readFully(bytes);
			return bytes;
		}
	}

	private static void assertPatched(File file) throws Exception {
		for (Object[] patch : PATCHES) {
			byte[] expected = HexFormat.of().parseHex((String) patch[1]);
			assertArrayEquals(expected, read(file, (Integer) patch[0], expected.length), patch[0].toString());
		}
	}

	@Test
	void anUnpatchedFileGivesAPatchedCopyThatIsThenUpdatedInPlace() throws Throwable {
		File game = standIn("H5_Game.exe");
		byte[] original = Files.readAllBytes(game.toPath());

		File copy = gui.patchExe(game);
		assertEquals(folder.resolve("H5_Game_PEST.exe").toFile(), copy);
		assertPatched(copy);
		assertArrayEquals(original, Files.readAllBytes(game.toPath()));

		assertEquals(copy, gui.patchExe(copy));
		assertPatched(copy);
		assertEquals(2, folder.toFile().list().length);
	}

	@Test
	void unknownFilesAreRefused() throws Exception {
		// 0x5C1A5E lies in a check range only, 0x5C1A60 in the patch range of the same patch
		for (long address : new long[] {0x5C1A5E, 0x5C1A60}) {
			File game = standIn("wrong.exe");
			write(game, address, new byte[] {0x12});
			Throwable error = assertThrows(Throwable.class, () -> gui.patchExe(game));
			assertEquals("File was not recognized. Make sure to have the latest patch 3.1", error.getMessage());
			assertEquals(1, folder.toFile().list().length);
		}
	}

	@Test
	void unPatchWritesTheOriginalBytesBack() throws Exception {
		File file = folder.resolve("some.exe").toFile();
		write(file, 0, HexFormat.of().parseHex("8b0774120000"));
		Patch patch = new Patch(0, new char[] {0x8b, 0x07, 0x74, 0x12}, 2, new char[] {0xeb, 0x12},
				new char[] {0x74, 0x12});

		patch.patch(file);
		assertArrayEquals(HexFormat.of().parseHex("8b07eb120000"), Files.readAllBytes(file.toPath()));
		assertTrue(patch.isPatched(file));
		patch.unPatch(file);
		assertArrayEquals(HexFormat.of().parseHex("8b0774120000"), Files.readAllBytes(file.toPath()));
		assertFalse(patch.isPatched(file));
	}

	@Test
	void theChooserListsFoldersAndExecutablesOnly() {
		FileFilter filter = GuiTest.all(gui, CustomFileChooser.class).get(0).getFileFilter();
		assertTrue(filter.accept(folder.toFile()));
		assertTrue(filter.accept(new File("GAME.EXE")));
		assertFalse(filter.accept(new File("readme.txt")));
		assertTrue(filter.getDescription().contains("exe"));
	}
}
