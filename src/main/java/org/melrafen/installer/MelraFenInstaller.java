/*
 * Drives a wizard-style frame whose right side is a card stack of welcome, choose-directory,
 * download and close panes, with Back, Next, Cancel and Close buttons below. Moving between cards
 * fires a "card" property change, which goes both to this frame's own listener, which sets button
 * visibility, and to every pane. Closing the window pauses the download and asks for confirmation
 * unless the close pane is showing, and a closed window ends the JVM. The Close button can start
 * the installed application on macOS or Windows before exiting.
 */
package org.melrafen.installer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.installer.form.ChooseDirectoryPane;
import org.melrafen.installer.form.ClosePane;
import org.melrafen.installer.form.DownloadFilePane;
import org.melrafen.installer.form.InstallerWindow;
import org.melrafen.installer.form.WelcomePane;
import org.melrafen.installer.garuda.Communicator;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.installer.properties.SystemProperty;
import org.melrafen.installer.resources.Resources;
import org.melrafen.installer.utility.FileUtils;

public class MelraFenInstaller extends JFrame implements ActionListener, Runnable {
	public static final String WINDOW_WELCOME = "pd-installer.window.welcome";
	public static final String WINDOW_CHOOSE = "pd-installer.window.choose";
	public static final String WINDOW_DOWNLOAD = "pd-installer.window.download";
	public static final String WINDOW_CLOSE = "pd-installer.window.close";

	private WelcomePane welcomePane;
	private ChooseDirectoryPane chooseDirPane;
	private DownloadFilePane downloadFilePane;
	private ClosePane closePane;

	private JButton backBtn;
	private JButton nextBtn;
	private JButton cancelBtn;
	private JButton closeBtn;

	private CardLayout contentLayout;
	private JPanel contentPane;

	/**
	 * Failures from its initialize are only logged, so the installer still opens when that
	 * connection cannot be set up.
	 */
	private final Communicator communicator;
	
