/*
 * A serializable holder for a user's name, security question and answer, a last-used date, a
 * message and a wsID. The three-argument constructor stores the inputs, fills the date and then
 * derives the wsID. The wsID is a 32-character hex MD5 digest of a fresh 16-byte random salt
 * followed by the name, question and answer bytes, so equal inputs still give a different wsID on
 * each construction. The order in the constructor matters: setWsID reads the three fields set just
 * before it, and a null among them makes getBytes throw NullPointerException.
 */
package org.lanvitro.mrm.wsid.bean;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.lanvitro.mrm.wsid.util.CurrentDate;

public final class WSIDDataBean implements Serializable {

	private static final long serialVersionUID = 1L;
	String wsID = null;
	String userName = null;
	String securityQuestion = null;
	String securityAnswer = null;
	String lastDateUsed = null;
	String message = null;

	// Default Constructor
	public WSIDDataBean() {
		// Default constructor
	}// WSIDDataBean

	// Primary Constructor
	public WSIDDataBean(String user, String question, String answer) {
		this.setUserName(user);
		this.setSecurityQuestion(question);
		this.setSecurityAnswer(answer);
		// The no-argument setter fills the date only while it is null, which it always is in a new
		// bean, so a constructed bean gets the current formatted date.
		this.setLastDateUsed();
		this.setWsID();
	}// WSIDDataBean

	// Derives the wsID from an MD5 digest of a random salt, user name,
	// question and answer
	private void setWsID() {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			md.update(salt);
			// getBytes() uses the platform default charset, so the digest for non-ASCII text
			// depends on that setting.
			md.update(this.userName.getBytes());
			md.update(this.securityQuestion.getBytes());
			md.update(this.securityAnswer.getBytes());
			byte[] d = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, so %02x prints "ff"
				// and never a sign; 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", d[i] & 0xFF));
			}
			this.wsID = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}// setWsID

	public String getWsID() {
		return this.wsID;
	}

	public String getLastDateUsed() {
		return this.lastDateUsed;
	}

	public void setLastDateUsed(String lastDateUsed) {
		this.lastDateUsed = lastDateUsed;
	}

	/**
	 * Unlike the one-argument setter, this keeps any date already set.
	 */
	public void setLastDateUsed() {
		if (this.lastDateUsed == null)
			this.lastDateUsed = CurrentDate.getFormattedDate();
	}

	public String getSecurityAnswer() {
		return this.securityAnswer;
	}

	public void setSecurityAnswer(String answer) {
		this.securityAnswer = answer;
	}

	public String getSecurityQuestion() {
		return this.securityQuestion;
	}

	public void setSecurityQuestion(String question) {
		this.securityQuestion = question;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String user) {
		this.userName = user;
	}

	/**
	 * Labels each field except message and separates the fields with two spaces; null fields print
	 * as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("wsID: ").append(this.wsID).append("  ").append("userName: ")
				.append(this.userName).append("  ")
				.append("securityQuestion: ").append(this.securityQuestion)
				.append("  ").append("securityAnswer: ").append(
						this.securityAnswer).append("  ").append(
						"lastDateUsed: ").append(this.lastDateUsed);

		return sb.toString();
	}// toString

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String errorMessage) {
		this.message = errorMessage;
	}

	/**
	 * Replaces the generated ID, for example with one read back from storage.
	 */
	public void setWsID(String wsID) {
		this.wsID = wsID;
	}
}
