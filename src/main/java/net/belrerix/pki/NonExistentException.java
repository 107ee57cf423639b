/*
 * A PkiException subtype for a missing entity, catchable apart from other PKI failures; every
 * constructor just forwards to the superclass.
 */
package net.belrerix.pki;

/**
 * 实体不存在时引发此异常
 */
public class NonExistentException extends PkiException {
	private static final long serialVersionUID = -3448795234771970157L;

	public NonExistentException(String s) {
		super(s);
	}

	public NonExistentException() {
		super();
	}

	public NonExistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public NonExistentException(Throwable cause) {
		super(cause);
	}
}