	public MelraFenInstaller() {
		// set the application icon
		ImageIcon icon = new ImageIcon();
		// The icon is read from the classpath and re-encoded as PNG bytes; on an IOException the
		// frame keeps an empty ImageIcon.
		try {
			String src = "/resources/image/icon32x32.png";
			BufferedImage bitmap = ImageIO.read(getClass().getResource(src));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(bitmap, "PNG", bytes);
			icon = new ImageIcon(bytes.toByteArray());
		} catch (IOException ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
		setIconImage(icon.getImage());

		// initialize
		communicator = new Communicator();
		try {
			communicator.initialize();
		} catch (GarudaConnectionNotInitializedException ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
		} catch (BackendAlreadyInitializedException ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				Log.d(getClass().getName(), "windowClosing");
				// The download is paused while the dialog is open, then cancelled on Yes or
				// resumed on No.
				downloadFilePane.pauseDownload();

				// check_close_option
				Component c = getActivatedCardComponent();
				// No confirmation is asked once the close pane is the visible card.
				if (c instanceof ClosePane) {
					dispose();
				} else {
					int answer = JOptionPane.showConfirmDialog(MelraFenInstaller.this, "Are you sure that you want to quit the MelraFen Installation", "MelraFen Installer", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (answer == JOptionPane.YES_OPTION) {
						downloadFilePane.cancelDownload();
						dispose();
					} else {
						downloadFilePane.resumeDownload();
					}
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				Log.d(getClass().getName(), "windowClosed");
				// Disposing the frame from either branch above leads here, which ends the process.
				System.exit(0);
			}
		});

		initComponents();

		// check OS
		if (SystemProperty.isWinOS() || SystemProperty.isOtherOS()) {
			// Removing the pane from the card container makes Next and Back skip it, so on these
			// systems the wizard goes straight from welcome to download.
			contentPane.remove(chooseDirPane);
		}

		addPropertyChangeListener(cardComponentChangeListener);
		addPropertyChangeListener(welcomePane);
		addPropertyChangeListener(chooseDirPane);
		addPropertyChangeListener(downloadFilePane);
		addPropertyChangeListener(closePane);

		Component c = getActivatedCardComponent();
		// An initial event with a null old value lets the listeners set themselves up for the
		// first visible card, which is the welcome pane after initComponents.
		firePropertyChange("card", null, c);
	}

	private void initComponents() {
		// setting main window
		setSize(new Dimension(700, 500));
		setPreferredSize(new Dimension(700, 500));
		setMinimumSize(new Dimension(700, 500));
		setResizable(false);
		// Closing is left to the windowClosing handler alone, so the frame stays open until that
		// handler calls dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// content part
		welcomePane = new WelcomePane();
		chooseDirPane = new ChooseDirectoryPane();
		downloadFilePane = new DownloadFilePane();
		closePane = new ClosePane();

		JPanel advertisePane = new JPanel();

		URL imageURL = Resources.class.getResource("splash.png");
		ImageIcon labelImg = new ImageIcon(imageURL);
		JLabel label = new JLabel(labelImg);
		advertisePane.add(label);

		contentPane = new JPanel();
		contentLayout = new CardLayout();
		contentPane.setLayout(contentLayout);
		// cardComponentChange, getCardComponent and fatalError match panes by Component.getName(),
		// which CardLayout does not set from these keys, so each pane's own name has to equal its
		// constant.
		contentPane.add(welcomePane, WINDOW_WELCOME);
		contentPane.add(chooseDirPane, WINDOW_CHOOSE);
		contentPane.add(downloadFilePane, WINDOW_DOWNLOAD);
		contentPane.add(closePane, WINDOW_CLOSE);

		JPanel mainPane = new JPanel();
		BoxLayout mainPaneLayout = new BoxLayout(mainPane, BoxLayout.X_AXIS);
		mainPane.setLayout(mainPaneLayout);
		mainPane.add(advertisePane);
		mainPane.add(contentPane);

		// button
		JPanel btnPane = new JPanel();
		FlowLayout layout = new FlowLayout();
		layout.setAlignment(FlowLayout.RIGHT);
		btnPane.setLayout(layout);

		backBtn = new JButton("< Back");
		backBtn.addActionListener(this);
		backBtn.setActionCommand("BACK");

		nextBtn = new JButton("Next >");
		nextBtn.addActionListener(this);
		nextBtn.setActionCommand("NEXT");

		cancelBtn = new JButton("Cancel");
		cancelBtn.addActionListener(this);
		cancelBtn.setActionCommand("CANCEL");
		
		closeBtn = new JButton("Close");
		closeBtn.addActionListener(this);
		closeBtn.setActionCommand("CLOSE");

		btnPane.add(backBtn);
		btnPane.add(nextBtn);
		btnPane.add(cancelBtn);
		btnPane.add(closeBtn);

		// add componenets.
		getContentPane().add(mainPane, BorderLayout.CENTER);
		getContentPane().add(btnPane, BorderLayout.PAGE_END);

		pack();
	}

	@Override
	public void run() {
		setVisible(true);
	}

	public void setNextButtonEnabled(boolean b) {
		nextBtn.setEnabled(b);
	}

	public void nextButtonEnabled(boolean b) {
		nextBtn.setEnabled(b);
	}

	public void cancelButtonVisible(boolean b) {
		cancelBtn.setVisible(b);
	}

	public void cancelButtonEnabled(boolean b) {
		cancelBtn.setEnabled(b);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if (cmd.equals("BACK")) {
			backActionPerformed(evt);
		} else if (cmd.equals("NEXT")) {
			nextActionPerformed(evt);
		} else if (cmd.equals("CANCEL")) {
			cancelActionPerformed(evt);
		} else if (cmd.equals("CLOSE")) {
			closeActionPerformed(evt);
		}
	}

	private void nextActionPerformed(ActionEvent evt) {
		Component oldValue = getActivatedCardComponent();
		// CardLayout.next wraps from the last card to the first; cardComponentChange hides Next on
		// the close pane, so that wrap is not reached by clicking.
		contentLayout.next(contentPane);
		Component newValue = getActivatedCardComponent();

		// firePropertyChange sends nothing when the old and new values are equal and non-null, as
		// with a single card.
		firePropertyChange("card", oldValue, newValue);
	}

	private void backActionPerformed(ActionEvent evt) {
		Component oldValue = getActivatedCardComponent();
		// previous wraps from the first card to the last; Back is hidden on the welcome card.
		contentLayout.previous(contentPane);
		Component newValue = getActivatedCardComponent();

		firePropertyChange("card", oldValue, newValue);
	}

	private void closeActionPerformed(ActionEvent evt) {
		String[] launchCommand = null;

		File appDir = downloadFilePane.getApplicationDir();
		// With no application directory, or one that does not exist, the installer just exits.
		if (appDir == null || !appDir.exists()) {
			close();
			return;
		}

		File executionFile = null;

		// launch the installed application
		if (closePane.isLaunchAfterInstallation() && closePane.isVisible()) {
			if (SystemProperty.isMacOS()) {
				List<File> foundFiles = FileUtils.find(appDir, "MelraFen.app", 3);
				if (!foundFiles.isEmpty()) {
					// The first match is used when the search finds several.
					executionFile = foundFiles.get(0);
					launchCommand = new String[] { "open", executionFile.getAbsolutePath() };
				}
			} else if (SystemProperty.isWinOS()) {
				List<File> foundFiles = FileUtils.find(appDir, "melrafen.exe", 4);
				if (!foundFiles.isEmpty()) {
					executionFile = foundFiles.get(0);
					launchCommand = new String[] { "cmd", "/c", executionFile.getAbsolutePath() };
				}
			}
		}

		if (launchCommand != null && executionFile != null && executionFile.exists()) {
			Runtime r = Runtime.getRuntime();
			try {
				// exec returns without waiting for the launched program, and a failure to start it
				// is only logged before exiting.
				r.exec(launchCommand);
			} catch (IOException ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
			}
		}
		
		close();
	}

	private void cancelActionPerformed(ActionEvent evt) {
		close();
	}

	private final PropertyChangeListener cardComponentChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			cardComponentChange(evt);
		}
	};

	private void cardComponentChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		if (!"card".equals(propertyName)) {
			return;
		}

		// The new value must be a non-null Component; its name selects which buttons are shown.
		String windowName = ((Component) evt.getNewValue()).getName();
		if (WINDOW_WELCOME.equals(windowName)) {
			nextBtn.setVisible(true);
			backBtn.setVisible(false);
			cancelBtn.setVisible(true);
			closeBtn.setVisible(false);
		} else if (WINDOW_CHOOSE.equals(windowName)) {
			nextBtn.setVisible(true);
			backBtn.setVisible(true);
			cancelBtn.setVisible(true);
			closeBtn.setVisible(false);
		} else if (WINDOW_DOWNLOAD.equals(windowName)) {
			nextBtn.setVisible(true);
			backBtn.setVisible(false);
			cancelBtn.setVisible(true);
			closeBtn.setVisible(false);
			// Next starts disabled on the download card and stays so until setNextButtonEnabled or
			// nextButtonEnabled turns it back on.
			nextBtn.setEnabled(false);
		} else if (WINDOW_CLOSE.equals(windowName)) {
			nextBtn.setVisible(false);
			backBtn.setVisible(false);
			cancelBtn.setVisible(false);
			closeBtn.setVisible(true);
		}
	}

	public void close() {
		WindowEvent wev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		// System.exit runs right after posting, without waiting for the queued closing event to be
		// handled.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
		System.exit(0);
	}

	public Component getActivatedCardComponent() {
		// CardLayout hides every card but the current one, so the first visible child is the
		// active card; the result is null when none is visible.
		for (Component c : contentPane.getComponents()) {
			if (c.isVisible()) {
				return c;
			}
		}
		return null;
	}

	public Component getCardComponent(String name) {
		for (Component c : contentPane.getComponents()) {
			// Returns the first child whose name equals the given one, or null.
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	public void fatalError(String msg, String title, int errorCode) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
		// The visible card must implement InstallerWindow; it receives the error code before the
		// switch.
		InstallerWindow oldValue = (InstallerWindow) getActivatedCardComponent();
		oldValue.setParameter(InstallerWindow.KEY_ERROR_CODE, errorCode);

		// change 'Close' Pane.
		Component newValue = closePane;
		// The event is fired before show, so listeners run while the old pane is still the visible
		// card.
		firePropertyChange("card", oldValue, newValue);
		contentLayout.show(contentPane, newValue.getName());
	}

}
