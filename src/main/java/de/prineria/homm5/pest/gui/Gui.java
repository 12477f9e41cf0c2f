/*
 * Builds a Swing window in which the user picks an executable with a file chooser and creates a
 * patched version of it, while a music module plays in the background. The chooser's approve
 * action and the patch button share one listener, which calls patchExe and reports either the
 * result or an error dialog. patchExe describes eight byte patches at fixed file offsets and uses
 * Patch.isPatched on each to classify the file. It copies a file with no patches found to a new
 * name and then writes every patch into the target. UI defaults are changed before the components
 * that read them are created.
 */
package de.prineria.homm5.pest.gui;

import ibxm.IBXMHiddenPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;

public class Gui extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Version text shown on the button that opens the about dialog.
     */
    private static final String VER = "1.3"; //$NON-NLS-1$

    // //////////////////////////////////////////////////////////////

    public static void setUIFont(final FontUIResource f) {
        // Walks every UIManager default key and replaces each value that is a FontUIResource with
        // f, so each component kind created afterwards uses the same font; entries of other types
        // are left as they are.
        for (final Enumeration<?> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            final Object key = keys.nextElement();
            final Object value = UIManager.get(key);
            if ((value != null) && value instanceof FontUIResource) {
                UIManager.put(key, f);
            }
        }
    }

    // //////////////////////////////////////////////////////////////

    public static void main(final String[] args) {
        // Runs before any frame exists so the constructor's components pick up this bold 16-point
        // font.
        setUIFont(new FontUIResource(new Font("Trebuchet MS", Font.BOLD, 16))); //$NON-NLS-1$
        // Frame creation is queued on the event dispatch thread; a failure there is only printed.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    final Gui frame = new Gui();
                    frame.setVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The module player is started on the main thread after the frame has been queued, and a
        // failure to load or play it is printed without affecting the window.
        IBXMHiddenPlayer player = new IBXMHiddenPlayer();
        try {
            // Loaded through the class loader, so the name is resolved from the classpath root,
            // unlike the images below, which Class.getResource resolves relative to this package.
            player.loadModule(new BufferedInputStream(Gui.class.getClassLoader().getResourceAsStream("VIUNIV.S3M"))); //$NON-NLS-1$
            player.play();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // //////////////////////////////////////////////////////////////

    private JPanel contentPane;
    /**
     * Shared by the chooser's approve action and the patch button, so both act on the chooser's
     * current selection. patchExe returns the selected file itself when that file was already
     * partly patched and was completed in place, and returns a new file otherwise; the equals
     * check picks the matching message.
     */
    private ActionListener acceptFile = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                final File newFile = patchExe(fileChooser.getSelectedFile());
                if (newFile.equals(fileChooser.getSelectedFile())) {
                    JOptionPane.showMessageDialog(contentPane, newFile.getName()
                            + " has been patched and updated!", patchButton.getText(),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(contentPane, "Patched "
                            + newFile.getName() + " has been created!", patchButton
                            .getText(), JOptionPane.INFORMATION_MESSAGE);
                }
                // Refreshes the listing so a newly created copy shows up, then scrolls it into
                // view.
                fileChooser.rescanCurrentDirectory();
                fileChooser.ensureFileIsVisible(newFile);
            } catch (final Throwable error) {
                final ErrorDialog dialog =
                        new ErrorDialog(Gui.this, "Patched EXE was not created:\n"
                                + error.getMessage(), error.getStackTrace(), patchButton.getText());
                dialog.setModal(true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setVisible(true);
            }
        }
    };
    private CustomFileChooser fileChooser;
    private JButton patchButton;

    public Gui() {
        try {
            // The cross-platform look and feel is set before any component is created; if it
            // cannot be loaded, the error is printed and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        this.setTitle("Homm5 Permanent and Endless Simultaneous Turns (PEST) Patcher"); //$NON-NLS-1$

        // width is the reference frame width used by the resize listener below; messageBoxWidth is
        // subtracted from the left spacer's width and messageBoxHeight sets the message panel's
        // height.
        int width = 900, messageBoxWidth = 300, messageBoxHeight = 350;
        setSize(width, 600);

        // Centers the frame on screen, which needs the size set just before.
        setLocationRelativeTo(null);

        // bg.jpg becomes the window icon, and the content pane below paints that same image
        // through getIconImage, so this must run before the first paint.
        setIconImages(Collections.singletonList(new ImageIcon(getClass().getResource("bg.jpg")).getImage())); //$NON-NLS-1$

        contentPane = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(final Graphics g) {
                // Stretches the background image over the whole panel on every repaint; no super
                // call is made, so nothing else is painted underneath.
                g.drawImage(getIconImage(), 0, 0, getWidth(), getHeight(), null);
            }
        };
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);

        final JPanel westPanel = new JPanel();
        westPanel.setOpaque(false);
        contentPane.add(westPanel, BorderLayout.WEST);
        {
            // These defaults must be in place before the file chooser is created and updated
            // below, since its subcomponents read them when their UI is installed. The list
            // background is fully transparent so the painted background shows through.
            UIManager.put("Label.foreground", Color.WHITE); //$NON-NLS-1$
            UIManager.put("List.foreground", Color.WHITE); //$NON-NLS-1$
            UIManager.put("ComboBox.foreground", Color.WHITE); //$NON-NLS-1$
            UIManager.put("ComboBox.background", new Color(85, 45, 20)); //$NON-NLS-1$
            UIManager.put("TextField.caretForeground", Color.WHITE); //$NON-NLS-1$
            UIManager.put("TextField.foreground", Color.WHITE); //$NON-NLS-1$
            UIManager.put("FileChooser.listViewBackground", new Color(0, 0, 0, 0)); //$NON-NLS-1$

            // The chooser starts in the process's working directory.
            fileChooser = new CustomFileChooser(new File(".")); //$NON-NLS-1$
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            fileChooser.setFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Executables (*.exe)"; //$NON-NLS-1$
                }

                @Override
                public boolean accept(final File f) {
                    try {
                        // Directories pass so the user can navigate. For files, the last three
                        // characters are compared ignoring case; for example, Game.EXE yields EXE
                        // and passes. A name shorter than three characters makes substring throw,
                        // and the catch turns that into false.
                        if (f.isDirectory()
                                || f.getName()
                                .substring(f.getName().length() - 3, f.getName().length())
                                .equalsIgnoreCase("exe")) { //$NON-NLS-1$
                            return true;
                        }
                        return false;
                    } catch (final Throwable e) {
                        return false;
                    }
                }
            });
            // Reinstalls the chooser's UI so it picks up the defaults set above.
            fileChooser.updateUI();

            fileChooser.addComponentListener(new ComponentListener() {
                @Override
                public void componentShown(final ComponentEvent e) {
                }

                @Override
                public void componentResized(final ComponentEvent e) {
                    // Resizing runs the same relayout as moving.
                    componentMoved(e);
                }

                @Override
                public void componentMoved(final ComponentEvent e) {
                    // Scale the chooser and the left spacer with the frame width
                    fileChooser.setPreferredSize(new Dimension(500 * getWidth() / width, 0));
                    // At the reference width of 900, the chooser is 500 wide and the spacer 400 -
                    // 300 = 100; at a frame width of 1800 they become 1000 and 500. The heights
                    // are 0 because BorderLayout stretches east and west components vertically
                    // anyway.
                    westPanel.setPreferredSize(new Dimension(400 * getWidth() / width
                            - messageBoxWidth, 0));
                    // Lays the pane out again so the new preferred widths take effect.
                    contentPane.validate();
                }

                @Override
                public void componentHidden(final ComponentEvent e) {
                }
            });

            // Hides the chooser's own buttons; approving a file, for example by double-clicking
            // it, still fires the action event handled by acceptFile.
            fileChooser.setControlButtonsAreShown(false);

            fileChooser.addActionListener(acceptFile);

            contentPane.add(fileChooser, BorderLayout.EAST);
        }
        {
            final JPanel southPanel = new JPanel();
            southPanel.setOpaque(false);
            southPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            southPanel.setPreferredSize(new Dimension(50, 50));
            contentPane.add(southPanel, BorderLayout.SOUTH);
            southPanel.setLayout(new BorderLayout(0, 0));
            {
                patchButton = new JButton("Create patched EXE");
                patchButton.setOpaque(false);
                patchButton.setForeground(Color.WHITE);
                patchButton.setContentAreaFilled(false);
                patchButton.addActionListener(acceptFile);
                // BorderLayout replaces this size when it lays out the south panel, whose
                // preferred height of 50 governs the button's height.
                patchButton.setSize(0, 100);
                southPanel.add(patchButton);
            }
        }
        {
            final JPanel centerPanel = new JPanel();
            contentPane.add(centerPanel, BorderLayout.CENTER);
            centerPanel.setLayout(new BorderLayout(0, 0));
            centerPanel.setOpaque(false);
            {
                // Draws message.png stretched to the panel size; the empty border below keeps the
                // text and version button inside the image.
                final JPanel messagePanel = new JPanel() {
                    private static final long serialVersionUID = 1L;

                    Image image = new ImageIcon(getClass().getResource("message.png")).getImage(); //$NON-NLS-1$

                    @Override
                    protected void paintComponent(final Graphics g) {
                        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                    }
                };
                messagePanel.setBorder(BorderFactory
                        .createEmptyBorder(30, 20, 60, 20));
                centerPanel.add(messagePanel, BorderLayout.SOUTH);
                // The height is fixed at messageBoxHeight, while the width comes from the center
                // panel.
                messagePanel.setPreferredSize(new Dimension(0, messageBoxHeight));
                messagePanel.setOpaque(false);
                messagePanel.setLayout(new BorderLayout(0, 0));
                {
                    final JTextArea textArea = new JTextArea();
                    // The text is read-only, transparent and wraps at word boundaries.
                    textArea.setText("\nMakes Simultaneous Turns last forever. Players can interact in real time with each other.\nBe careful not to make otherwise impossible moves like creating a 3-way-combat. The game is not made for these scenarios and might crash. Chat with the players and use common sense.");

                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setOpaque(false);
                    textArea.setEditable(false);
                    messagePanel.add(textArea);
                }
                {
                    final JButton versionButton =
                            new JButton("v" + VER + " by Hexwright\n"); //$NON-NLS-1$
                    versionButton.setOpaque(false);
                    versionButton.setContentAreaFilled(false);
                    versionButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            try {
                                // The AboutDialog constructor can throw IOException, which is only
                                // printed.
                                final AboutDialog dialog = new AboutDialog(Gui.this);
                                dialog.setModal(true);
                                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                                dialog.setVisible(true);
                            } catch (final IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    versionButton.setForeground(Color.DARK_GRAY);
                    versionButton.setHorizontalAlignment(SwingConstants.CENTER);
                    messagePanel.add(versionButton, BorderLayout.NORTH);
                }
            }
        }
        contentPane.repaint();
    }

    // //////////////////////////////////////////////////////////////

    protected File patchExe(final File selectedFile) throws Throwable {
        // Returns the file that was written: the selected file when some but not all patches are
        // found in it, or a new copy when none are. Throws when nothing is selected, when every
        // patch is already present, or when Patch.isPatched rejects the file's bytes.
        if (selectedFile == null) {
            throw new Exception("No file selected.");
        }

        // Each block below reuses these locals to describe one Patch: a window of check bytes read
        // at checkAddress, the bytes written at patchAdress, and the bytes those replace. Array
        // slots left unset hold zero, so a 16-slot check array expects zero at each of those
        // positions.
        long checkAddress;
        char[] checkBytes;
        long patchAdress;
        char[] patchBytes;
        char[] originalBytes;

        checkAddress = 0x5C1A5E;
        checkBytes = new char[16];
        checkBytes[0] = 0xcc; // cc
        checkBytes[1] = 0xcc; // cc
        checkBytes[2] = 0x81; // 81
        checkBytes[3] = 0xec; // ec
        checkBytes[4] = 0x74; // 74
        checkBytes[5] = 0x01; // 01
        checkBytes[8] = 0x53; // 53
        checkBytes[9] = 0x8b; // 8b
        checkBytes[10] = 0xd9; // d9
        checkBytes[11] = 0x8b; // 8b
        checkBytes[12] = 0x03; // 03
        checkBytes[13] = 0x89; // 89
        checkBytes[14] = 0x5C; // 5C
        checkBytes[15] = 0x24; // 24
        // patchAdress is checkAddress + 2, so the single patch byte lines up with checkBytes[2],
        // which equals originalBytes[0].
        patchAdress = 0x5C1A60;
        patchBytes = new char[] {0xc3};
        originalBytes = new char[] {0x81};
        final Patch startOfTurn = new Patch(checkAddress, checkBytes, patchAdress, patchBytes,
                originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x6F2A59;
        // With an empty check array, isPatched reads nothing and reports false; with empty patch
        // arrays, patch writes nothing.
        checkBytes = new char[] {};
        patchAdress = 0x6F2A64;
        patchBytes = new char[] {};
        originalBytes = new char[] {};
        final Patch endOfCombat =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x2D464;
        // The check array is empty, so this patch is never counted as present, and its two bytes
        // are written every time.
        checkBytes = new char[] {};
        patchAdress = 0x2D472;
        patchBytes = new char[] {0xeb, 0x14};
        originalBytes = new char[] {0x74, 0x14};
        final Patch computerPlayersTurn =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x464ED5;
        checkBytes = new char[16];
        checkBytes[0] = 0x84; // 84
        checkBytes[1] = 0x8a; // 8a
        checkBytes[5] = 0x8b; // 8b
        checkBytes[6] = 0x07; // 07
        checkBytes[7] = 0x8b; // 8b
        checkBytes[8] = 0xcf; // cf
        checkBytes[9] = 0xff; // ff
        checkBytes[10] = 0x50; // 50
        checkBytes[11] = 0x1c; // 1c
        checkBytes[12] = 0x84; // 84
        checkBytes[13] = 0xc0; // c0
        checkBytes[14] = 0x74; // 74
        checkBytes[15] = 0x7f; // 7f
        // Offsets 14 and 15 of the check window hold the two original bytes, so the patch lies
        // inside the window that isPatched compares.
        patchAdress = checkAddress + 14;
        patchBytes = new char[] {0xEB, 0x7F};
        originalBytes = new char[] {0x74, 0x7F};
        final Patch computerPlayerEndOfTurn1 =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x5978E9;
        checkBytes = new char[16];
        checkBytes[2] = 0x74; // 74
        checkBytes[3] = 0x1f; // 1f
        checkBytes[4] = 0x8b; // 8b
        checkBytes[5] = 0x55; // 55
        checkBytes[7] = 0x8b; // 8b
        checkBytes[8] = 0xcd; // cd
        checkBytes[9] = 0xff; // ff
        checkBytes[10] = 0x52; // 52
        checkBytes[11] = 0x1c; // 1c
        checkBytes[12] = 0x84; // 84
        checkBytes[13] = 0xc0; // c0
        checkBytes[14] = 0x74; // 74
        checkBytes[15] = 0x13; // 13
        // The same layout as above: the two patch bytes replace check offsets 14 and 15.
        patchAdress = checkAddress + 14;
        patchBytes = new char[] {0xEB, 0x13};
        originalBytes = new char[] {0x74, 0x13};
        final Patch computerPlayerEndOfTurn2 =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x464DBB;
        checkBytes = new char[16];
        checkBytes[1] = 0x8b; // 8b
        checkBytes[2] = 0x07; // 07
        checkBytes[3] = 0x8b; // 8b
        checkBytes[4] = 0xcf; // cf
        checkBytes[5] = 0xff; // ff
        checkBytes[6] = 0x50; // 50
        checkBytes[7] = 0x1c; // 1c
        checkBytes[8] = 0x84; // 84
        checkBytes[9] = 0xc0; // c0
        checkBytes[10] = 0x0f; // 0f
        checkBytes[11] = 0x84; // 84
        checkBytes[12] = 0x6F; // 6f
        checkBytes[13] = 0x05; // 05
        // The six patch bytes cover check offsets 10 to 15. The first four original bytes equal
        // checkBytes[10] to [13], and the last two are zero, matching the unset check slots 14 and
        // 15.
        patchAdress = checkAddress + 10;
        patchBytes = new char[6];
        patchBytes[0] = 0xe9; // e9
        patchBytes[1] = 0x70; // 70
        patchBytes[2] = 0x05; // 05
        patchBytes[5] = 0x90;
        originalBytes = new char[6];
        originalBytes[0] = 0x0F; // 0f
        originalBytes[1] = 0x84; // 84
        originalBytes[2] = 0x6F; // 6f
        originalBytes[3] = 0x05; // 05
        final Patch dimensionalDoor =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x74AAC6;
        checkBytes = new char[] {};
        // Like computerPlayersTurn, this has no check bytes, so it is always written and never
        // counted.
        patchAdress = 0x74AAD4;
        patchBytes = new char[] {0xeb, 0x12};
        originalBytes = new char[] {0x74, 0x12};
        final Patch angelWings =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        checkAddress = 0x58ECFB;
        checkBytes = new char[16];
        checkBytes[3] = 0x74; // 74
        checkBytes[4] = 0x3f; // 3f
        checkBytes[5] = 0x8b; // 8b
        checkBytes[6] = 0x16; // 16
        checkBytes[7] = 0x8b; // 8b
        checkBytes[8] = 0xce; // ce
        checkBytes[9] = 0xff; // ff
        checkBytes[10] = 0x52; // 52
        checkBytes[11] = 0x1c; // 1c
        checkBytes[12] = 0x84; // 84
        checkBytes[13] = 0xc0; // c0
        checkBytes[14] = 0x74; // 74
        checkBytes[15] = 0x34; // 34
        // The two patch bytes again replace check offsets 14 and 15.
        patchAdress = checkAddress + 14;
        patchBytes = new char[] {0xEB, 0x34};
        originalBytes = new char[] {0x74, 0x34};
        final Patch ghostMode =
                new Patch(checkAddress, checkBytes, patchAdress, patchBytes, originalBytes);

        // //////////////////////////////////////////////////////////////

        final Patch[] patches =
                new Patch[] {startOfTurn, endOfCombat, computerPlayersTurn,
                        computerPlayerEndOfTurn1, computerPlayerEndOfTurn2, dimensionalDoor,
                        angelWings, ghostMode };

        // Counts the patches whose bytes are found. isPatched throws on bytes it does not
        // recognize, which aborts the method before anything is copied or written.
        int numberOfPatchesApplied = 0;
        for (int i = 0; i < patches.length; i++) {
            if (patches[i].isPatched(selectedFile)) {
                numberOfPatchesApplied++;
            }
        }
        // Rejects a file in which every patch was found.
        if (numberOfPatchesApplied == patches.length) {
            throw new Exception("This file is already patched.");
        }

        // //////////////////////////////////////////////////////////////

        File newFile = selectedFile;
        // Only a file with no patches found is copied; a partly patched file is completed in
        // place. The new name drops the last four characters, so /games/run.exe becomes
        // /games/run_PEST.exe, and an existing file with that name is overwritten.
        if (numberOfPatchesApplied == 0) {
            newFile =
                    new File(selectedFile.getPath().substring(0,
                            selectedFile.getPath().length() - 4)
                            + "_PEST.exe"); //$NON-NLS-1$
            Files.copy(selectedFile.toPath(), newFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Writes every patch into the target, including any already present, which rewrites those
        // same bytes.
        for (int i = 0; i < patches.length; i++) {
            patches[i].patch(newFile);
        }
        return newFile;
    }
}
