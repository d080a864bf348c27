/*
 * Shows the upload form as a modal dialog over the main client window and reacts when the post
 * request finishes. The constructor that takes an id and version sets up an update of that model,
 * and the other sets up a new registration. Both build an UploadPane and register a handler for
 * POST_MY_MODEL with the ModelDb singleton. When the post reaches DONE, the handler reports the
 * outcome, registers a one-shot listener for REQUEST_MY_MODEL_LIST, asks for a fresh model list
 * and closes the dialog. When the list arrives, that listener selects the uploaded model's row in
 * the parent and then removes itself.
 */
package org.melrafen.phdbclient.form;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.melrafen.phdbclient.modeldb.GetModelListApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.PostMyModelApi;
import org.melrafen.phdbclient.modeldb.Response;
import org.melrafen.phdbclient.preferences.SystemProperty;

public class UploadWindow extends JDialog implements ModelDbConstants {

	/**
	 * The main window, used to centre the dialog and to select the uploaded model's row and set
	 * its version after the list refresh.
	 */
	private final PHDBClient mParent;

	private UploadPane mContentPane;
	// アップロード完了時のハンドラ
	private PropertyChangeListener mRequestHandler = null;

	/**
	 * Listener for the model list refresh; it is set when a post completes and cleared after it
	 * fires once.
	 */
	private PropertyChangeListener mCallback = null;

	private String mId;

	private String mVersion;

	private boolean mIsRegistration;

	public UploadWindow(PHDBClient parent, String title) {
		super(parent, title, true);
		mParent = parent;
		mId = null;
		mVersion = null;
		mIsRegistration = true;
		initComponents();
	}

	public UploadWindow(PHDBClient parent, String title, String id, String version) {
		super(parent, title, true);
		mParent = parent;
		mId = id;
		mVersion = version;
		mIsRegistration = false;
		initComponents();
	}

	private void initComponents() {

		Dimension dim;
		if (SystemProperty.isWinOS()) {
			dim = new Dimension(585, 760);
		} else if (SystemProperty.isMacOS()) {
			dim = new Dimension(550, 780);
		} else {
			dim = new Dimension(585, 780);
		}

		setResizable(false);
		setMinimumSize(dim);
		setMaximumSize(dim);
		setPreferredSize(dim);
		setSize(dim);
		setLocationRelativeTo(mParent);
		// Closing from the title bar goes through close, so the POST_MY_MODEL handler is
		// unregistered from the singleton along with the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		mContentPane = new UploadPane(mIsRegistration, mId, mVersion);

		mRequestHandler = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				Object newValue = evt.getNewValue();
				// Only the change to DONE matters; other state and property events from the
				// request are ignored.
				if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(newValue)) {

					try {
						PostMyModelApi request = (PostMyModelApi) evt.getSource();
						// The worker has finished here, so get returns its result without waiting;
						// a result with an error becomes an exception so that it reaches the catch
						// block below.
						Response res = request.get();
						if (res.hasError()) {
							throw new Exception("Application Error : " + res.getMessage());
						}

						PostMyModelApi.Response response = (PostMyModelApi.Response)res;
						final String dbId = response.getId();
						final String version = response.getVersion();

						final File modelFile = request.getModelFile();
						final boolean isRegistration = request.isRegistration();
						String message = "";
						String title = "";
						if (!res.hasError()) {
							if (isRegistration) {
								message = String.format("Uploaded a model file \"%s\" to PH Database",modelFile.getName());
								title = "Upload Model File";
							} else {
								message = String.format("Updated a Information of the model.");
								title = "Update Model File";
							}
						} else {
							showErrorMessage("Server Error has occurred.", "ERROR");
						}

						//モデルリスト更新
						ModelDb modelDbApi = ModelDb.getInstance();
						//モデルリストのonsuccessコールバック
						mCallback = new PropertyChangeListener() {
							@Override
							public void propertyChange(PropertyChangeEvent callbackEvent) {
								String propertyName = callbackEvent.getPropertyName();
								Object newValue = callbackEvent.getNewValue();
								if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(newValue)) {
									try {
										GetModelListApi request = (GetModelListApi)callbackEvent.getSource();
										Response res = request.get();
										// The row is only selected when the list request returned
										// status 200 and its message is not "error"; other
										// outcomes and exceptions are dropped without a message.
										if(res.getStatusCode() == 200 && !"error".equals(res.getMessage())){
											mParent.setSelectedRowAt(dbId, version);
											mParent.setVersionAt(mId, version);
										}

									} catch (Exception e) {
									}
									//callback削除
									ModelDb modelDbApi = ModelDb.getInstance();
									// Removing the listener after its first DONE event keeps later
									// list refreshes from selecting this model again.
									modelDbApi.removeRequestPropertyChangeListener(REQUEST_MY_MODEL_LIST, mCallback);
									mCallback = null;
								}
							}
						};
						modelDbApi.addRequestPropertyChangeListener(REQUEST_MY_MODEL_LIST, mCallback);
						//リスト更新
						modelDbApi.requestMyModelList();
						// The message dialog is modal, so the window closes only after the user
						// dismisses it.
						showMessage(message, title);
					} catch (Exception e) {
						showErrorMessage("Error : " + e.getMessage(), "ERROR");
						e.printStackTrace();
					}

					// The dialog closes after both success and failure, and closing also
					// unregisters this handler.
					close();
				}
			}
		};
		// The handler is registered on the shared ModelDb instance, so close must remove it or it
		// would outlive the dialog.
		ModelDb.getInstance().addRequestPropertyChangeListener(POST_MY_MODEL, mRequestHandler);
		mContentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		setContentPane(mContentPane);
		pack();
	}

	private void showMessage(String msg, String titile) {
		JOptionPane.showMessageDialog(this, msg, titile, JOptionPane.INFORMATION_MESSAGE);
	}

	private void showErrorMessage(String msg, String title) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	public void setUploadFile(File f) {
		mContentPane.setSelectedUploadFile(f);
	}

	/**
	 * 登録画面を閉じる。
	 */
	public void close() {
		ModelDb.getInstance().removeRequestPropertyChangeListener(POST_MY_MODEL, mRequestHandler);

		setVisible(false);
		dispose();
	}
}
