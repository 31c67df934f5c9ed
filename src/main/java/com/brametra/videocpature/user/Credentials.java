/*
 * Mutable holder for a username and password, which UserManager's register and login read before
 * doing anything else.
 */
package com.brametra.videocpature.user;

public class Credentials {

	private String username;

	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
