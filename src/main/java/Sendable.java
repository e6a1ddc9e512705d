/**
 * The multiplayer game that uses Connect hands itself in as this,
 * so Connect can have the opening data sent and read.
 */
public interface Sendable {

	/**
	 * The first player of a full group sends the opening data.
	 */
	void sendInitial();

	/**
	 * Each other player reads the opening data and calls gotInitial() once it has it.
	 */
	void getInitial(double elapsed);

	/**
	 * @return true once the names are exchanged.
	 */
	boolean setNames(double elapsed);
}
