/*
 * A modal dialog for editing the usernames and passwords of the CDCP, PSE and local database
 * connections held in a Credentials object. show() copies the current values into the fields each
 * time, so edits abandoned with Storno are gone on the next opening. Save passes all six values to
 * Credentials.update, closes the dialog, and then hands the front end either an error message or
 * fresh ConfigInfo. The side buttons open a separate connection test dialog on every click.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.control.Control;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CredentialsDialog {

    private static final Logger LOG = LogManager.getLogger(CredentialsDialog.class);

    private final FrontEnd frontEnd;
    private final Control control;
    private JDialog root;
    private JFrame parent;

    /**
     * show() reads the values from here, and save() writes them back through update().
     */
    private Credentials credentials;

    private JTextField usernamePse;
    private JTextField usernameCdcp;
    private JTextField usernameLocalDb;

    private JPasswordField passwordPse;
    private JPasswordField passwordCdcp;
    private JPasswordField passwordLocalDb;

    private JButton btnSave;
    private JButton btnStorno;

    private JButton btnTestPse;
    private JButton btnTestCdcp;
    private JButton btnTestLocalDb;


    CredentialsDialog(JFrame parent, Credentials credentials, FrontEnd frontEnd, Control control) {
        this.frontEnd = frontEnd;
        this.parent = parent;
        this.credentials = credentials;
        this.control = control;

        initializeComponents();
    }

    private void initializeComponents() {
        // The dialog is modal, so show() blocks until it is disposed by Storno, Save or the close
        // box.
        root = new JDialog(parent, Message.get("creds_title"), true);

        root.setLayout(new BorderLayout());

        FlowLayout statusPanelLayout = new FlowLayout();
        JPanel statusPanel = new JPanel(statusPanelLayout);
        statusPanelLayout.setHgap(20);
        statusPanelLayout.setAlignment(FlowLayout.RIGHT);

        statusPanel.add(btnStorno = new JButton(Message.get("creds_btn_storno")));
        statusPanel.add(btnSave = new JButton(Message.get("creds_btn_save")));
        root.add(statusPanel, BorderLayout.PAGE_END);

        JPanel rightPanel = new JPanel(new SpringLayout());
        rightPanel.add(btnTestLocalDb = new JButton(Message.get("creds_btn_test_local")));
        rightPanel.add(btnTestPse = new JButton(Message.get("creds_btn_test_pse")));
        rightPanel.add(btnTestCdcp = new JButton(Message.get("creds_btn_test_cdcp")));
        // The three test buttons are stacked in a single column.
        GridUtils.makeCompactGrid(rightPanel, 3,1,10,10,10,10);
        root.add(rightPanel, BorderLayout.EAST);

        // center upper panel - left side
        JPanel leftPanel = new JPanel(new SpringLayout());
        // The empty corner label turns the first row into a header. The twelve cells fill four
        // rows of three in the order they are added, giving CDCP, PSE and local DB rows, and this
        // must match the 4, 3 passed to makeCompactGrid.
        leftPanel.add(new JLabel());
        leftPanel.add(new JLabel(Message.get("creds_lbl_user")));
        leftPanel.add(new JLabel(Message.get("creds_lbl_pass")));
        leftPanel.add(new JLabel(Message.get("info_cdcp")));
        leftPanel.add(usernameCdcp = createTextField());
        leftPanel.add(passwordCdcp = createPasswordField());
        leftPanel.add(new JLabel(Message.get("info_pse")));
        leftPanel.add(usernamePse = createTextField());
        leftPanel.add(passwordPse = createPasswordField());
        leftPanel.add(new JLabel(Message.get("info_localdb")));
        leftPanel.add(usernameLocalDb = createTextField());
        leftPanel.add(passwordLocalDb = createPasswordField());


        GridUtils.makeCompactGrid(leftPanel, 4, 3,10,10,5,5);

        root.add(leftPanel, BorderLayout.WEST);

        root.pack();
        root.setResizable(false);
        root.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // listeners
        btnStorno.addActionListener(e -> root.dispose());
        btnSave.addActionListener(e -> save());
        // Each click creates a fresh ConnectionTest, whose own dialog is parented to the main
        // frame rather than this dialog.
        btnTestPse.addActionListener(e -> new ConnectionTest(parent, control).testPse());
        btnTestCdcp.addActionListener(e -> new ConnectionTest(parent, control).testCdcp());
        btnTestLocalDb.addActionListener(e -> new ConnectionTest(parent, control).testLocalDb());
    }

    void show() {
        // The fields are refilled from credentials every time the dialog opens, overwriting
        // anything typed before an earlier cancel.
        usernameLocalDb.setText(credentials.local().username());
        passwordLocalDb.setText(credentials.local().password());

        usernamePse.setText(credentials.pse().username());
        passwordPse.setText(credentials.pse().password());

        usernameCdcp.setText(credentials.cdcp().username());
        passwordCdcp.setText(credentials.cdcp().password());

        root.setLocationRelativeTo(parent);
        root.setVisible(true);
    }

    private JTextField createTextField() {
        JTextField t = new JTextField();
        // Fifteen columns fix the preferred width that pack() uses for the dialog size.
        t.setColumns(15);
        return t;
    }

    private JPasswordField createPasswordField() {
        JPasswordField t = new JPasswordField();
        t.setColumns(15);
        return t;
    }

    private void save() {
        // update() takes the values in local, PSE, CDCP order, username before password, and its
        // boolean reports success. getPassword() returns a char array, which is turned into a
        // String here.
        boolean ok = credentials.update(
                usernameLocalDb.getText(), new String(passwordLocalDb.getPassword()),
                usernamePse.getText(), new String(passwordPse.getPassword()),
                usernameCdcp.getText(), new String(passwordCdcp.getPassword()));

        // The dialog is disposed before any reporting, whether or not the update succeeded.
        root.dispose();

        if (!ok) {
            frontEnd.message(Message.of("error_credentials_save"));
        } else {
            try {
                // On success the front end gets a ConfigInfo rebuilt from the remote server
                // settings. If a setting is missing, MissingConfig is only logged and the front
                // end keeps its old info.
                frontEnd.info(control.getRemoteServers().createConfigInfo());
            } catch (MissingConfig e) {
                LOG.error("Cannot update config info in front end, missing config parameter: " + e.getMessage());
            }
        }
    }
}
