/*
 * Builds a fixed-size Swing window for rating and playing MP3s, and hands user actions from
 * buttons, sliders and keys to a controller made in the constructor. The content pane is one
 * GridBagLayout column: tag labels at the top, the No, Maybe and Yes rating buttons under them,
 * and the playback controls at the bottom. Buttons and keyboard bindings call the same controller
 * methods, so both ways of using the window reach the same actions. The shuffle, loop and pause
 * buttons keep their on or off state in their component name, which buttonUpdate flips at the same
 * time as the icon. The constructor builds the panels before binding keys, and creates the
 * controller before packing and showing the window.
 */
package dalvalio;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * The GUI of the MP3 sorter.
 */
public class MainWindow extends JFrame {

	private static final long serialVersionUID = 30510642651771066L;
	/**
	 * Stays null until the constructor sets it; the anonymous listeners read this field only when
	 * an event fires, so they use the controller made at the end of construction.
	 */
	private Mp3PlayerController controller = null;
	/**
	 * Pixel gap between the panels and the window's outer edges, applied through each panel's
	 * insets.
	 */
	private int outsidePadding = 20;
	/**
	 * Shared by the content pane and the button panels so that the panels blend into the window.
	 */
	private Color backgroundColor = new Color(235, 235, 255);
	/** The label which will show the artist of an MP3. */
	public Label authorLabel = null;
	/** The label which will show the album of an MP3. */
	public Label albumLabel = null;
	/** The label which will show the title of an MP3. */
	public Label titleLabel = null;
	/**
	 * Kept as fields because both their listeners and the SPACE binding pass them to buttonUpdate;
	 * each name holds "disabled" or "enabled".
	 */
	private JButton shuffleButton, loopButton, pauseButton;
	private JSlider seekSlider;
	/**
	 * Start time in milliseconds of an UP key hold; null means the key is not held, so
	 * auto-repeated press events do not move the start.
	 */
	private Long keyPressTime = null;

	public MainWindow() {
		super("Northwind MP3 Sorter");
		setResizable(false);
		getContentPane().setBackground(backgroundColor);
		getContentPane().setLayout(new GridBagLayout());
		initID3();
		initRatingButtons();
		initPlaybackButtons();
		// Must follow the init calls, because it binds keys only on the panels already in the
		// content pane.
		setKeyBindings();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Created after every component exists and is passed this window; pack then sizes the
		// frame to the panels' preferred sizes.
		controller = new Mp3PlayerController(this);
		pack();
		setVisible(true);
	}

