/*
 * Checked base exception for failures in this package; its four constructors mirror those of
 * Exception and add nothing else.
 */
package net.belrerix.pki;

/**
 * 一个大多数方法致命异常的基类
 */
public class PkiException extends Exception {
	private static final long serialVersionUID = 3460619774434514748L;

	public PkiException(String s) {
		super(s);
	}

	public PkiException() {
		super();
	}

	public PkiException(String message, Throwable cause) {
		super(message, cause);
	}

	public PkiException(Throwable cause) {
		super(cause);
	}
}
