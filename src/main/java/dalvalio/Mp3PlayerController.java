/*
 * Plays every .mp3 found under a chosen directory and its non-hidden subdirectories through a
 * BasicPlayer, driven by calls from MainWindow and by the player's own events. fileList holds the
 * playlist, fileIndex points at the current entry and fileHistory records earlier indices so
 * previous can step back, including after shuffle jumps. Construction runs readOptions, which
 * loads the saved directory, scans it and starts playback; changeDir repeats that scan-and-play
 * order. relocateFile moves the current song into a hidden rating folder. The player's opened,
 * progress and stateUpdated callbacks fill in the window's labels and seek slider, and advance to
 * the next song at end of media.
 */
package dalvalio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import javax.swing.JFileChooser;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

/**
 * refresh process:
 * 1. initiate refresh from mainWindow
 * 2. this refresh the mp3 player
 * 3. when a new mp3 is opened, mainWindow is updated
 * 4. this sets the correct volume
 */

public class Mp3PlayerController implements BasicPlayerListener {
	// user interface stuff.
	private final MainWindow mainWindow;

	// mp3 player stuff.
	private BasicPlayer mp3Player = null;
	private Random randomGenerator = new Random();
	/**
	 * Kept boxed so that fileHistory.remove(fileIndex) removes a matching value rather than the
	 * entry at that position.
	 */
	private Integer fileIndex;
	private ArrayList<File> fileList = new ArrayList<File>();
	/**
	 * Stack of earlier indices into fileList, newest last; cleared whenever fileList is rebuilt,
	 * because old indices would point at other files.
	 */
	private ArrayList<Integer> fileHistory = new ArrayList<Integer>();
	private int filesToCache = 200;
	private File directory = null;
	private String[] sortDirs;
	/**
	 * Consecutive open failures, so renewMp3Player stops retrying after one full pass over the
	 * list.
	 */
	private int failedOpens = 0;

	// playing options
	private boolean isShuffleEnabled = false;
	private boolean isLoopEnabled = false;
	private boolean isPaused = false;
	/**
	 * Bytes read as last reported by progress; fastForwardMp3 seeks relative to it.
	 */
	private long currentBytesRead = 0;
	private long totalBytes = 0;
	private int currentVolume = 100;

	public Mp3PlayerController(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
		this.readOptions();
	}

