package de.prineria.homm5.pest.gui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;

import sun.swing.FilePane;

public class CustomFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public CustomFileChooser(File file) {
        super(file);
    }
    @Override
    public void updateUI() {
        super.updateUI();
        setOpaque(false);
        setBackground(null);
        customize(this);
    }
    /**
     * Walks the whole component tree depth first. Combo boxes stay opaque, and every toggle button
     * is hidden.
     */
    private void customize(Container c) {
        int len = c.getComponentCount();
        int index = 0;
        for (int i = 0; i < len; i++) {
            Component comp = c.getComponent(i);
            if (comp instanceof JComponent) {
                if (!(comp instanceof JComboBox)) {
                    ((JComponent) comp).setOpaque(false);
                }
                if (comp instanceof JToggleButton) {
                    ((JToggleButton) comp).setVisible(false);
                }
                if (comp instanceof JButton) {
                    ((JButton) comp).setOpaque(false);
                    ((JButton) comp).setContentAreaFilled(false);
                    // hide the third button of each container
                    if (index == 2) {
                        ((JButton) comp).setVisible(false);
                    }
                    // The counter is local to this call, so it counts only the direct JButton
                    // children of this container.
                    index++;
                }
                if (comp instanceof FilePane) {
                    ((JComponent) comp).getComponentPopupMenu().removeAll();
                }
            }
            if (comp instanceof Container) {
                customize((Container) comp);
            }
        }
    }
}
