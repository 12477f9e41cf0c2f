package de.prineria.homm5.pest.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal-less about box with a changelog tab and a tab showing license.txt, read from this class's
 * package on the class path.
 */
public class AboutDialog extends JDialog {
	/**
	 * The serialization uid
	 */
	private static final long serialVersionUID = 2089639406000402365L;

	/**
	 * Initialize the about dialog
	 * 
	 * @param parent The parent frame
	 * @throws IOException if the license text cannot be read
	 */
	public AboutDialog(JFrame parent) throws IOException {
		super(parent);
		setSize(500, 400);
		setLocationRelativeTo(parent);
		getContentPane().setLayout(new BorderLayout());
		final JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		// Registered before any tab is added, so adding the first tab (selection goes from none to
		// index 0) already sets the title to "Changelog".
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				AboutDialog.this.setTitle(tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
			}
		});
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		// create changelog tab
		JTextArea changeLog = new JTextArea();
		changeLog.setEditable(false);
		changeLog.setLineWrap(true);
		changeLog.setWrapStyleWord(true);
		StringBuffer changes = new StringBuffer();
		changes.append("v1.3 (25th March 2014):\n");
		changes.append("- Angel Wings fix\n");
		changes.append("- Levitation Boots fix\n");
		changes.append("- Ghost Mode fix\n");
		changes.append("- Little GUI polishing\n");
		changes.append("\n");
		changes.append("v1.2 (20th January 2014):\n");
		changes.append("- Computer player end of turn fix\n");
		changes.append("- Dimensional door fix\n");
		changes.append("\n");
		changes.append("v1.1 (14th December 2013):\n");
		changes.append("- Fixed the end of simultaneous turns after combat\n");
		changes.append("- Various GUI fixes of the patcher\n");
		changes.append("\n");
		changes.append("v1.0 (9th December 2013):\n");
		changes.append("- Initial Release");
		changeLog.setText(changes.toString());
		// setText leaves the caret at the end of the text; moving it back to 0 keeps the scroll
		// pane showing the top.
		changeLog.setSelectionStart(0);
		changeLog.setSelectionEnd(0);
		JScrollPane changelogScroll = new JScrollPane(changeLog);
		tabbedPane.addTab("Changelog", null, changelogScroll, null);
		
		// create copyright notice tab
		JTextArea copyrightNotice = new JTextArea();
		copyrightNotice.setEditable(false);
		copyrightNotice.setLineWrap(true);
		copyrightNotice.setWrapStyleWord(true);
		JScrollPane copyrightScroll = new JScrollPane(copyrightNotice);
		tabbedPane.addTab("Copyright Notice", null, copyrightScroll, null);
		try (InputStream stream = getClass().getResourceAsStream("license.txt")) {
			// read the whole file and decode it as UTF-8
			byte[] data = stream.readAllBytes();
			copyrightNotice.setText(new String(data, StandardCharsets.UTF_8));
			copyrightNotice.setSelectionStart(0);
			copyrightNotice.setSelectionEnd(0);
		}
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AboutDialog.this.dispose();
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter triggers OK and closes the dialog.
		getRootPane().setDefaultButton(okButton);
	}
}
