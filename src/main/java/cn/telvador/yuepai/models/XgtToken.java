/*
 * Plain mutable holder for an access token, its expiry text and an integer zone; nothing here
 * parses or checks the expiry.
 */
package cn.telvador.yuepai.models;

public class XgtToken {
	public String getExpirs_on() {
		return expirs_on;
	}

	public void setExpirs_on(String expirs_on) {
		this.expirs_on = expirs_on;
	}


	private String expirs_on;
	private String access_token;
	private int zone;


	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public int getZone() {
		return zone;
	}

	public void setZone(int zone) {
		this.zone = zone;
	}

}
