/*
 * Holds three string fields, set once by the constructor with no checking or decoding.
 */
package app.base64url;

public final class JwtParts {
	public final String header;
	public final String payload;
	public final String signature;

	public JwtParts(String header, String payload, String signature) {
		this.header = header;
		this.payload = payload;
		this.signature = signature;
	}
}
