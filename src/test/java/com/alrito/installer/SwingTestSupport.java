package com.alrito.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Finds the components of the windows under test as a user does, by their labels and texts, and
 * answers the message dialogs they show.
 */
public class SwingTestSupport {

    public static Stream<Component> components(Container root) {
        return Arrays.stream(root.getComponents()).flatMap(c -> Stream.concat(Stream.of(c),
                c instanceof Container container ? components(container) : Stream.empty()));
    }

    public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        return components(root).filter(type::isInstance).map(type::cast).filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /**
     * The text field placed right after the label with this text.
     */
    public static JTextField field(Container root, String label) {
        List<Component> all = components(root).toList();
        for (int i = 0; i < all.size() - 1; i++) {
            if (all.get(i) instanceof JLabel l && label.equals(l.getText()) && all.get(i + 1) instanceof JTextField f) {
                return f;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * Waits for a message dialog, closes it and answers its message.
     */
    public static String closeMessageDialog() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            Optional<JOptionPane> pane = Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing())
                    .flatMap(w -> components((JDialog) w)).filter(JOptionPane.class::isInstance)
                    .map(JOptionPane.class::cast).findFirst();
            if (pane.isPresent()) {
                SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane.get()).dispose());
                return String.valueOf(pane.get().getMessage());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message dialog was shown");
    }
}
