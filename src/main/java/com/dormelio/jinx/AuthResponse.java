package com.dormelio.jinx;

import com.dormelio.util.I18n;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.StringTokenizer;

/**
 * encapsulates a authentication response command from the JOIN request.
 */
public class AuthResponse {
	/**
	 * Authentication request was successful.
	 */
	public static final int OK = 200;

	/**
	 * Redirect to a different server.
	 */
	public static final int ADDRESS = 201;

	/**
	 * Secure channel required.
	 */
	public static final int SECURE = 202;

	/**
	 * User name and password required
	 */
	public static final int LOGIN = 301;

	/**
	 * Challenge-response authentication required
	 */
	public static final int CHALLENGE = 302;

	/**
	 * Client not in supported version range.
	 */
	public static final int VERSION_NOT_SUPPORTED = 303;

	/**
	 * General authentication failure. This includes invalid credentials.
	 */
	public static final int FAILED = 400;

	/**
	 * Request syntax error.
	 */
	public static final int SYNTAX_ERROR = 401;

	/**
	 * User already in conference.
	 */
	public static final int ALREADY_JOINED = 402;

	/**
	 * User does not have permission to join.
	 */
	public static final int ACCESS_DENIED = 403;

	/**
	 * Requested conference not found.
	 */
	public static final int CONFERENCE_NOT_FOUND = 404;

	/**
	 * Authentication request timed out before being received.
	 */
	public static final int TIMEOUT = 405;

	/**
	 * Any unexpected server side error.
	 */
	public static final int SERVER_ERROR = 406;

	/**
	 * Unparsable server response
	 */
	public static final int UNDECIPHERABLE_RESPONSE = 407;

	/**
	 * Room is full
	 */
	public static final int USER_LIMIT_REACHED = 408;

	/**
	 * Protocol not allowed
	 */
	public static final int PROTOCOL_UNAVAILABLE = 409;

	/**
	 * The room is locked for security
	 */
	public static final int CONFERENCE_LOCKED = 410;

	/**
	 * The device (i.e. SoftPhone, Switched device, etc.) is not allowed to join
	 */
	public static final int DEVICE_NOT_ALLOWED = 411;

	/**
	 * The requested version was not valid
	 */
	public static final int VERSION_MISMATCH = 412;

	/** ResourceBundle for I18n */
	private static I18n i18n = I18n.create(AuthResponse.class);

	private int code;
	private String message;
	private String localized;

	/**
	 * parses the response.
	 * 
	 * @param reply
	 *            the response message
	 */
	public AuthResponse(String reply) {
		this(reply, true);
	}

	/**
	 * parses the response.
	 * 
	 * @param reply
	 *            the response message
	 * @param localize
	 *            <code>true</code> if the message should be localized.
	 */
	public AuthResponse(String reply, boolean localize) {
		// Defaults stand until parsing succeeds: code 407 and the whole reply as both raw and
		// localized text.
		code = UNDECIPHERABLE_RESPONSE;
		message = reply;
		localized = reply;
		// The expected form is "NNN text". For example, "404 gone" gives code 404 and message
		// "gone".
		if (reply.length() < 4) {
			//
			// too short to hold the code and the separating space
			//
			return;
		}
		for (int i = 0; i < 3; i++) {
			//
			// only the first three characters should be digits
			//
			if (!Character.isDigit(reply.charAt(i))) {
				return;
			}
		}
		if (reply.charAt(3) != ' ') {
			//
			// The Space after the code is mandatory
			//
			return;
		}
		//
		// parse the tag
		//
		String codeStr = reply.substring(0, 3);
		// Cannot fail, because all three characters were checked as digits.
		code = Integer.parseInt(codeStr);
		message = reply.substring(4);

		localized = message;

		// A leading "*" marks a resource key followed by quote-separated arguments. For example,
		// "*launchFailed bob'room" uses key "AuthResponse.launchFailed" with user "bob" and
		// conference "room".
		if (message.startsWith("*") && localize) {
			//
			// do i18n substitution
			//
			StringTokenizer parser = new StringTokenizer(message.substring(1));
			try {
				String fmt = parser.nextToken();
				// An empty delimiter set returns the rest of the text, leading space included, so
				// it is trimmed. With no arguments this throws, and the message stays unlocalized.
				String raw = parser.nextToken("").trim();

				// Splits on "'" with backslash as escape, matching what buildArgs and escape
				// produce.
				QuotedStringTokenizer quoted = new QuotedStringTokenizer(raw, "'", '\\');
				String user = "";
				String conf = "";
				String arg = "";

				if (quoted.hasMoreTokens()) {
					user = quoted.nextToken();
					if (quoted.hasMoreTokens()) {
						conf = quoted.nextToken();
						if (quoted.hasMoreTokens()) {
							arg = quoted.nextToken();
						}
					}
				}
				localized = i18n.getStringLegacy("AuthResponse." + fmt, new Object[] { user, conf, arg });
			} catch (Throwable ex) {
				//
				// leave the message un-localized
				//
			}
		}
	}

