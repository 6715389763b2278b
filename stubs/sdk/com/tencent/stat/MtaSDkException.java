// Stand-in for the Tencent MTA statistics SDK: the exception startStatService throws.
package com.tencent.stat;

public class MtaSDkException extends Exception {
	private static final long serialVersionUID = 1L;

	public MtaSDkException(String msg) {
		super(msg);
	}
}
