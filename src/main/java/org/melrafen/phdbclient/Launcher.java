/*
 * Starts the client: main hands the command-line arguments to SystemProperty.init, then queues a
 * Launcher on the Swing event thread, whose run builds, titles and shows the PHDBClient window.
 */
package org.melrafen.phdbclient;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.melrafen.phdbclient.form.PHDBClient;
import org.melrafen.phdbclient.preferences.SystemProperty;

public class Launcher implements Runnable {

private final String[] mArgs;

public static void main(String[] args) throws IOException {
    SystemProperty.init(args);
    SwingUtilities.invokeLater(new Launcher(args));
}

public Launcher(String[] args) {
    mArgs = args;
}

@Override
public void run() {
    PHDBClient application = new PHDBClient();
    application.setTitle("PHDB Client");
    application.setVisible(true);
}
}
