/*
 * The Swing main window front end. It shows an info panel of endpoints and the working directory
 * on top, a scrolling log of messages in the middle, and a bottom row of status labels for the
 * service and its four feeds. Messages arrive through message() and are appended to a capped list
 * that is shown as one text block. Any Event attached to a message is applied on the Swing thread
 * to grey or light a status label and to switch the Start, Stop and Settings menus. Menu actions
 * send ControlCommand values to Control, open the credentials dialog or start a connection test.
 * Closing the window goes through the two-step exit().
 */
package cz.px.ks.ui.gui;

import cz.px.ks.config.Credentials;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainWindow implements FrontEnd {

    private static final Logger LOG = LogManager.getLogger(MainWindow.class);
    private final Control control;
    /**
     * The dialog is built once in the constructor and reused, so every password setup opening
     * shows the same dialog refilled from credentials.
     */
    private final CredentialsDialog credentialsDialog;

    private final JFrame frame;
    private Font statusFont;

    private JLabel ksLabel;
    private JLabel cdcpFeedPublic;
    private JLabel cdcpFeedPrivate;
    private JLabel pseFeedPublic;
    private JLabel pseFeedPrivate;

    private JLabel wrkDirLabel;
    private JLabel dbLabel;
    private JLabel serverPseLabel;
    private JLabel serverCdcpLabel;

    private JTextArea logTextArea;

    /**
     * Menu items are created with bundle texts during field initialisation, which runs before the
     * constructor body, so initializeComponents can wire them.
     */
    private final JMenuItem menuStart = new JMenuItem(Message.get("menu_start"));
    private final JMenuItem menuStop = new JMenuItem(Message.get("menu_stop"));
    private final JMenuItem menuExit = new JMenuItem(Message.get("menu_exit"));
    private final JMenuItem menuSetPassword = new JMenuItem(Message.get("menu_pwdsetup"));
    private final JMenuItem menuTestCdcp = new JMenuItem(Message.get("creds_btn_test_cdcp"));
    private final JMenuItem menuTestPse = new JMenuItem(Message.get("creds_btn_test_pse"));
    private final JMenuItem menuTestLocalDb = new JMenuItem(Message.get("creds_btn_test_local"));
    private final JMenu menuSettings = new JMenu(Message.get("menu_settings"));

    /**
     * This is the shared message history, locked in addMessage so that calls from different
     * threads don't interleave. The 200 is only an initial capacity; addMessage caps the list at
     * 100 lines.
     */
    private final ArrayList<String> messages = new ArrayList<>(200);

    public MainWindow(Control control, Credentials credentials) {
        this.control = control;

        frame = new JFrame(Message.get("title"));
        // Closing the window does nothing by itself; the windowClosing listener routes it to
        // exit(), which first asks the control to terminate.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setLocation(100, 100);
        frame.setSize(800, 600);

        initializeComponents(frame.getContentPane());

        credentialsDialog = new CredentialsDialog(frame, credentials, this, control);
    }

    @Override
    public void status() {

    }

    @Override
    public void info(ConfigInfo info) {
        serverPseLabel.setText(info.pseEndpoint);
        serverCdcpLabel.setText(info.cdcpEndpoint);
        dbLabel.setText(info.dbServerUrl);
        wrkDirLabel.setText(info.workingDirectory);

        // log the info as well
        LOG.info("CDCP server: " + info.cdcpEndpoint);
        LOG.info("PSE server: " + info.pseEndpoint);
        LOG.info("Local DB: " + info.dbServerUrl);
        LOG.info("Working directory: " + info.workingDirectory);
    }

    @Override
    public void message(Message message) {
        // The log text is updated for every message, including those that carry an event.
        addMessage(message.shortFormat());
        if (message.associatedEvent != null) {
            // Status labels and menus are changed only on the Swing event thread.
            SwingUtilities.invokeLater(() -> event(message.associatedEvent));
        }
    }

    @Override
    public void show() {
        frame.setVisible(true);
    }

    /**
     * Example: with 100 lines held, the 101st is appended and the oldest removed, leaving 100. The
     * joined snapshot is built inside the lock, and the whole text area is replaced on the Swing
     * thread, so each setText carries every line still kept.
     */
    private void addMessage(String message) {
        String text;
        final int MAX_MESSAGES_IN_WINDOW = 100;
        synchronized (messages) {
            messages.add(message);
            if (messages.size() > MAX_MESSAGES_IN_WINDOW) {
                messages.remove(0);
            }
            text = String.join("\n", messages);
        }
        SwingUtilities.invokeLater(() -> logTextArea.setText(text));
    }

    private void initializeComponents(Container root) {
        root.setLayout(new BorderLayout());

        // This must be set before the status labels below are created, since createStatusLabel
        // reads it.
        statusFont = new Font("Dialog", Font.PLAIN, 16);

        { // status panel on bottom
            FlowLayout statusPanelLayout = new FlowLayout();
            JPanel statusPanel = new JPanel(statusPanelLayout);
            statusPanelLayout.setHgap(10);
            statusPanelLayout.setAlignment(FlowLayout.LEFT);

            // Status labels start disabled, shown greyed, until a STARTED event arrives for their
            // source.
            statusPanel.add(ksLabel = createStatusLabel("KS"));
            statusPanel.add(cdcpFeedPublic = createStatusLabel("10(CDCP)"));
            statusPanel.add(cdcpFeedPrivate = createStatusLabel("20(CDCP)"));
            statusPanel.add(pseFeedPublic = createStatusLabel("10(PSE)"));
            statusPanel.add(pseFeedPrivate = createStatusLabel("20(PSE)"));

            statusPanel.setBorder(new LineBorder(Color.BLACK));
            root.add(statusPanel, BorderLayout.PAGE_END);
        }

        { // info panel on top
            JPanel infoPanel = new JPanel(new SpringLayout());

            infoPanel.add(new JLabel(Message.get("info_wrkdir"), SwingConstants.TRAILING));
            infoPanel.add(wrkDirLabel = new JLabel(""));

            infoPanel.add(new JLabel(Message.get("info_cdcp"), SwingConstants.TRAILING));
            infoPanel.add(serverCdcpLabel = new JLabel(""));

            infoPanel.add(new JLabel(Message.get("info_pse"), SwingConstants.TRAILING));
            infoPanel.add(serverPseLabel = new JLabel(""));

            infoPanel.add(new JLabel(Message.get("info_localdb"), SwingConstants.TRAILING));
            infoPanel.add(dbLabel = new JLabel(""));
            GridUtils.makeCompactGrid(infoPanel, 4,2,10,10, 10,5);

            root.add(infoPanel, BorderLayout.PAGE_START);
        }

        { // big section in the middle - just scrollable text area
            JScrollPane centralPanel = new JScrollPane();
            centralPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            centralPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            logTextArea = new JTextArea();
            logTextArea.setColumns(200);
            logTextArea.setRows(100);
            logTextArea.setTabSize(4);
            logTextArea.setFocusable(false);
            centralPanel.setViewportView(logTextArea);

            root.add(centralPanel, BorderLayout.CENTER);
        }

        {
            JMenuBar menuBar = new JMenuBar();

            JMenu menu = new JMenu(Message.get("menu_system"));
            menuBar.add(menu);

            menuStart.addActionListener(l -> start());
            menu.add(menuStart);
            menuStop.addActionListener(l -> stop());
            // Stop stays disabled until a KS STARTING or STARTED event enables it.
            menuStop.setEnabled(false);
            menu.add(menuStop);
            menu.add(new JSeparator());

            menuExit.addActionListener(l -> exit());
            menu.add(menuExit);


            menu = menuSettings;
            menuBar.add(menu);

            menuSetPassword.addActionListener(l -> pwdSetup());
            menu.add(menuSetPassword);

            menu.add(new JSeparator());
            menuTestCdcp.addActionListener(l -> new ConnectionTest(frame, control).testCdcp());
            menu.add(menuTestCdcp);
            menuTestLocalDb.addActionListener(l -> new ConnectionTest(frame, control).testLocalDb());
            menu.add(menuTestPse);
            menu.add(menuTestLocalDb);
            menuTestPse.addActionListener(l -> new ConnectionTest(frame, control).testPse());

            frame.setJMenuBar(menuBar);
        }

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                exit();
            }
        });

        Image ico = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/pxe_inv_48.png"));
        frame.setIconImage(ico);
    }

    private JLabel createStatusLabel(String text) {
        JLabel l = new JLabel(text);
        l.setEnabled(false);
        l.setFont(statusFont);
        return l;
    }

    private void event(Event e) {
        // This is a placeholder: every EventSource value maps to one of the five status labels
        // below, so it is always replaced.
        JLabel l = new JLabel();

        if (e.source == EventSource.KS) {
            l = ksLabel;
        } else {
            switch (e.source) {
                case PSE_PUBLIC: l = pseFeedPublic; break;
                case PSE_PRIVATE: l = pseFeedPrivate; break;
                case CDCP_PUBLIC: l = cdcpFeedPublic; break;
                case CDCP_PRIVATE: l = cdcpFeedPrivate; break;
            }
        }

        // Only STARTED lights the label; STARTING, STOPPING and STOPPED all grey it.
        l.setEnabled(e.action == EventAction.STARTED);

        if (e.source == EventSource.KS) {
            switch (e.action) {
                // There is no break here, so STARTING falls through to STARTED and Stop becomes
                // usable while starting. Start and Settings stay off until STOPPED arrives, and
                // STOPPING changes no menu.
                case STARTING: {
                    menuStart.setEnabled(false);
                    menuSettings.setEnabled(false);
                }
                case STARTED: {
                    menuStop.setEnabled(true);
                } break;
                case STOPPED: {
                    menuStart.setEnabled(true);
                    menuStop.setEnabled(false);
                    menuSettings.setEnabled(true);
                } break;
            }
        }
    }

    private void start() {
        // Start is disabled at once so a second click cannot queue another START_KS; only a KS
        // STOPPED event enables it again.
        menuStart.setEnabled(false);
        control.putCommand(ControlCommand.START_KS);
    }

    private void stop() {
        // The menus change only when the resulting events arrive through message().
        control.putCommand(ControlCommand.STOP_KS);
    }

    private void pwdSetup() {
        credentialsDialog.show();
    }

    /**
     * The first exit() call sets this, so the next call ends the JVM.
     */
    private boolean forced = false;

    private void exit() {
        // The first call sends TERMINATE and relabels the Exit item. Any later call, from the menu
        // or the close box, calls System.exit(0) without waiting; since that call never returns,
        // the lines below run only on the first call.
        if (forced) {
            LOG.info("Forced exit");
            System.exit(0);
        }
        control.putCommand(ControlCommand.TERMINATE);
        menuExit.setText(Message.get("menu_forced_exit"));
        forced = true;
    }

}
