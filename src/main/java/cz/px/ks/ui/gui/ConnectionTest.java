/*
 * A modal dialog that runs one connection test through Control and shows the result text. A
 * testX() method sets the title and calls test(), which starts the asynchronous check. test() then
 * makes the Close button and the window's close box cancel the check and dispose the dialog.
 * Finally it blocks in setVisible until the dialog is closed. A fresh instance is created for
 * every test.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.control.Control;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.ui.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class ConnectionTest {

    private final JDialog root;
    private final JFrame parent;
    private final Control control;
    private JButton button;
    private JTextArea text;

    ConnectionTest(JFrame parent, Control control) {
        this.parent = parent;
        this.control = control;
        this.root = initializeComponents();
    }

    private JDialog initializeComponents() {
        // The title stays empty here; each testX() method sets it before the dialog is shown.
        JDialog root = new JDialog(parent, "", true);

        root.setLayout(new BorderLayout());

        FlowLayout statusPanelLayout = new FlowLayout();
        JPanel statusPanel = new JPanel(statusPanelLayout);
        statusPanelLayout.setHgap(20);
        statusPanelLayout.setAlignment(FlowLayout.RIGHT);

        statusPanel.add(button = new JButton("Zavřít"));

        root.add(statusPanel, BorderLayout.PAGE_END);

        FlowLayout mainPanelLayout = new FlowLayout();
        JPanel mainPanel = new JPanel(mainPanelLayout);
        mainPanel.add(this.text = new JTextArea(2, 80));
        text.setFocusable(false);

        root.add(mainPanel, BorderLayout.PAGE_START);

        root.pack();
        root.setLocationRelativeTo(parent);

        return root;
    }

    private void putResult(String result) {
        // invokeLater moves the text update onto the Swing event thread, whichever thread calls
        // back. A null result leaves the shown text as it is.
        if (result != null) {
            SwingUtilities.invokeLater(() -> text.setText(result));
        }
    }

    private void test(EndpointPart endpointPart) {

        // A null endpointPart selects the local database test; otherwise the remote endpoint it
        // names is tested.
        Future<String> testFuture = endpointPart != null ? control.testRemoteConnection(endpointPart, this::putResult)
                : control.testDbConnection(this::putResult);

        // Each call adds another pair of listeners, which is why callers create a new instance per
        // test. cancel(true) interrupts a test that is still running before the dialog goes away.
        button.addActionListener(e -> {
            testFuture.cancel(true);
            root.dispose();
        });

        root.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                testFuture.cancel(true);
                root.dispose();
            }
        });

        // This is set before setVisible because a modal dialog blocks the calling thread there
        // until it is disposed.
        text.setText("Probíhá test spojení ...");

        root.setVisible(true);
    }

    void testPse() {
        root.setTitle(Message.get("comm_test_title_pse"));
        test(EndpointPart.PSE);
    }

    void testCdcp() {
        root.setTitle(Message.get("comm_test_title_cdcp"));
        test(EndpointPart.CDCP);
    }

    void testLocalDb() {
        root.setTitle(Message.get("comm_test_title_local"));
        test(null);
    }
}
