/*
 * Shows a modal username and password form and hands the entered values to ModelDb.login, then
 * waits for the result to come back asynchronously. The inner handler is registered for
 * REQUEST_USER_AUTH in the constructor and removed in windowClosed. When the login worker reaches
 * DONE, it either shows a red warning or stores the token, sets the success flag and disposes the
 * dialog. login disables the whole root pane before sending, and every exit path (validation
 * returns and the handler's finally block) re-enables it. Callers can read loginsuccessed,
 * gettoken and getusername once the dialog has closed.
 */
package org.melrafen.phdbclient.form;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.melrafen.phdbclient.modeldb.LoginApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.Response;
import org.melrafen.phdbclient.preferences.PropertyOperator;
import org.melrafen.phdbclient.utility.Utility;

/**
 * Modal login form. It sends credentials through ModelDb and closes itself when a
 * REQUEST_USER_AUTH request finishes with an accepted response.
 */
public class LoginDialog extends JDialog implements ModelDbConstants {

  /**
   * Set to true only by the handler after an accepted response, so it stays false when the user
   * cancels or closes the window.
   */
  private boolean success = false;
  /**
   * Holds the uuid from LoginApi.Response, and stays null until a login succeeds.
   */
  private String token = null;

  /**
   * Messages shown in the red label: warning1 and warning4 come from local validation, warning2
   * when the server message is "error", and warning3 for a non-200 status or a failed worker.
   */
  private final String warning1 = "Username can't be empty.";
  private final String warning2 = "Username or password was entered incorrectly.";
  private final String warning3 = "Could not access the phdb.example";
  private final String warning4 = "Password can't be empty.";

  /**
   * Used only to position the dialog relative to its owner.
   */
  private final JFrame parent_;

  /**
   * Kept in a field so the same instance that was added in the constructor can be removed in
   * windowClosed.
   */
  private RequestLoginHandler mRequestLoginHandler;

  /*
   * Interface components of Login dialog
   */
  private JLabel          username;
  private JLabel          password;
  private JLabel          warning;
  private JPanel          centerp;

  private JTextField      jtuser;
  private JPasswordField  jtpassword;

  private JButton         btnlogin;
  private JButton         btncancel;

  public static void main(String[] args) {

    final LoginDialog newdia = new LoginDialog(null, true);

    newdia.setResizable(false);
    newdia.setVisible(true);
  }