	private void readOptions() {
		String initialDirectory = "/";
		try {
			BufferedReader optionReader = new BufferedReader(new FileReader(
					new File("./profile/options.txt")));
			while (optionReader.ready()) {
				// Only a line that is exactly "Initial Directory:" counts, and the line after it
				// becomes the directory; without the file the default "/" is used.
				if (optionReader.readLine().matches("Initial Directory:")) {
					if (optionReader.ready()) {
						initialDirectory = optionReader.readLine();
					}
				}
			}
			optionReader.close();
		} catch (FileNotFoundException fne) {
			fne.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Filled before the directory is set; relocateFile picks one of these folders by rating 0,
		// 1 or 2.
		this.sortDirs = new String[3];
		this.sortDirs[0] = "no";
		this.sortDirs[1] = "maybe";
		this.sortDirs[2] = "yes";
		this.setDirectory(initialDirectory);
		this.rebuildFileList();
		this.renewMp3Player();
	}

	private void writeOptions() {
		try {
			BufferedWriter optionWriter = new BufferedWriter(new FileWriter(
					new File("./profile/options.txt")));
			optionWriter.write("Initial Directory:\n");
			optionWriter.write(this.directory.getAbsolutePath() + "\n");
			optionWriter.close();
		} catch (FileNotFoundException fne) {
			fne.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void setDirectory(String newLocation) {
		this.directory = new File(newLocation);
		// A missing saved path falls back to "/", and the result is written straight back to the
		// options file.
		if (!this.directory.exists()) {
			this.directory = new File("/");
		}
		this.writeOptions();
	}

	public synchronized void changeDir() {
		// file selection dialog stuff.
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(this.directory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(this.mainWindow);

		// switch to the chosen directory
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			this.setDirectory(chooser.getSelectedFile().getAbsolutePath());
			this.rebuildFileList();
			this.renewMp3Player();
		}
	}

	private void rebuildFileList() {
		this.fileList.clear();
		this.fileHistory.clear();
		this.recurseIntoSubDirs(this.directory);
		this.fileIndex = 0;
	}

	private void recurseIntoSubDirs(File directory) {
		// add all the MP3's in the current directory
		File[] mp3FileList = directory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matching is case-sensitive, so "A.MP3" is left out.
				return name.endsWith(".mp3");
			}
		});
		if (mp3FileList == null) {
			return;
		}
		for (File mp3File : mp3FileList) {
			this.fileList.add(mp3File);
		}

		// recursively step through all the directories
		File[] mp3DirList = directory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()
						&& !pathname.getName().startsWith(".")) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (mp3DirList == null) {
			return;
		}
		for (File mp3Dir : mp3DirList) {
			this.recurseIntoSubDirs(mp3Dir);
		}
	}

	private void renewMp3Player() {
		if (!this.fileList.isEmpty()) {
			try {
				if (this.mp3Player != null) {
					this.mp3Player.stop();
				} else {
					this.mp3Player = new BasicPlayer();
					this.mp3Player.addBasicPlayerListener(this);
				}
				// Opening a new file fires OPENED, and stateUpdated then reapplies the stored
				// volume.
				this.mp3Player.open(this.fileList.get(this.fileIndex));
				this.mp3Player.play();
				this.failedOpens = 0;
			} catch (BasicPlayerException e) {
				// skip to the next file, but stop once every file has failed in a row
				if (++this.failedOpens < this.fileList.size()) {
					this.nextMp3(e);
				} else {
					this.failedOpens = 0;
				}
			}
		}
	}

	private void decFileIndex() {
		if (!this.fileList.isEmpty()) {
			if (!this.fileHistory.isEmpty()) {
				// Pops the newest history entry as the new index; if checkFileIndex has to wrap it
				// because the list has shrunk, the first history entry equal to the popped value
				// is also removed.
				this.fileIndex = this.fileHistory.get(this.fileHistory.size() - 1);
				this.fileHistory.remove(this.fileHistory.size() - 1);
				Integer oldFileIndex = this.fileIndex;

				if (this.checkFileIndex()) {
					this.fileHistory.remove(oldFileIndex);
				}
			} else {
				// With no history, simply step back one, wrapping from 0 to the last file.
				this.fileIndex--;
				this.checkFileIndex();
			}
		}
	}

	private void incFileIndex() {
		if (!this.fileList.isEmpty()) {
			// The current index is recorded before moving on, so previousMp3 can return to it.
			this.fileHistory.add(this.fileIndex);

			/* drop the oldest entry when the history grows too large */
			if (this.fileHistory.size() > this.filesToCache) {
				this.fileHistory.remove(0);
			}

			if (this.isShuffleEnabled) {
				// Shuffle can choose the current index again.
				this.fileIndex = this.randomGenerator.nextInt(this.fileList
						.size());
			} else {
				this.fileIndex++;
				this.checkFileIndex();
			}
		}
	}

	public synchronized void relocateFile(int rating) {
		if (!this.fileList.isEmpty()) {
			/* extract parameters */
			File filename = this.fileList.get(this.fileIndex);
			// Removing the entry makes fileIndex point at the following file, or past the end,
			// which checkFileIndex wraps to 0.
			this.fileList.remove(this.fileIndex.intValue());
			this.fileHistory.remove(this.fileIndex);

			/* figure out the next song to play */
			if (this.isShuffleEnabled && !this.fileList.isEmpty()) {
				this.fileIndex = this.randomGenerator
						.nextInt(this.fileList.size());
			} else {
				this.checkFileIndex();
			}
			this.renewMp3Player();

			/* extract name and sub dirs */
			String mp3Name = filename.getName();
			File mp3Dir = filename.getParentFile();
			ArrayList<String> subDirs = new ArrayList<String>();
			// File.compareTo compares path names, so this climbs until it reaches the scanned root
			// and collects the folders in between, outermost first.
			while (mp3Dir.compareTo(this.directory) != 0) {
				subDirs.add(0, mp3Dir.getName());
				mp3Dir = mp3Dir.getParentFile();
			}

			/* construct new location */
			File newDir = new File(this.directory, "." + this.sortDirs[rating]);
			for (String subDir : subDirs) {
				newDir = new File(newDir, subDir);
			}
			newDir.mkdirs();
			File newLocation = new File(newDir, mp3Name);
			// Name clashes get a suffix starting at 2, such as "a.mp3 (2)", then "a.mp3 (3)".
			for (int copy = 2; newLocation.exists(); copy++) {
				newLocation = new File(newDir, mp3Name + " (" + copy + ")");
			}

			/* move the file */
			filename.renameTo(newLocation);
		}
	}

	/**
	 * Wraps fileIndex into range and returns true only when it had to change it.
	 */
	private boolean checkFileIndex() {
		boolean changed = false;
		if (!this.fileList.isEmpty()) {
			// if it is at the beginning..
			if (this.fileIndex < 0) {
				this.fileIndex = this.fileList.size() - 1;
				changed = true;
			}
			// if it is at the end..
			else if (this.fileIndex >= this.fileList.size()) {
				this.fileIndex = 0;
				changed = true;
			}
		}
		return changed;
	}

	public synchronized void previousMp3() {
		this.decFileIndex();
		this.renewMp3Player();
	}

	public synchronized void rewindMp3() {
		this.renewMp3Player();
	}

	public synchronized void pauseMp3() {
		if (this.mp3Player != null) {
			try {
				if (this.isPaused) {
					this.mp3Player.resume();
					this.isPaused = false;
				} else {
					this.mp3Player.pause();
					this.isPaused = true;
				}
			} catch (BasicPlayerException e) {
			}
		}
	}

	public synchronized void fastForwardMp3(long millisHeld) {
		if (this.mp3Player != null) {
			try {
				// Holding for 500 ms seeks 500000 bytes past the current read position.
				this.mp3Player.seek(this.currentBytesRead + millisHeld * 1000);
			} catch (BasicPlayerException e) {
			}
		}
	}

	public synchronized void nextMp3(Exception e) {
		// A natural end with loop on passes "success" and leaves the index unchanged, so the same
		// song replays; any other case advances.
		if (!this.isLoopEnabled || !e.getMessage().matches("success")) {
			this.incFileIndex();
		}
		this.renewMp3Player();
	}

	public synchronized void toggleShuffle() {
		this.isShuffleEnabled = !this.isShuffleEnabled;
	}

	public synchronized void toggleLoop() {
		this.isLoopEnabled = !this.isLoopEnabled;
	}

	@SuppressWarnings("unchecked")
	public void opened(Object stream, Map properties) {
		String author = "";
		String album = "";
		String title = "";
		if (properties != null) {
			if (properties.get("author") != null) {
				// if the metadata exists, it's not null
				author = properties.get("author").toString().trim();
			}
			if (properties.get("album") != null) {
				// if the metadata exists, it's not null
				album = properties.get("album").toString().trim();
			}
			if (properties.get("title") != null) {
				// if the metadata exists, it's not null
				title = properties.get("title").toString().trim();
			}
			if (properties.get("audio.length.bytes") != null) {
				// Kept for the per-mille conversions in progress and seekTo.
				this.totalBytes = (Integer) properties.get("audio.length.bytes");
			}
		}

		this.mainWindow.authorLabel.setText("Artist: " + author);
		this.mainWindow.albumLabel.setText("Album: " + album);
		if (title.matches("")) {
			// when there's no metadata, set the title at least with the
			// name of the file
			title = this.fileList.get(this.fileIndex).getName();
			// Every list entry ends in ".mp3", so dropping four characters turns "song.mp3" into
			// "song".
			title = title.substring(0, title.length() - 4);
		}
		this.mainWindow.titleLabel.setText("Title: " + title);
		this.mainWindow.validate();
		this.mainWindow.pack();
	}

	public void progress(int bytesread, long microseconds, byte[] pcmdata,
			Map properties) {
		this.currentBytesRead = bytesread;
		if (this.totalBytes > 0) {
			// Slider runs 0 to 1000; 2500000 of 5000000 bytes read gives 500.
			this.mainWindow.getSeekSlider().setValue(
					(int) (1000 * this.currentBytesRead / this.totalBytes));
		}
	}

	public void setController(BasicController controller) {
		return;
	}

	public void stateUpdated(BasicPlayerEvent event) {
		if (event.getCode() == BasicPlayerEvent.EOM) {
			// The "success" message marks a natural end of media for nextMp3's loop check.
			this.nextMp3(new Exception("success"));
		} else if (event.getCode() == BasicPlayerEvent.OPENED) {
			this.setVolume(this.currentVolume);
		}
	}

	public synchronized void setVolume(int volume) {
		try {
			this.currentVolume = volume;
			// Volume is a percentage, mapped to gain 0.0 to 1.0, so 100 gives 1.0.
			this.mp3Player.setGain(volume / 100.0);
		} catch (BasicPlayerException e) {
		}
	}

	public synchronized void seekTo(int perMille) {
		try {
			// Reverses the slider scale: 250 on a 4000000-byte file seeks to byte 1000000.
			this.mp3Player.seek(this.totalBytes * perMille / 1000);
		} catch (BasicPlayerException e) {
		}
	}
}
