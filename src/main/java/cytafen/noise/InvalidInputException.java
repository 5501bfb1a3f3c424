/*
 * Unchecked exception that the BaseDAFunc readers throw for missing, wrongly typed or too-short
 * channels.
 */
package cytafen.noise;

public class InvalidInputException extends RuntimeException {
	public InvalidInputException(String msg) {
		super(msg);
	}
}