  public LoginDialog(final JFrame owner, boolean model) {
    super(owner, model);

    this.parent_ = owner;
    this.mRequestLoginHandler = new RequestLoginHandler();

    this.initcompents();

    // The handler is keyed by request type, so it reacts to state changes of REQUEST_USER_AUTH
    // requests rather than to one particular call.
    ModelDb.getInstance().addRequestPropertyChangeListener(REQUEST_USER_AUTH, this.mRequestLoginHandler);

    // Closing disposes the dialog, as a finished login does, so both end in windowClosed.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent evt) {
        super.windowClosed(evt);

        // Unregistering when the dialog is closed stops later auth requests from reaching this
        // dialog once it is gone.
        ModelDb.getInstance().removeRequestPropertyChangeListener(REQUEST_USER_AUTH, mRequestLoginHandler);
      }
    });
  }

  private void initcompents() {

    /*
     * Initilization components
     */
    username = new JLabel();
    password = new JLabel();
    warning = new JLabel();

    jtuser = new JTextField();
    jtpassword = new JPasswordField();

    btnlogin = new JButton();
    btncancel = new JButton();

    centerp = new JPanel();

    // One listener is shared by Enter in either text field and by the Login button, so all three
    // take the same validation path.
    ActionListener loginActionListener = new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        login();
      }

    };

    String usernameTxt = "";
    String passwordTxt = "";
    try {
      // If either read throws, the exception is logged and whatever was not yet assigned keeps its
      // empty default; for example, a failing password read leaves the username already filled.
      usernameTxt = Utility.decrypt(PropertyOperator.read("phdbclient.username"));
      passwordTxt = Utility.decrypt(PropertyOperator.read("phdbclient.password"));
    } catch (IOException ex) {
      Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
    }

    /*
     * Initilization ui components
     */
    username.setText("Username:");
    username.setName("username");

    password.setText("Password:");
    password.setName("password");

    warning.setForeground(Color.red);
    // A single space keeps the label's preferred height above zero, so the layout reserves its row
    // before any message appears.
    warning.setText(" ");

    jtuser.setName("jtuser");
    jtuser.addActionListener(loginActionListener);
    jtpassword.setName("jtpassword");
    jtpassword.addActionListener(loginActionListener);

    // Stored values are filled in only when ModelDb already reports a login; otherwise both fields
    // start blank.
    if (ModelDb.getInstance().isLogined()) {
      jtuser.setText(usernameTxt);
      jtpassword.setText(passwordTxt);
    }

    btnlogin.setText("Login");
    btnlogin.setName("btnlogin");

    btnlogin.addActionListener(loginActionListener);

    btncancel.setText("Cancel");
    btncancel.setName("btncancel");

    btncancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    setTitle("Login");

    // The OS name is lowercased and matched by substring, with "win" tested first; only Mac gets
    // the taller 350x220 size, and every other system gets 350x200.
    String os = System.getProperty("os.name").toLowerCase();
    if (os.indexOf("win") >= 0) {
      setPreferredSize(new Dimension(350, 200));
      setMaximumSize(new Dimension(350, 200));
    } else if (os.indexOf("mac") >= 0) {
      setPreferredSize(new Dimension(350, 220));
      setMaximumSize(new Dimension(350, 220));
    } else {
      setPreferredSize(new Dimension(350, 200));
      setMaximumSize(new Dimension(350, 200));
    }

    setLocationRelativeTo(parent_);

    /*
     * Layout components
     */
    GroupLayout layout = new GroupLayout(centerp);
    centerp.setLayout(layout);
    // Horizontally there is a 10 px margin, a column of labels, a 5 px gap, a column of fields and
    // a 10 px margin.
    layout.setHorizontalGroup(
            layout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(username)
            .addComponent(password))
            .addGap(5)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jtuser)
            .addComponent(jtpassword))
            .addGap(10, 10, 10));
    layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(username)
            .addComponent(jtuser))
            .addGap(10, 10, 10)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(password)
            .addComponent(jtpassword)));

    JPanel tmppanel1 = new JPanel();
    tmppanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

    tmppanel1.add(btnlogin);
    tmppanel1.add(btncancel);

    GroupLayout layout_ = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout_);
    layout_.setHorizontalGroup(
            layout_.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(warning)
            .addComponent(centerp)
            .addComponent(tmppanel1));
    // Vertically the order is fields panel, warning label, a fixed 60 px gap, then the
    // right-aligned button row.
    layout_.setVerticalGroup(
            layout_.createSequentialGroup()
            .addGap(10, 10, 10)
            .addComponent(centerp)
            .addGap(10, 10, 10)
            .addComponent(warning)
            .addGap(60, 60, 60)
            .addComponent(tmppanel1));

    pack();
  }

  /**
   * Disabling the root pane first blocks a second submission while a request is in flight.
   * Username is checked before password, and each failed check re-enables the pane itself. On
   * success the pane stays disabled until the handler's finally block runs.
   */
  protected void login() {
    Utility.setJComponentEnabled(this.getRootPane(), false);
    String username = jtuser.getText();
    String password = new String(jtpassword.getPassword());

    if (username == null || username.isEmpty()) {
      showErrorMessage(this.warning1);
      Utility.setJComponentEnabled(this.getRootPane(), true);
      return;
    } else if (password.isEmpty()) {
      showErrorMessage(this.warning4);
      Utility.setJComponentEnabled(this.getRootPane(), true);
      return;
    } else {
      final ModelDb api = ModelDb.getInstance();

      api.login(username, password);
    }
  }

  private void showErrorMessage(final String msg) {
    warning.setText(msg);
    warning.setVisible(true);
  }

  public boolean loginsuccessed() {
    return success;
  }

  public String gettoken() {
    return token;
  }

  /**
   * Returns the username entered in the dialog.
   */
  public String getusername() {
    return jtuser.getText();
  }

  /**
   * Processes only the "state" property reaching DONE and ignores every other event. It expects
   * the event source to be a LoginApi.
   */
  private class RequestLoginHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String propertyName = evt.getPropertyName();
      Object nv = evt.getNewValue();

      if ("state".equals(propertyName)) {

        if (SwingWorker.StateValue.DONE.equals(nv)) {
          LoginApi request = (LoginApi) evt.getSource();
          try {
            // The worker is already DONE here, so get returns without waiting or throws
            // ExecutionException if the request failed.
            Response res = request.get();
            // The status is checked before the message, and the cast to LoginApi.Response happens
            // only after both checks pass.
            if (res.getStatusCode() != 200) {
              showErrorMessage(warning3);
              return;
            }
            if ("error".equals(res.getMessage())) {
              showErrorMessage(warning2);
              return;
            }
            LoginApi.Response loginRes = (LoginApi.Response) res;
            LoginDialog.this.token = loginRes.getUuid();
            success = true;
            warning.setVisible(false);
            // Disposing fires windowClosed, which unregisters this handler.
            dispose();
          } catch (InterruptedException ex) {
          } catch (ExecutionException ex) {
            showErrorMessage(warning3);
            ex.printStackTrace();
            /*
             * executed Login@ModelDb action, failure
             */
          } finally {
            // Runs on every branch, including the early returns and the successful dispose, so the
            // controls are never left disabled.
            Utility.setJComponentEnabled(getRootPane(), true);
          }
        }
      }
    }
  }
}
