/*
 * Installer page that, once shown as the current card, starts a Downloader for the path chosen on
 * the previous page and turns its property-change events into label text and progress bar values.
 * Events are dispatched by name: connection details start a half-second timer, byte counts feed
 * two atomic counters that the timer turns into a rate and a download percentage, copied-file
 * events advance the last stretch of the bar, and finish or error events hand control back to the
 * parent MelraFenInstaller through its button and fatalError calls. The download fills 0 to 90
 * percent of the bar and, on macOS, file copying fills 90 to 100. Pause, resume and cancel forward
 * to the current Downloader when one exists.
 */
package org.melrafen.installer.form;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.melrafen.installer.MelraFenInstaller;
import org.melrafen.installer.exception.AlreadyInstalledException;
import org.melrafen.installer.exception.SupportException;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.installer.properties.SystemProperty;
import org.melrafen.installer.thread.Downloader;

/**
 * Downloads and installs MelraFen, showing the download size,
 * transfer rate and installation progress.
 */
public class DownloadFilePane extends InstallerWindow{
    /**
     * Daemon timer created on connection establishment; it samples the counters every 500 ms and
     * is cancelled on connection close.
     */
    private Timer timer;
    private Downloader downloader;
    /**
     * Bytes received so far; it only grows and drives the 0 to 90 percent span of the bar. Both
     * counters are created in onConnectionEstablished, so received_progress events must arrive
     * after connection_establish.
     */
    private AtomicInteger totalDownloadSize;
    /**
     * Bytes received since the last timer tick; the timer reads and zeroes it, so each reading
     * covers one 500 ms interval.
     */
    private AtomicInteger readSize;

    /**
     * Count of copied_file events handled on macOS, starting at zero with the pane; divided by the
     * reported total it fills the last 10 percent.
     */
    private int numberOfCopiedFiles = 0;

    /**
     * Set from the card-change event source; the handlers below call it, so they need the pane to
     * have been shown first.
     */
    MelraFenInstaller parent;

