/*
 * Contract for objects that hold native resources and must be released.
 */
package net.belrerix.pki;

/**
 * 持有本地资源的对象，不用后必须调用{@link #free()}
 */
public interface Freeable {
	void free();
}
