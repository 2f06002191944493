package cmd;

/**
 * A menu that the console host runs: main is handed the host and reads its commands from it.
 */
public interface VexMenu {

	/**
	 * The menu reads its commands through vex.cmd() until it returns.
	 */
	void main(Vex vex);
}
