/*
 * Mutable holder for a password with optional username, domain and display name. Fields default to
 * empty strings, and the password-only constructor also uses the password as the display name.
 */
package app.text;

public class Credentials {
	public String password;
	public String username;
	public String domain;
	public String displayName;
	
	public Credentials() {
		this.password = "";
		this.username = "";
		this.domain = "";
		this.displayName = "";
	}

	public Credentials(String password) {
		this.password = password;
		this.username = "";
		this.domain = "";
		this.displayName = password;
	}

	public Credentials(String username, String password, String domain, String displayName) {
		this.password = password;
		this.username = username;
		this.domain = domain;
		this.displayName = displayName;
	}
}
