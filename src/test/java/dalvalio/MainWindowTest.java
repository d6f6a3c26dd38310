/*
 * Tests MainWindow end to end. Each test writes MP3 files into a fresh temporary music folder, and
 * start points profile/options.txt at that folder and builds the window. The test then acts
 * through the window's buttons, key bindings, sliders and mouse events, and polls with await for
 * the result. The helpers share the music and window fields, so mp3 writes into whatever folder
 * music names at the time of the call. The stop method pauses playback and waits until no sound
 * line runs before it disposes the window.
 */
package dalvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the sorter as a user does: the window Main opens, its buttons, key bindings and sliders, on a folder of
 * silent MP3s made for each test. Needs a display and a sound device (see the README).
 */
public class MainWindowTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The folder that mp3 writes into and start names in the options file; a test may reassign it,
	 * and later mp3 calls then write into the new folder.
	 */
	private File music;
	/**
	 * Null until start runs; stop only acts when it is set, and a test that restarts the window
	 * disposes the earlier ones itself.
	 */
	private MainWindow window;

	@Before
	public void makeMusicFolder() throws Exception {
		this.music = this.temp.newFolder("music");
	}

	/** Pauses the test's player, so that it does not disturb the next test, and closes its window. */
	@After
	public void stop() throws Exception {
		if (this.window != null) {
			// A button with pause.png exists only while a song plays; when play.png shows, the
			// player is already paused, and clicking it would resume playback.
			if (button("pause.png") != null) {
				click("pause.png");
			}
			// Waits until no DataLine runs, so that gain() in the next test sees only that test's
			// line.
			await(() -> gain() == null);
			this.window.dispose();
		}
	}

	@Test
	public void startPlaysTheFirstMp3OfTheFolderAndItsSubFolders() throws Exception {
		mp3("a.mp3", 1000);
		mp3("sub/b.mp3", 1000);
		// The expected cycle a, b, a shows that the file under .maybe and the unreadable bad.mp3
		// stay out of the play order.
		mp3(".maybe/c.mp3", 1000);
		Files.write(new File(this.music, "bad.mp3").toPath(), "not an MP3".getBytes());
		start();
		assertEquals("Northwind MP3 Sorter", this.window.getTitle());
		assertTrue(this.window.isShowing());
		awaitTitle("a");
		await(() -> seek() > 0);
		key("right");
		awaitTitle("b");
		key("right");
		awaitTitle("a");
	}

	@Test
	public void labelsShowTheTagsOrTheFileName() throws Exception {
		mp3("a.mp3", 1000, "Song A", "Artist A", "Album A");
		mp3("sub/Plain Song.mp3", 1000);
		start();
		awaitTitle("Song A");
		assertEquals("Artist: Artist A", this.window.authorLabel.getText());
		assertEquals("Album: Album A", this.window.albumLabel.getText());
		click("next.png");
		awaitTitle("Plain Song");
		// An untagged file's title falls back to its file name without .mp3, and the artist label
		// keeps its prefix with an empty value.
		assertEquals("Artist: ", this.window.authorLabel.getText());
	}

	@Test
	public void ratingMovesThePlayingFileIntoItsSortFolderAndPlaysTheNext() throws Exception {
		// Ratings of one character go through key bindings and longer ones through the button with
		// that text; each sort folder is reached by two of them.
		String[] ratings = { "No", "1", "Maybe", "5", "Yes", "9" };
		String[] sortDirs = { ".no", ".no", ".maybe", ".maybe", ".yes", ".yes" };
		for (int song = 0; song < ratings.length; song++) {
			// Song n lies n folders deep, as s0.mp3, d/s1.mp3, d/d/s2.mp3, and its relative path
			// must survive the move into the sort folder.
			mp3("d/".repeat(song) + "s" + song + ".mp3", 1000);
		}
		// Occupies s4's destination in advance, so the moved file must get " (2)" appended rather
		// than overwrite this one.
		mp3(".yes/d/d/d/d/s4.mp3", 10);
		start();
		for (int song = 0; song < ratings.length; song++) {
			awaitTitle("s" + song);
			if (ratings[song].length() == 1) {
				key(ratings[song]);
			} else {
				click(ratings[song]);
			}
			String name = "d/".repeat(song) + "s" + song + ".mp3";
			assertFalse(new File(this.music, name).exists());
			// For song 4 this expects .yes/d/d/d/d/s4.mp3 (2); for song 2 it expects
			// .maybe/d/d/s2.mp3.
			assertTrue(new File(this.music, sortDirs[song] + "/" + name + (song == 4 ? " (2)" : "")).exists());
		}
	}

	@Test
	public void folderButtonSwitchesToTheChosenFolderAndSavesIt() throws Exception {
		mp3("a.mp3", 1000);
		start();
		awaitTitle("a");
		// From here on, mp3 writes into the new folder.
		final File other = this.music = this.temp.newFolder("other");
		mp3("b.mp3", 1000);
		final JButton folder = button("folder.png");
		// The click opens a dialog that this thread must then find and close, so the click is
		// queued instead of waited for.
		SwingUtilities.invokeLater(() -> folder.doClick());
		final JFileChooser chooser = await(() -> {
			// Returns null, and so keeps await polling, until a JDialog holding a JFileChooser is
			// showing.
			for (Window dialog : Window.getWindows()) {
				if (dialog instanceof JDialog && dialog.isShowing()) {
					return find(dialog, JFileChooser.class, c -> true);
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(other);
			chooser.approveSelection();
		});
		awaitTitle("b");
		// The new folder must appear on a line of its own, in the same form as start writes it
		// after "Initial Directory:".
		assertTrue(new String(Files.readAllBytes(new File("profile/options.txt").toPath()))
				.contains("\n" + other.getAbsolutePath() + "\n"));
	}

	@Test
	public void nextPlaysTheFollowingSongByButtonKeyAndSongEnd() throws Exception {
		mp3("a.mp3", 1000);
		// At only 40 frames, b ends soon after next starts it, so reaching c also covers moving on
		// at a song's end.
		mp3("d/b.mp3", 40);
		mp3("d/d/c.mp3", 1000);
		start();
		awaitTitle("a");
		click("next.png");
		awaitTitle("c");
		key("right");
		awaitTitle("a");
	}

	@Test
	public void previousGoesBackByButtonAndKey() throws Exception {
		mp3("a.mp3", 1000);
		mp3("d/b.mp3", 1000);
		mp3("d/d/c.mp3", 1000);
		start();
		awaitTitle("a");
		// The second key press may land before c's title appears, so only the final title is
		// awaited.
		key("right");
		key("right");
		awaitTitle("c");
		click("previous.png");
		awaitTitle("b");
		key("left");
		awaitTitle("a");
	}

	@Test
	public void rewindRestartsTheSongByButtonAndKey() throws Exception {
		mp3("a.mp3", 2000);
		start();
		// Rewind must drop the seek value below 30, and it must climb past 40 again before the
		// down key is tested the same way.
		await(() -> seek() > 40);
		click("rewind.png");
		await(() -> seek() < 30);
		await(() -> seek() > 40);
		key("down");
		await(() -> seek() < 30);
	}

	@Test
	public void pauseStopsAndResumesByButtonAndKey() throws Exception {
		mp3("a.mp3", 2000);
		start();
		await(() -> seek() > 10);
		JButton pause = click("pause.png");
		assertEquals("play.png", icon(pause));
		assertStill();
		key("space");
		assertEquals("pause.png", icon(pause));
		// Captured after resuming, so progress beyond it shows that playback runs again.
		int resumed = seek();
		await(() -> seek() > resumed);
		key("space");
		assertEquals("play.png", icon(pause));
		assertStill();
		click("play.png");
		assertEquals("pause.png", icon(pause));
		int again = seek();
		await(() -> seek() > again);
	}

	@Test
	public void holdingFastForwardOrUpSkipsAhead() throws Exception {
		mp3("a.mp3", 4000);
		start();
		await(() -> seek() > 0);
		final int before = seek();
		JButton fastforward = button("fastforward.png");
		// Synthetic press and release 300 ms apart hold the button; the seek value must then jump
		// more than 150 past its value before the hold.
		mouse(fastforward, MouseEvent.MOUSE_PRESSED, 5, 5);
		Thread.sleep(300);
		mouse(fastforward, MouseEvent.MOUSE_RELEASED, 5, 5);
		await(() -> seek() > before + 150);
		final int skipped = seek();
		// key() runs an action only once and cannot hold a key, so a Robot clicks near the top
		// middle of the window to focus it and then holds the real up key for 300 ms.
		Robot robot = new Robot();
		Point corner = this.window.getLocationOnScreen();
		robot.mouseMove(corner.x + this.window.getWidth() / 2, corner.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		await(() -> this.window.isFocused());
		robot.keyPress(KeyEvent.VK_UP);
		Thread.sleep(300);
		robot.keyRelease(KeyEvent.VK_UP);
		await(() -> seek() > skipped + 150);
	}

	@Test
	public void clickOnTheSeekBarJumpsThereAndTheBarFollowsPlayback() throws Exception {
		mp3("a.mp3", 2000);
		start();
		await(() -> seek() > 0);
		JSlider seekSlider = this.window.getSeekSlider();
		// A release alone, at three quarters of the slider's width, must move playback past 760 on
		// the slider's scale.
		mouse(seekSlider, MouseEvent.MOUSE_RELEASED, seekSlider.getWidth() * 3 / 4, 5);
		await(() -> seek() > 760);
	}

	@Test
	public void volumeReachesThePlayersGainAndStaysForTheNextSong() throws Exception {
		mp3("a.mp3", 1000);
		mp3("d/b.mp3", 1000);
		start();
		awaitTitle("a");
		// The gain of the running line at the starting volume, used as the upper bound below.
		final float full = await(this::gain);
		// Pressing the volume button shows a vertical slider, which may sit in any window, so
		// every window is searched.
		mouse(button("volume.png"), MouseEvent.MOUSE_PRESSED, 5, 5);
		JSlider volume = await(() -> {
			for (Window shown : Window.getWindows()) {
				JSlider slider = find(shown, JSlider.class, s -> s.getOrientation() == SwingConstants.VERTICAL);
				if (slider != null && slider.isShowing()) {
					return slider;
				}
			}
			return null;
		});
		// Three quarters of the way down a vertical slider, whose values grow upwards, gives 25.
		mouse(volume, MouseEvent.MOUSE_RELEASED, 5, volume.getHeight() * 3 / 4);
		assertEquals(25, volume.getValue());
		// Waits for the lowered gain to reach the line; that exact value must be set again on the
		// next song's line.
		final Float quarter = await(() -> {
			Float gain = gain();
			return gain != null && gain < full ? gain : null;
		});
		click("next.png");
		awaitTitle("b");
		await(() -> quarter.equals(gain()));
	}

	@Test
	public void shuffleMakesTheNextSongARandomOne() throws Exception {
		for (int song = 0; song < 10; song++) {
			mp3("d/".repeat(song) + "s" + song + ".mp3", 1000);
		}
		start();
		awaitTitle("s0");
		assertEquals("shuffle_on.png", icon(click("shuffle_off.png")));
		String order = "";
		// Collects four titles in a row; without shuffle they would read s1 to s4 in order.
		for (int next = 0; next < 4; next++) {
			click("next.png");
			order += this.window.titleLabel.getText();
		}
		assertNotEquals("Title: s1Title: s2Title: s3Title: s4", order);
		assertEquals("shuffle_off.png", icon(click("shuffle_on.png")));
		// Reads the digit after "Title: s"; with shuffle off, next must play the following index,
		// wrapping s9 to s0.
		int playing = Integer.parseInt(this.window.titleLabel.getText().substring("Title: s".length()));
		click("next.png");
		awaitTitle("s" + (playing + 1) % 10);
	}

	@Test
	public void loopStartsTheSongAgainAtItsEnd() throws Exception {
		// The 120-frame song runs out quickly; with loop on, the seek value passes 900 and then
		// falls below 500 while the title stays a.
		mp3("a.mp3", 120);
		mp3("d/b.mp3", 1000);
		start();
		awaitTitle("a");
		assertEquals("loop_on.png", icon(click("loop_off.png")));
		await(() -> seek() > 900);
		await(() -> seek() < 500);
		assertEquals("Title: a", this.window.titleLabel.getText());
		assertEquals("loop_off.png", icon(click("loop_on.png")));
		awaitTitle("b");
	}

	@Test
	public void emptyOrUnplayableFolderPlaysNothingAndRatingDoesNothingAfterTheLastSong() throws Exception {
		// With no MP3 in the folder, a rating must neither show a title nor create .no.
		start();
		key("1");
		assertEquals("Title: ", this.window.titleLabel.getText());
		assertFalse(new File(this.music, ".no").exists());
		// Each window is disposed before the next start, because stop disposes only the last one.
		this.window.dispose();
		File bad = new File(this.music, "bad.mp3");
		Files.write(bad.toPath(), "not an MP3".getBytes());
		start();
		key("right");
		assertEquals("Title: ", this.window.titleLabel.getText());
		bad.delete();
		this.window.dispose();
		mp3("a.mp3", 1000);
		start();
		awaitTitle("a");
		// After a, the only song, is rated there is nothing left to play, so the second rating
		// must move nothing and .no holds just a.mp3.
		click("No");
		key("1");
		assertArrayEquals(new String[] { "a.mp3" }, new File(this.music, ".no").list());
	}

	@Test
	public void previousWithoutHistoryPlaysTheLastSongAndNextMovesOnWithLoop() throws Exception {
		mp3("a.mp3", 1000);
		mp3("d/b.mp3", 1000);
		mp3("d/d/c.mp3", 1000);
		start();
		awaitTitle("a");
		// With no history, previous plays the last song, c; with loop on, next still moves on to
		// a.
		click("previous.png");
		awaitTitle("c");
		click("loop_off.png");
		click("next.png");
		awaitTitle("a");
	}

	/** Writes an MP3 of silent MPEG-1 Layer III frames under the music folder, with an ID3v1 tag when given. */
	private void mp3(String path, int frames, String... titleArtistAlbum) throws Exception {
		File file = new File(this.music, path);
		file.getParentFile().mkdirs();
		// Each frame takes 417 bytes, plus 128 for a tag; 1000 frames give 417000 bytes, or 417128
		// with a tag.
		byte[] data = new byte[frames * 417 + (titleArtistAlbum.length > 0 ? 128 : 0)];
		for (int frame = 0; frame < frames; frame++) {
			// Only the four header bytes of each frame are set; the rest of the frame stays zero.
			System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 }, 0, data, frame * 417, 4);
		}
		if (titleArtistAlbum.length > 0) {
			// The ID3v1 tag follows the last frame: "TAG", then 30-byte fields at offsets 3, 33
			// and 63 for title, artist and album; each text must fit in its 30 bytes.
			System.arraycopy("TAG".getBytes(), 0, data, frames * 417, 3);
			for (int field = 0; field < titleArtistAlbum.length; field++) {
				byte[] text = titleArtistAlbum[field].getBytes();
				System.arraycopy(text, 0, data, frames * 417 + 3 + 30 * field, text.length);
			}
		}
		Files.write(file.toPath(), data);
	}

	/** Names the music folder in profile/options.txt and opens the window as Main does. */
	private void start() throws Exception {
		// The profile folder is relative to the working directory, and the options file is
		// overwritten on every start.
		new File("profile").mkdirs();
		Files.write(new File("profile/options.txt").toPath(),
				("Initial Directory:\n" + this.music.getAbsolutePath() + "\n").getBytes());
		this.window = new MainWindow();
	}

	/** Polls until the condition gives a value other than null or false, and returns it; fails after 10 s. */
	private <T> T await(Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		T value;
		// Stops on any value other than null or FALSE, so a Boolean condition acts as a predicate
		// and any other condition yields its found value.
		while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
			// Fails the test once 10 s have passed; until then it checks every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		return value;
	}

	private void awaitTitle(String title) throws Exception {
		await(() -> this.window.titleLabel.getText().equals("Title: " + title));
	}

	/** Checks that the seek slider, once settled, stays where it is for a second. */
	private void assertStill() throws Exception {
		// The first 500 ms let slider updates queued before the pause take effect.
		Thread.sleep(500);
		int value = seek();
		// Samples every 50 ms for a second, and every sample must equal the first.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			assertEquals(value, seek());
		}
	}

	private int seek() {
		return this.window.getSeekSlider().getValue();
	}

	/** The gain of the sound line that is playing, or null when none plays. */
	private Float gain() {
		// Returns the MASTER_GAIN value of the first running DataLine found across all mixers, in
		// the order AudioSystem lists them.
		for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(mixer).getSourceLines()) {
				if (line instanceof DataLine && ((DataLine) line).isRunning()) {
					return ((FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN)).getValue();
				}
			}
		}
		return null;
	}

	/** The button with this text, or with the icon of this file name. */
	private JButton button(String name) {
		// Matches either the button's text or the file name of its icon.
		return find(this.window, JButton.class, b -> name.equals(b.getText()) || name.equals(icon(b)));
	}

	private static String icon(JButton button) {
		// Takes the last path part of the ImageIcon description, so a description ending in
		// /pause.png gives "pause.png".
		return button.getIcon() == null ? null
				: new File(((ImageIcon) button.getIcon()).getDescription()).getName();
	}

	/**
	 * Searches depth first and returns the first match in component order, testing each component
	 * before its children; null when none matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && match.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button with this text or icon, and returns it. */
	private JButton click(String button) throws Exception {
		final JButton found = button(button);
		// Runs the click on the event dispatch thread and waits for its handlers to return.
		SwingUtilities.invokeAndWait(() -> found.doClick());
		return found;
	}

	/** Runs the window's key binding of this name, as its key does. */
	private void key(String binding) throws Exception {
		// The bindings live on the first component of the content pane; the action runs with a
		// null event, and an unbound name makes get return null so the call throws.
		final JComponent panel = (JComponent) this.window.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> panel.getActionMap().get(binding).actionPerformed(null));
	}

	private void mouse(Component component, int id, int x, int y) throws Exception {
		// Builds a left-button event with no modifiers and a click count of 1, and hands it
		// straight to the component on the event dispatch thread, without moving the real pointer
		// or changing focus.
		SwingUtilities.invokeAndWait(() -> component.dispatchEvent(
				new MouseEvent(component, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}
}
