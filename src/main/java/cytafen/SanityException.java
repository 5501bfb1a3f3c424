package cytafen;

/**
 * Thrown when arguments are too far out of range to be a plausible request.
 */
public class SanityException extends RuntimeException {
	/**
	 * Unchecked, so methods need not declare it.
	 */
	public SanityException(String message) {
		super(message);
	}
}
