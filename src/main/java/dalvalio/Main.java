/*
 * Starts the program by building the main window, which shows itself when constructed.
 */
package dalvalio;

public class Main {

	public static void main(String[] args) {
		new MainWindow();
	}
}