	/**
	 * Initializes the GUI components to handle the ID3 tags of MP3 songs.
	 */
	private void initID3() {
		authorLabel = new Label("Artist: ");
		authorLabel.setAlignment(Label.CENTER);
		albumLabel = new Label("Album: ");
		albumLabel.setAlignment(Label.CENTER);
		titleLabel = new Label("Title: ");
		titleLabel.setAlignment(Label.CENTER);
		JPanel tagPanel = new JPanel();
		tagPanel.setBackground(new Color(255, 255, 255));
		tagPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 255), 3));
		tagPanel.setLayout(new GridBagLayout());
		// Stacks the three labels in one column, rows 0 to 2.
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.gridy = 0;
		tagPanel.add(authorLabel, gridBag);
		gridBag.gridy = 1;
		tagPanel.add(albumLabel, gridBag);
		gridBag.gridy = 2;
		tagPanel.add(titleLabel, gridBag);
		// Fresh constraints so the label rows do not carry over; the 50 pixel bottom inset
		// separates the tags from the rating row.
		gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.gridy = 0;
		gridBag.insets = new Insets(outsidePadding, outsidePadding, 50, outsidePadding);
		getContentPane().add(tagPanel, gridBag);
	}

	/**
	 * Initializes the GUI components which relate to an MP3's ratings.
	 */
	private void initRatingButtons() {
		JButton noButton = new JButton("No");
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rating codes are 0 for No, 1 for Maybe and 2 for Yes, the same codes the 1, 5
				// and 9 keys send.
				controller.relocateFile(0);
			}
		});
		// Buttons cannot take focus, so SPACE never clicks a focused button and reaches only the
		// window-wide pause binding.
		noButton.setFocusable(false);
		noButton.setRolloverEnabled(true);
		noButton.setEnabled(true);
		JButton maybeButton = new JButton("Maybe");
		maybeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.relocateFile(1);
			}
		});
		maybeButton.setFocusable(false);
		maybeButton.setRolloverEnabled(true);
		maybeButton.setEnabled(true);
		JButton yesButton = new JButton("Yes");
		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.relocateFile(2);
			}
		});
		yesButton.setFocusable(false);
		yesButton.setRolloverEnabled(true);
		yesButton.setEnabled(true);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(backgroundColor);
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBag = new GridBagConstraints();
		// Outer padding goes left of the first button and right of the last, with 20 pixel gaps
		// between the buttons.
		gridBag.insets = new Insets(0, outsidePadding, 0, 20);
		gridBag.gridx = 0;
		buttonPanel.add(noButton, gridBag);
		gridBag.insets = new Insets(0, 0, 0, 20);
		gridBag.gridx = 1;
		buttonPanel.add(maybeButton, gridBag);
		gridBag.gridx = 2;
		gridBag.insets = new Insets(0, 0, 0, outsidePadding);
		buttonPanel.add(yesButton, gridBag);
		gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.gridy = 1;
		// Row 1 of the window, with a 50 pixel gap below it.
		gridBag.insets = new Insets(0, 0, 50, 0);
		getContentPane().add(buttonPanel, gridBag);
	}

	/**
	 * Updates the JButtons which can toggle functions of the MP3 player. Called via the shuffle, loop and pause
	 * controls.
	 * 
	 * @param button
	 *            The toggled button.
	 * @param offIcon
	 *            The source of the icon which signals that the button is off.
	 * @param onIcon
	 *            The source of the icon which signals that the button is on.
	 */
	private synchronized void buttonUpdate(JButton button, String offIcon, String onIcon) {
		// matches does a full-string regex match, so this is true only for the exact name
		// "disabled"; for example, pause starts "disabled" with pause.png, and its first click
		// sets play.png and the name "enabled".
		if (button.getName().matches("disabled")) {
			// Icon paths are relative to the working directory, so the program must be started
			// from the folder that holds profile/skin.
			button.setIcon(new ImageIcon("./profile/skin/" + onIcon));
			button.setName("enabled");
		} else {
			button.setIcon(new ImageIcon("./profile/skin/" + offIcon));
			button.setName("disabled");
		}
	}

	/**
	 * Initializes all components that belong to the media player controls.
	 */
	private void initPlaybackButtons() {
		// Range 0 to 1000, so positions are in thousandths of the slider's width.
		seekSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 1000, 0);
		seekSlider.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Set the slider position based on where the mouse was released within the component.
				seekSlider.setValue(1000 * e.getX() / seekSlider.getSize().width);
				// Integer math, with the multiplication before the division so the result does not
				// truncate to 0: a release at x=150 on a 300 pixel slider gives 1000*150/300 =
				// 500. The controller gets this raw value, while setValue keeps the slider itself
				// inside 0 to 1000.
				controller.seekTo(1000 * e.getX() / seekSlider.getSize().width);
			}
		});
		seekSlider.setFocusable(false);
		shuffleButton = new JButton(new ImageIcon("./profile/skin/shuffle_off.png"));
		// The starting name must match the starting off icon, or buttonUpdate would show the wrong
		// icon after the first click.
		shuffleButton.setName("disabled");
		shuffleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.toggleShuffle();
				// The icon follows clicks, not the controller's state; the two stay in step only
				// if every toggle goes through this listener.
				buttonUpdate(shuffleButton, "shuffle_off.png", "shuffle_on.png");
			}
		});
		shuffleButton.setFocusable(false);
		shuffleButton.setRolloverEnabled(true);
		shuffleButton.setEnabled(true);
		JButton folderButton = new JButton(new ImageIcon("./profile/skin/folder.png"));
		folderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.changeDir();
			}
		});
		folderButton.setFocusable(false);
		folderButton.setRolloverEnabled(true);
		folderButton.setEnabled(true);
		loopButton = new JButton(new ImageIcon("./profile/skin/loop_off.png"));
		loopButton.setName("disabled");
		loopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.toggleLoop();
				buttonUpdate(loopButton, "loop_off.png", "loop_on.png");
			}
		});
		loopButton.setFocusable(false);
		loopButton.setRolloverEnabled(true);
		loopButton.setEnabled(true);
		// Vertical, 0 to 100, starting at full volume, and shown only inside the popup.
		final JSlider volumeSlider = new JSlider(SwingConstants.VERTICAL, 0, 100, 100);
		final JPopupMenu popup = new JPopupMenu();
		popup.add(volumeSlider);
		final JButton volumeButton = new JButton(new ImageIcon("./profile/skin/volume.png"));
		volumeButton.setFocusable(false);
		volumeButton.setRolloverEnabled(true);
		volumeButton.setEnabled(true);
		volumeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Opens 20 pixels left of the button's right edge and 200 pixels above it, so the
				// slider appears over the controls.
				popup.show(volumeButton, volumeButton.getWidth() - 20, -200);
			}
		});
		volumeSlider.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Set the slider position based on where the mouse was released within the component.
				volumeSlider.setValue(100 - 100 * e.getY() / volumeSlider.getSize().height);
				// y grows downward, so the value is inverted: a release at y=50 on a 200 pixel
				// slider gives 100 - 5000/200 = 75, the top gives 100 and the bottom gives 0. The
				// controller reads the slider after it is set.
				controller.setVolume(volumeSlider.getValue());
				// Auto dismiss the menu when you let go of the mouse.
				popup.setVisible(false);
			}
		});
		JButton previousButton = new JButton(new ImageIcon("./profile/skin/previous.png"));
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.previousMp3();
			}
		});
		previousButton.setFocusable(false);
		previousButton.setRolloverEnabled(true);
		previousButton.setEnabled(true);
		JButton rewindButton = new JButton(new ImageIcon("./profile/skin/rewind.png"));
		rewindButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.rewindMp3();
			}
		});
		rewindButton.setFocusable(false);
		rewindButton.setRolloverEnabled(true);
		rewindButton.setEnabled(true);
		pauseButton = new JButton(new ImageIcon("./profile/skin/pause.png"));
		pauseButton.setName("disabled");
		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.pauseMp3();
				// Off state shows pause.png and on state shows play.png, so the icon shows the
				// action the next click will take.
				buttonUpdate(pauseButton, "pause.png", "play.png");
			}
		});
		pauseButton.setFocusable(false);
		pauseButton.setRolloverEnabled(true);
		pauseButton.setEnabled(true);
		JButton fastforwardButton = new JButton(new ImageIcon("./profile/skin/fastforward.png"));
		fastforwardButton.addMouseListener(new MouseAdapter() {
			// Each listener keeps its own press time, set on press and read on release.
			long mousePressTime = 0;

			public void mousePressed(MouseEvent e) {
				mousePressTime = System.currentTimeMillis();
			}

			public void mouseReleased(MouseEvent e) {
				// Passes the hold length in milliseconds: a press at 1000 and a release at 1750
				// give 750.
				controller.fastForwardMp3(System.currentTimeMillis() - mousePressTime);
			}
		});
		fastforwardButton.setFocusable(false);
		fastforwardButton.setRolloverEnabled(true);
		fastforwardButton.setEnabled(true);
		JButton nextButton = new JButton(new ImageIcon("./profile/skin/next.png"));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Exception is only built as an argument naming what triggered the skip; it is
				// not thrown here.
				controller.nextMp3(new Exception("Next button was pressed."));
			}
		});
		nextButton.setFocusable(false);
		nextButton.setRolloverEnabled(true);
		nextButton.setEnabled(true);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(backgroundColor);
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.gridy = 0;
		// The seek slider spans columns 0 to 4 in row 0; row 1 holds the four toggle and volume
		// buttons in columns 1 to 4, and row 2 holds the five transport buttons.
		gridBag.gridwidth = 5;
		gridBag.insets = new Insets(0, 0, 10, 0);
		buttonPanel.add(seekSlider, gridBag);
		gridBag.gridx = 1;
		gridBag.gridy = 1;
		gridBag.gridwidth = 1;
		gridBag.insets = new Insets(0, 0, 10, 0);
		buttonPanel.add(shuffleButton, gridBag);
		gridBag.gridx = 2;
		buttonPanel.add(folderButton, gridBag);
		gridBag.gridx = 3;
		buttonPanel.add(loopButton, gridBag);
		gridBag.gridx = 4;
		buttonPanel.add(volumeButton, gridBag);
		gridBag.gridx = 0;
		gridBag.gridy = 2;
		gridBag.insets = new Insets(0, 0, 0, 0);
		buttonPanel.add(previousButton, gridBag);
		gridBag.gridx = 1;
		buttonPanel.add(rewindButton, gridBag);
		gridBag.gridx = 2;
		buttonPanel.add(pauseButton, gridBag);
		gridBag.gridx = 3;
		buttonPanel.add(fastforwardButton, gridBag);
		gridBag.gridx = 4;
		buttonPanel.add(nextButton, gridBag);
		gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		// Placed at gridy 3; nothing uses row 2 of the content pane, and an empty GridBag row
		// takes no space, so this panel sits right under the ratings.
		gridBag.gridy = 3;
		gridBag.insets = new Insets(0, outsidePadding, outsidePadding, outsidePadding);
		getContentPane().add(buttonPanel, gridBag);
	}

	/**
	 * Accessor for the seek slider.
	 * 
	 * @return The seek slider.
	 */
	public JSlider getSeekSlider() {
		return seekSlider;
	}

	/**
	 * Sets all of the key bindings for each component in the GUI.
	 */
	@SuppressWarnings("serial")
	private void setKeyBindings() {
		// These are the three panels the init methods added, so the cast to JComponent holds; each
		// panel gets the same bindings, and WHEN_IN_FOCUSED_WINDOW fires them whatever has focus.
		for (Component comp : getContentPane().getComponents()) {
			JComponent jcomp = (JComponent) comp;
			// Bound to key release, so holding the key fires once and not on every auto-repeat.
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released LEFT"), "left");
			jcomp.getActionMap().put("left", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.previousMp3();
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released DOWN"), "down");
			jcomp.getActionMap().put("down", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.rewindMp3();
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released SPACE"), "space");
			jcomp.getActionMap().put("space", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.pauseMp3();
					buttonUpdate(pauseButton, "pause.png", "play.png");
				}
			});
			// Bound to press, which repeats while the key is held; the null check keeps the first
			// press time.
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("UP"), "up");
			jcomp.getActionMap().put("up", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (keyPressTime == null) {
						keyPressTime = System.currentTimeMillis();
					}
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released UP"), "upgone");
			jcomp.getActionMap().put("upgone", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					// Passes the time since the first press, for example 1200 for a 1.2 second
					// hold; resetting to null lets the next hold start fresh.
					controller.fastForwardMp3(System.currentTimeMillis() - keyPressTime);
					keyPressTime = null;
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released RIGHT"), "right");
			jcomp.getActionMap().put("right", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.nextMp3(new Exception("Next mp3 was triggered."));
				}
			});
			// Keys 1, 5 and 9 send the same rating codes 0, 1 and 2 as the No, Maybe and Yes
			// buttons.
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released 1"), "1");
			jcomp.getActionMap().put("1", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.relocateFile(0);
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released 5"), "5");
			jcomp.getActionMap().put("5", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.relocateFile(1);
				}
			});
			jcomp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("released 9"), "9");
			jcomp.getActionMap().put("9", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					controller.relocateFile(2);
				}
			});
		}
	}
}
