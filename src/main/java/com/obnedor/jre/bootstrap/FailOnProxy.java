/*
 * Shows a small window reporting that one server URL could be read but another could not, after
 * writing the same diagnosis to the log. showFailure logs the warnings, builds the frame through
 * the private constructor and centers it. The frame stays up until the user presses Exit, which
 * logs a final line and ends the process with status 99, or closes the window, which exits through
 * EXIT_ON_CLOSE.
 */
package com.obnedor.jre.bootstrap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FailOnProxy extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Lays out a GridBag grid: a heading and a blank line spanning all columns, then two status
	 * rows with text in column 1 and a colored mark in column 2, then the advice lines and the
	 * Exit button. Each status label and mark carries the URL it refers to as a tooltip.
	 */
	private FailOnProxy(URL versionsUrl, URL jarUrl) {
		super("Solar Bootstrap Launcher " + Launcher.getBuildVersion());

		JPanel contentPane = new JPanel(new GridBagLayout());

		GridBagConstraints g = new GridBagConstraints();
		g.gridx = g.gridy = 1;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.anchor = GridBagConstraints.WEST;
		// Padding is half the default label font size, so a 12-point font gives 6-pixel insets.
		// Only the first row gets top padding, and only the button row gets bottom padding.
		int pad = new JLabel().getFont().getSize() / 2;
		g.insets = new Insets(pad, pad, 0, pad);
		contentPane.add(new JLabel("There was a problem launching Solar."), g);
		g.gridy++;
		g.insets = new Insets(0, pad, 0, pad);
		contentPane.add(new JLabel(" "), g);

		g.gridy++;
		g.gridwidth = 1;
		g.anchor = GridBagConstraints.EAST;
		JLabel label;
		label = new JLabel("Connected to server:");
		contentPane.add(label, g);
		label.setToolTipText("Able to retreive: " + versionsUrl);
		g.gridy++;
		g.anchor = GridBagConstraints.WEST;
		label = new JLabel("Fetch updates from server:");
		label.setToolTipText("Failed to retrieve " + jarUrl);
		contentPane.add(label, g);

		g.gridx++;
		// Going back to row 3 places each mark beside the status text added on the same row.
		g.gridy = 3;
		label = new JLabel("\u2713");
		label.setToolTipText("Able to retreive: " + versionsUrl);
		label.setForeground(Color.GREEN.darker());
		contentPane.add(label, g);
		g.gridy++;
		label = new JLabel("\u2717");
		label.setForeground(Color.RED.darker());
		label.setToolTipText("Failed to retrieve " + jarUrl);
		contentPane.add(label, g);
		g.gridy++;
		contentPane.add(new JLabel(" "), g);

		g.gridx = 1;
		// Row 50 only needs to come after the status rows; GridBag skips empty row indices, so no
		// gap appears.
		g.gridy = 50;
		g.gridwidth = GridBagConstraints.REMAINDER;
		contentPane.add(new JLabel("There appears to be a firewall or proxy server"), g);
		g.gridy++;
		contentPane.add(new JLabel("blocking network access."), g);
		g.gridy++;
		contentPane.add(new JLabel("Please consult the bootstrap log for details."), g);

		g.gridy++;
		contentPane.add(new JLabel(" "), g);
		g.gridy++;
		g.anchor = GridBagConstraints.CENTER;
		g.insets = new Insets(0, pad, pad, pad);
		JButton button = new JButton("Exit");
		button.addActionListener(this);
		contentPane.add(button, g);

		setContentPane(contentPane);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	public static void showFailure(URL versionsUrl, URL jarUrl) {
		Logger.warn("Able to successfully retrieve the URL " + versionsUrl, null);
		Logger.warn("Unable to retrieve the URL " + jarUrl, null);
		Logger.warn("We tried both actions several times with the same result each time.", null);
		Logger.warn("This implies that something on the network is filtering or selectively blocking access.", null);
		Logger.warn(" (Note, other causes for this are possible, but are unlikely and should generate other", null);
		Logger.warn(" errors - if you're reading this text, check your network firewalls/proxies.)", null);
		Logger.warn("", null);
		Logger.warn("Solar needs to be able to talk to the server to function, and there appear to be restrictions on that communication.", null);

		FailOnProxy dialog = new FailOnProxy(versionsUrl, jarUrl);
		// A null component centers the frame on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A button's action command defaults to its text, so this matches the Exit button.
		if (e.getActionCommand().equals("Exit")) {
			Logger.warn("Failed to start Solar - Probable proxy/firewall restricting server access.", null);
			setVisible(false);
			System.exit(99);
		}
	}

}
