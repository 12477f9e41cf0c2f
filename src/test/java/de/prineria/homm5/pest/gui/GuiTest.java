package de.prineria.homm5.pest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibxm.IBXMHiddenPlayer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Starts the window and uses it as a user does. Needs a display (see README). */
class GuiTest {
	@AfterEach
	void closeWindows() throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	@Test
	void mainOpensTheWindowWithChooserAndButtons() throws Exception {
		Gui.main(new String[0]);
		Gui gui = showing(Gui.class);
		CustomFileChooser chooser = all(gui, CustomFileChooser.class).get(0);
		assertTrue(chooser.isShowing());
		assertEquals(new File(".").getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
		assertTrue(button(gui, "Create patched EXE").isShowing());
		assertTrue(button(gui, "v1.3 by Hexwright").isShowing());
	}

	@Test
	void theMusicModuleThatMainPlaysLoads() throws Exception {
		new IBXMHiddenPlayer().loadModule(
				new BufferedInputStream(Gui.class.getClassLoader().getResourceAsStream("VIUNIV.S3M")));
	}

	@Test
	void patchingWithNoFileSelectedOpensTheErrorBox() throws Exception {
		Gui gui = openGui();
		EventQueue.invokeLater(button(gui, "Create patched EXE")::doClick);
		ErrorDialog dialog = showing(ErrorDialog.class);
		String message = all(dialog, JLabel.class).stream().map(JLabel::getText).reduce("", String::concat);
		assertTrue(message.contains("Patched EXE was not created:<br>No file selected."), message);
		assertTrue(all(dialog, JTextPane.class).get(0).getText().contains("Gui.patchExe"));
		EventQueue.invokeAndWait(button(dialog, "OK")::doClick);
		assertFalse(dialog.isShowing());
	}

	@Test
	void theVersionButtonOpensTheAboutBox() throws Exception {
		Gui gui = openGui();
		EventQueue.invokeLater(button(gui, "v1.3 by Hexwright")::doClick);
		AboutDialog dialog = showing(AboutDialog.class);
		assertEquals("Changelog", dialog.getTitle());
		EventQueue.invokeAndWait(() -> all(dialog, JTabbedPane.class).get(0).setSelectedIndex(1));
		assertEquals("Copyright Notice", dialog.getTitle());
		try (InputStream license = Gui.class.getResourceAsStream("license.txt")) {
			assertEquals(new String(license.readAllBytes(), StandardCharsets.UTF_8),
					all(dialog, JTextArea.class).get(1).getText());
		}
		EventQueue.invokeAndWait(button(dialog, "OK")::doClick);
		assertFalse(dialog.isShowing());
	}

	static Gui openGui() throws Exception {
		Gui[] gui = new Gui[1];
		EventQueue.invokeAndWait(() -> {
			gui[0] = new Gui();
			gui[0].setVisible(true);
		});
		return gui[0];
	}

	static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + type.getSimpleName() + " is showing");
	}

	static AbstractButton button(Container container, String text) {
		return all(container, AbstractButton.class).stream()
				.filter(button -> button.getText() != null && button.getText().startsWith(text))
				.findFirst().orElseThrow();
	}

	static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}
}
