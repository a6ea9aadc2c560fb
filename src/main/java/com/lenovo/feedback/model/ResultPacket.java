/*
 * Holds a result code; 0 means success and the default is -1.
 */
package com.lenovo.feedback.model;

public class ResultPacket {
	public int code;

	public ResultPacket() {

		code = -1;
	}

	public ResultPacket(int ret) {

		code = ret;
	}
}
