package com.alrito.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Finds the components of the windows under test as a user does, by their labels and texts, and
 * answers the message dialogs they show.
 */
public class SwingTestSupport {

    /**
     * Depth first with each parent before its children. field() relies on this order to find the
     * text field right after its label.
     */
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
        // Stops one short of the end because each label needs a following component.
        for (int i = 0; i < all.size() - 1; i++) {
            if (all.get(i) instanceof JLabel l && label.equals(l.getText()) && all.get(i + 1) instanceof JTextField f) {
                return f;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * The showing windows and all their components.
     */
    public static Stream<Component> showing() {
        // getWindows also returns hidden windows, so only those showing are searched.
        return Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> Stream.concat(Stream.of(w), components(w)));
    }

    /**
     * Asks every 100 ms, for up to a minute, until the answer is present.
     */
    public static <T> T waitFor(String what, Supplier<Optional<T>> found) throws InterruptedException {
        // The first check runs at once, and later ones follow every 100 ms. The AssertionError
        // names what never appeared.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Optional<T> value = found.get();
            if (value.isPresent()) {
                return value.get();
            }
        }
        throw new AssertionError("no " + what + " was shown");
    }

    /**
     * Waits for the showing frame with this title.
     */
    public static JFrame frame(String title) throws InterruptedException {
        return waitFor(title + " window", () -> showing().filter(c -> c instanceof JFrame f && title.equals(f.getTitle()))
                .map(JFrame.class::cast).findFirst());
    }

    /**
     * Waits for a message dialog, closes it and answers its message.
     */
    public static String closeMessageDialog() throws Exception {
        // Only option panes inside a JDialog count as message dialogs.
        JOptionPane pane = waitFor("message dialog", () -> showing().filter(JOptionPane.class::isInstance).map(JOptionPane.class::cast)
                .filter(p -> SwingUtilities.getWindowAncestor(p) instanceof JDialog).findFirst());
        // Disposed on the event thread. The message is read from the pane after its dialog is
        // gone.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }
}
