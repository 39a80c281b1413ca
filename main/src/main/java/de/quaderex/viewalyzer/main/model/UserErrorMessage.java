/*
 * Holds a user message with its code, text and type, plus the type's display text.
 */
package de.quaderex.viewalyzer.main.model;

/**
 * A message for the user, found by its code in the text of an SQL error.
 */
public class UserErrorMessage implements Cloneable {
	private int id;
	private String msgCode;
	private String msgText;
	private String msgType;
	private String msgTypeText;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMsgCode() {
		return msgCode;
	}
	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}
	public String getMsgText() {
		return msgText;
	}
	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getMsgTypeText() {
		return msgTypeText;
	}
	public void setMsgTypeText(String msgTypeText) {
		this.msgTypeText = msgTypeText;
	}
	/**
	 * Object.clone gives a field-by-field copy; the fields are an int and Strings, so setting a
	 * field of the copy through its setters leaves the original unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