    public DownloadFilePane() {
        downloader = null;
        parent = null;

        initComponents();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt){
        String propertyName = evt.getPropertyName();
        // Reacts only when this instance becomes the shown card; each such event builds and starts
        // a new Downloader.
        if(!"card".equals(propertyName)
                || !equals(evt.getNewValue()))
            return;

        parent = (MelraFenInstaller) evt.getSource();

        // The old value must be the page shown before; its KEY_INSTALLATION_PATH parameter
        // supplies the target, and a page without that key yields null.
        InstallerWindow previousWindow = (InstallerWindow) evt.getOldValue();
        String installationPath = (String)
                previousWindow.getParameter(ChooseDirectoryPane.KEY_INSTALLATION_PATH);
        downloader = new Downloader();
        downloader.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pce) {
                String propertyName = pce.getPropertyName();
                // [1] Connection Establishment
                if(propertyName.equals("connection_establish")){
                    onConnectionEstablished((Map<String,Object>) pce.getNewValue());
                }
                else if(propertyName.equals("error")){
                    // An error event carries an array of message then exception; the exception's
                    // cause decides whether it counts as already installed.
                    Object [] data = (Object[]) pce.getNewValue();
                    Throwable exception = (Throwable) data[1];
                    Throwable throwable = null;
                    if(exception != null){
                        throwable = exception.getCause();
                    }

                    // Cancellation is tested on the exception itself, already-installed on its
                    // cause, so a wrapped AlreadyInstalledException leads to an information dialog
                    // and then the normal finished state.
                    if(exception instanceof CancellationException){
                        onErrorOccured("Installation has been cancelled.", throwable);
                    }
                    else if(throwable instanceof AlreadyInstalledException){
                        JOptionPane.showMessageDialog(parent,
                                "MelraFen was already installed.", "",
                                JOptionPane.INFORMATION_MESSAGE);
                        onInstallationFinished(null);
                    }
                    else{
                        // Any other error shows the message taken from the event array, not the
                        // exception's own message.
                        onErrorOccured((String) data[0], exception);
                    }
                }
                else if(propertyName.equals("received_progress")){
                    onReceivedProgress((Map<String, Object>) pce.getNewValue());
                }
                else if(propertyName.equals("connection_close")){
                    onConnectionClose();
                }
                else if(propertyName.equals("copied_file")){
                    onCopiedFile((Map<String, Object>) pce.getNewValue());
                }
                else if(propertyName.equals("execute_installer")){
                    onInstallerStarted();
                }
                 else if(propertyName.equals("instrallation_finish")){
                    onInstallationFinished((File) pce.getNewValue());
                }
            }
        });

        // The path is handed over before tracking is enabled and the download is started.
        downloader.setInstallationPath(installationPath);
        try {
            downloader.setTrackEnabled(true);
            downloader.start();
        }
        catch (SupportException ex) {
            Log.e(getClass().getName(),ex.getMessage(),ex);
            String lineSeparator = System.getProperty("line.separator");
            String msg = "A fatal error occurred during installation. " +
                    lineSeparator + ex.getMessage();
            parent.fatalError(msg,"ERROR", ERROR_WHEN_DOWNLOADING_FILE);
            if(downloader != null)
                downloader.cancel();
        }
    }

    /**
     * Fills the labels from the connection map: content-length becomes the total bytes text, which
     * the timer later parses as an int, and filename the file name.
     */
    public void onConnectionEstablished(Map<String, Object> params) {
        // message : Getting Connection
        lbl_StatusMessage.setText("connection established");

        // byte : getting Dowload file size
        txt_TotalBytesContent.setText(String.valueOf(params.get("content-length")));

        // unit : KB/Sec
        lbl_TransferRateContent.setText("0");

        // file name
        lbl_FileName.setText((String) params.get("filename"));

        // measure transfer rate
        totalDownloadSize = new AtomicInteger(0);
        readSize = new AtomicInteger(0);
        // Daemon timer, so it does not keep the JVM alive; it first fires after 500 ms and then
        // every 500 ms.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // KB
                if (readSize.get() != 0) {
                    // Shows bytes of the last interval divided by 1000, e.g. 250000 bytes shows
                    // 250; an empty interval leaves the previous figure in place.
                    lbl_TransferRateContent
                            .setText(String.valueOf(readSize.get() / 1000));
                }
                // Zeroing here is what lets the wait in onConnectionClose end once the last
                // interval has been sampled.
                readSize.set(0);

                // message : downloading...
                lbl_StatusMessage.setText("downloading... "
                        + totalDownloadSize + "/"
                        + txt_TotalBytesContent.getText());
                // Download fills up to 90 percent: 45000 of 100000 bytes gives 0.45 * 90 = 40.5,
                // shown as 40.
                double percent = ((double) totalDownloadSize.get()
                        / (double) Integer.parseInt(txt_TotalBytesContent
                                .getText())) * 90;
                progressBar.setValue((int) percent);
                Log.d(getClass().getName(),lbl_TransferRateContent.getText());
            }
        }, 500, 500);
    }

    /**
     * Blocks the calling thread until the timer has zeroed the last interval, then shows a zero
     * rate and stops the timer; requires onConnectionEstablished to have run first.
     */
    private void onConnectionClose() {
        // wait until the timer has reset the bytes read in the last interval
        while(readSize.get() > 0){
        }
        // Transfer Rate
        lbl_TransferRateContent.setText(String.valueOf(0));
        // After cancel the timer no longer sets the bar, leaving it to the copy and finish
        // handlers.
        timer.cancel();
    }

    private void onCopiedFile(Map<String, Object> params) {

        // Only macOS gets counted progress, e.g. 3 of 12 files gives 90 + 0.25 * 10 = 92.5, shown
        // as 92; other systems get a plain status text, and systems matching neither check leave
        // the page unchanged.
        if(SystemProperty.isMacOS()){
            numberOfCopiedFiles++;
            // The event map must carry totalNumberOfFiles as an Integer; unboxing a missing value
            // throws NullPointerException.
            int totalFiles = (Integer) params.get("totalNumberOfFiles");
            lbl_StatusMessage.setText("install... "
                    + String.valueOf(numberOfCopiedFiles)
                    + "/" + totalFiles);
            double percent = 90 + ((double) numberOfCopiedFiles
                    / (double) totalFiles) * 10;
            progressBar.setValue((int) percent);
        }
        else if(SystemProperty.isOtherOS()){
            lbl_StatusMessage.setText("install ...");
        }
    }

    private void onReceivedProgress(Map<String, Object> params) {
        // Each chunk length goes to both the running total and the per-interval counter; a missing
        // progress value throws on unboxing.
        Integer readLen = (Integer) params.get("progress");
        totalDownloadSize.addAndGet(readLen);
        readSize.addAndGet(readLen);
    }

    /**
     * Once the installer runs, the parent's cancel button is disabled, so the user can no longer
     * cancel from there.
     */
    private void onInstallerStarted() {
        parent.cancelButtonEnabled(false);
    }

    /**
     * Sets the bar to 100 whatever it showed, enables Next and hides Cancel; the already-installed
     * path also lands here, passing a null directory.
     */
    private void onInstallationFinished(File installedDir) {
        progressBar.setValue(100);
        parent.nextButtonEnabled(true);
        parent.cancelButtonVisible(false);
        lbl_StatusMessage.setText("finished");
    }

    /**
     * Each error path ends in the parent's fatalError with the same title and error code.
     */
    private void onErrorOccured(String msg, Throwable throwable) {
        parent.fatalError(msg, "ERROR", ERROR_WHEN_DOWNLOADING_FILE);
    }

    /**
     * Both getters delegate to the downloader and throw NullPointerException if the pane was never
     * shown.
     */
    public String getInstallationPath(){
        return downloader.getInstallationPath();
    }

    public File getApplicationDir(){
        return downloader.getApplicationDir();
    }

    /**
     * Pausing is skipped once the downloader reports done; resume and cancel check only for null.
     */
    public void pauseDownload(){
        if(downloader != null && !downloader.isDone()){
            downloader.pause();
        }
    }

    public void resumeDownload(){
        if(downloader != null){
            downloader.resume();
        }
    }

    public void cancelDownload(){
        if(downloader != null){
            downloader.cancel();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        lbl_StatusMessage = new javax.swing.JLabel();
        lbl_Downloading = new javax.swing.JLabel();
        lbl_TotalBytes = new javax.swing.JLabel();
        lbl_TransferRate = new javax.swing.JLabel();
        lbl_FileName = new javax.swing.JLabel();
        // A JLabel holding the total byte count as text; the timer parses it with
        // Integer.parseInt, so it must stay a plain number.
        txt_TotalBytesContent = new javax.swing.JLabel();
        lbl_TransferRateContent = new javax.swing.JLabel();
        lbl_TransferRateUnit = new javax.swing.JLabel();

        // Minimum 580 by 440, the same size the directory page prefers.
        setMinimumSize(new java.awt.Dimension(580, 440));
        setName("pd-installer.window.download"); // NOI18N

        lbl_StatusMessage.setText("Downloading...");

        lbl_Downloading.setText("Downloading :");

        lbl_TotalBytes.setText("Total Bytes :");

        lbl_TransferRate.setText("Transfer Rate :");

        lbl_FileName.setText("preparing...");

        // Stays 0 until a connection reports content-length.
        txt_TotalBytesContent.setText("0");

        lbl_TransferRateContent.setText("0");

        lbl_TransferRateUnit.setText("KB/Sec");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Content is inset 42 pixels on each side, with a 496-pixel progress bar under the status
        // message.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(42, 42, 42)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lbl_StatusMessage)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbl_Downloading)
                            .addComponent(lbl_TotalBytes)
                            .addComponent(lbl_TransferRate))
                        .addGap(53, 53, 53)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lbl_TransferRateContent)
                                .addGap(18, 18, 18)
                                .addComponent(lbl_TransferRateUnit))
                            .addComponent(txt_TotalBytesContent)
                            .addComponent(lbl_FileName)))
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 496, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(42, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(93, 93, 93)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbl_Downloading)
                    .addComponent(lbl_FileName))
                .addGap(35, 35, 35)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txt_TotalBytesContent)
                    .addComponent(lbl_TotalBytes))
                .addGap(35, 35, 35)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbl_TransferRate)
                    .addComponent(lbl_TransferRateContent)
                    .addComponent(lbl_TransferRateUnit))
                .addGap(51, 51, 51)
                .addComponent(lbl_StatusMessage)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(150, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel lbl_Downloading;
    private javax.swing.JLabel lbl_FileName;
    private javax.swing.JLabel lbl_StatusMessage;
    private javax.swing.JLabel lbl_TotalBytes;
    private javax.swing.JLabel lbl_TransferRate;
    private javax.swing.JLabel lbl_TransferRateContent;
    private javax.swing.JLabel lbl_TransferRateUnit;
    private javax.swing.JLabel txt_TotalBytesContent;
    // End of variables declaration//GEN-END:variables

}
