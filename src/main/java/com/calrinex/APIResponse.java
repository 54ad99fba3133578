/*
 * Carries one server reply either as text or as bytes, with an error code that stays None unless
 * the error-taking constructor sets it.
 */
package com.calrinex;

public class APIResponse {
	private CalrinexError error = CalrinexError.None;
	private String textData;
	private byte[] binaryData;
	private boolean isBinary = false;
	public APIResponse(CalrinexError error, String body){
		this.textData = body;
		this.error = error;
	}
	public APIResponse(String body) {
		this.textData = body;
	}
	/**
	 * Binary replies always keep error None; isBinary tells which getter holds the data.
	 */
	public APIResponse(byte[] data) {
		binaryData = data;
		isBinary = true;
	}
	public String getTextData() {
		return textData;
	}
	public byte[] getBinaryData() {
		return binaryData;
	}
	public CalrinexError getError() {
		return error;
	}
	
	public boolean isError() {
		return error != CalrinexError.None;
	}
	
	public boolean isBinary(){
		return isBinary;
	}
}
