/*
 * Checked PkiException subtype raised when a native call fails, such as a zero handle from a
 * native constructor; each constructor just forwards its arguments.
 */
package net.belrerix.pki;

/**
 * <p>
 * 描述：<br>
 * JNI异常<br>
 * </p>
 *
 * <p>
 * 异常说明：<br>
 * 各组件调用JNI时抛出<br>
 * </p>
 *
 */
public class JniException extends PkiException {

	private static final long serialVersionUID = 2056421837398134367L;

	public JniException(String msg) {
		super(msg);
	}

	public JniException() {
		super();
	}

	public JniException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public JniException(Throwable cause) {
		super(cause);
	}

}
