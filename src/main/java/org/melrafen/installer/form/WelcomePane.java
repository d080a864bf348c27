/*
 * Builds the installer's first page once, in the constructor: a large title above a read-only,
 * wrapped text area, placed at fixed offsets by a GroupLayout on a white panel.
 */
package org.melrafen.installer.form;

/**
 * First page: a welcome title and text. It keeps no state of its own.
 */
public class WelcomePane extends InstallerWindow {

    public WelcomePane() {
        initComponents();
    }

    private void initComponents() {

        lbl_Title = new javax.swing.JLabel();
        lbl_Message = new javax.swing.JTextArea();

        setBackground(new java.awt.Color(255, 255, 255));
        // The component name is how the page is recognised later; the installer test compares the
        // active card's getName() against WINDOW_WELCOME.
        setName("pd-installer.window.welcome"); // NOI18N
        setPreferredSize(new java.awt.Dimension(700, 485));
        setSize(new java.awt.Dimension(700, 440));

        lbl_Title.setFont(new java.awt.Font("Lucida Grande", 0, 24)); // NOI18N
        lbl_Title.setText("Welcome to the MelraFen Installer.");

        // Read-only, wrapping and borderless, the text area reads as a multi-line label.
        lbl_Message.setEditable(false);
        lbl_Message.setColumns(20);
        lbl_Message.setLineWrap(true);
        lbl_Message.setRows(5);
        lbl_Message.setText("This installer downloads MelraFen and installs it on this computer.\n\n"
                + "Click \"Next\" to start the download, or \"Cancel\" to exit.\n\n");
        lbl_Message.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Left to right: a 22 px gap, then the title and the message aligned at that edge with the
        // message fixed at 526 px, then a gap of at least 143 px that takes any extra width; 22 +
        // 526 + 143 = 691 fits the 700 px width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lbl_Title)
                    .addComponent(lbl_Message, javax.swing.GroupLayout.PREFERRED_SIZE, 526, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(143, Short.MAX_VALUE))
        );
        // Top to bottom: 42 px, the title, 18 px, the message fixed at 221 px high, then a
        // stretchable gap. With explicit sizes given here, the rows and columns set above never
        // decide the message's size.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(42, 42, 42)
                .addComponent(lbl_Title)
                .addGap(18, 18, 18)
                .addComponent(lbl_Message, javax.swing.GroupLayout.PREFERRED_SIZE, 221, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private javax.swing.JTextArea lbl_Message;
    private javax.swing.JLabel lbl_Title;
}