	/**
	 * Creates a raw AuthResponse
	 * 
	 * @param respCode
	 *            the response code
	 * @param msg
	 *            the text response
	 */
	public AuthResponse(int respCode, String msg) {
		code = respCode;
		// Out-of-range codes become SERVER_ERROR (406), so isSuccess and isError still see a known
		// class.
		if (code < 100 || code > 599) {
			//
			// response codes must be between 100 and 599
			//
			code = SERVER_ERROR;
		}
		message = msg;
		localized = msg;
	}

	/**
	 * Creates a new AuthResponse with a resource bundle key.
	 * 
	 * @param respCode
	 *            the response code
	 * @param fmt
	 *            the resource bundle key
	 * @param name
	 *            the external-name of the user
	 * @param conf
	 *            the conference
	 * @param arg
	 *            typically an error message
	 */
	public AuthResponse(int respCode, String fmt, String name, String conf, String arg) {
		// The raw message takes the same "*key args" form that the string constructor parses.
		this(respCode, "*" + fmt + " " + buildArgs(name, conf, arg));
		//
		// set localized from the prescribed args
		//
		try {
			localized = i18n.getStringLegacy("AuthResponse." + fmt, new Object[] { name, conf, arg });
		} catch (Throwable ex) {
			//
			// just use the raw string
			//
			localized = message;
		}
	}

	/**
	 * Arguments are cut off at the first null, so later arguments are dropped. A null name gives
	 * no arguments.
	 */
	private static String buildArgs(String name, String conf, String arg) {
		if (name == null)
			return "";
		if (conf == null)
			return escape(name);
		if (arg == null)
			return escape(name) + '\'' + escape(conf);
		return escape(name) + '\'' + escape(conf) + '\'' + escape(arg);
	}

	/**
	 * Escapes each quote with a backslash. For example, bad'room becomes bad\'room.
	 */
	private static String escape(String raw) {
		if (raw.indexOf('\'') < 0)
			return raw;
		StringBuffer buf = new StringBuffer();
		int off = 0;
		int idx = 0;
		while ((idx = raw.indexOf('\'', off)) >= 0) {
			buf.append(raw.substring(off, idx));
			buf.append("\\'");
			off = idx + 1;
		}
		buf.append(raw.substring(off));

		return buf.toString();
	}

	/**
	 * Returns the integer response code.
	 * 
	 * @return the response code
	 */
	public int getResponseCode() {
		return code;
	}

	/**
	 * Returns the text response message. This includes the localized message according to the default locale.
	 * 
	 * @return the localized text response
	 */
	public String getResponseMessage() {
		return localized;
	}

	/**
	 * Returns the raw (unlocalized) response message.
	 * 
	 * @return the response message from the server in English
	 */
	public String getRawResponseMessage() {
		return message;
	}

	/**
	 * Determines if this is a successful response code.
	 * 
	 * @return <code>true</code> if success
	 */
	public boolean isSuccess() {
		// True for codes 200-299.
		return code / 100 == 2;
	}

	/**
	 * Determines if this is an authorization failure.
	 * 
	 * @return <code>true</code> is authentication failed
	 */
	public boolean isError() {
		// True for codes 400-499.
		return code / 100 == 4;
	}

	@Override
	public String toString() {
		return code + " " + message;
	}

	/**
	 * Main class for testing
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		AuthResponse resp = new AuthResponse("400 *launchFailed \"BOB\"'\"BAD\"'\"BUSTED ROOM\"");
		System.out.println(resp.getResponseMessage());

		resp = new AuthResponse(AuthResponse.FAILED, "launchFailed", "bob", "bad'room", "everything is 'busted'");
		System.out.println(resp.getResponseMessage());
	}
}
