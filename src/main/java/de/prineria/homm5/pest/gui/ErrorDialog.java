package de.prineria.homm5.pest.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class ErrorDialog extends JDialog {
	private static final long serialVersionUID = 7075344919146522751L;

	public ErrorDialog(JFrame parent, String errorMessage, StackTraceElement[] stackTrace, String title) {
		super(parent);
		setSize(500, 220);
		setLocationRelativeTo(parent);
		setResizable(false);
		// The error icon comes from the look and feel that Gui sets (Metal).
		setIconImage(((ImageIcon) UIManager.getIcon("OptionPane.errorIcon")).getImage());
		
		JPanel contentPanel = new JPanel();
		this.setTitle(title);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		JPanel stackTracePanel = new JPanel();
		stackTracePanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		contentPanel.add(stackTracePanel, BorderLayout.SOUTH);
		stackTracePanel.setLayout(new BorderLayout(0, 0));

		JLabel lblStackTrace = new JLabel("Stack Trace:");
		lblStackTrace.setForeground(Color.DARK_GRAY);
		stackTracePanel.add(lblStackTrace, BorderLayout.NORTH);
				
		JTextPane pane = new JTextPane();
        StyledDocument doc = pane.getStyledDocument();

        // One line per frame; a null attribute set inserts with default styling.
        for (StackTraceElement trace : stackTrace) {
            try {
                doc.insertString(doc.getLength(), trace.toString() + '\n', null);
            } catch (BadLocationException ex) {
            		ex.printStackTrace();
            }
        }
		
		JScrollPane scrollPane = new JScrollPane(pane);
		// BorderLayout gives the SOUTH panel its preferred height, so this small size stops the
		// trace from taking over the fixed 500x220 dialog.
		scrollPane.setPreferredSize(new Dimension(50, 50));
		stackTracePanel.add(scrollPane, BorderLayout.CENTER);

		JPanel iconPanel = new JPanel();
		contentPanel.add(iconPanel, BorderLayout.WEST);
		JLabel iconLabel = new JLabel();
		iconPanel.add(iconLabel);
		iconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));

		JPanel messagePanel = new JPanel();
		messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(messagePanel, BorderLayout.CENTER);
		messagePanel.setLayout(new BorderLayout(0, 0));

		// The "<html>" prefix makes the label render HTML, so newlines must become <br>, and any
		// markup in the message is rendered too. A null message throws here.
		JLabel messageLabel = new JLabel("<html>" + errorMessage.replaceAll("\n", "<br>"));
		messagePanel.add(messageLabel);
		messageLabel.setForeground(Color.DARK_GRAY);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ErrorDialog.this.dispose();
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter triggers OK and closes the dialog.
		getRootPane().setDefaultButton(okButton);
	}
}
