package org.melrafen.phdbclient;

import org.melrafen.phdbclient.form.PHDBClient;

/**
 * Runnable that creates and shows the main client window when run.
 */
public class Launcher implements Runnable {

private final String[] mArgs;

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
