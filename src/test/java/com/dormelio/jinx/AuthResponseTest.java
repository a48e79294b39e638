/*
 * Checks how AuthResponse parses reply lines made of a three-digit code, a space and a message,
 * and how it localizes keyed messages that start with an asterisk. A keyed message is a bundle key
 * followed by arguments separated by single quotes, with a backslash escaping a quote and double
 * quotes enclosing an argument. Malformed lines and codes outside 100..599 map to fixed codes, and
 * messages that cannot be localized are returned as raw text.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AuthResponseTest {
	@Test
	void keyedReplyIsLocalizedFromTheBundle() {
		// The Java literal is the text bob'bad\'room'busted, which splits into bob, bad'room and
		// busted; the template places the second argument after "conference", the first after
		// "for" and the third after the colon.
		AuthResponse resp = new AuthResponse("400 *launchFailed bob'bad\\'room'busted");
		assertEquals(400, resp.getResponseCode());
		assertTrue(resp.isError());
		assertEquals("*launchFailed bob'bad\\'room'busted", resp.getRawResponseMessage());
		assertEquals("Unable to start conference bad'room for bob: busted", resp.getResponseMessage());
	}

	@Test
	void mainPrintsTwoLocalizedLines() {
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave the capture in place for later tests.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			AuthResponse.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		// Requiring the platform line separator checks that the first message ends its own line.
		assertTrue(out.contains("Unable to start conference BAD for BOB: BUSTED ROOM" + System.lineSeparator()), out);
		assertTrue(out.contains("Unable to start conference bad'room for bob: everything is 'busted'"), out);
	}

	@Test
	void plainAndMalformedReplies() {
		AuthResponse ok = new AuthResponse("200 welcome aboard");
		assertEquals(200, ok.getResponseCode());
		assertTrue(ok.isSuccess());
		assertFalse(ok.isError());
		assertEquals("welcome aboard", ok.getResponseMessage());
		assertEquals("200 welcome aboard", ok.toString());
		// too short, a non-digit in the code, no space after the code
		for (String bad : new String[] { "200", "2x0 ok", "2000 ok" }) {
			AuthResponse r = new AuthResponse(bad);
			// Each malformed line keeps its whole text as both raw and display message.
			assertEquals(AuthResponse.UNDECIPHERABLE_RESPONSE, r.getResponseCode(), bad);
			assertEquals(bad, r.getRawResponseMessage());
			assertEquals(bad, r.getResponseMessage());
			assertTrue(r.isError());
		}
	}

	@Test
	void rawCodesOutOfRangeBecomeServerError() {
		// 100 and 599 are the inclusive bounds, kept as given.
		assertEquals(100, new AuthResponse(100, "a").getResponseCode());
		assertEquals(599, new AuthResponse(599, "a").getResponseCode());
		// One past each bound becomes SERVER_ERROR while the message is kept.
		for (int code : new int[] { 99, 600 }) {
			AuthResponse r = new AuthResponse(code, "odd");
			assertEquals(AuthResponse.SERVER_ERROR, r.getResponseCode());
			assertEquals("odd", r.getResponseMessage());
		}
	}

	@Test
	void keyedMessagesQuoteAndEscapeTheirArguments() {
		// double quotes keep a quote inside one argument
		assertEquals("Unable to start conference a'b for x y: z",
				new AuthResponse("400 *launchFailed \"x y\"'\"a'b\"'z").getResponseMessage());
		// the keyed constructor escapes quotes so that its raw text parses back to the same message
		AuthResponse made = new AuthResponse(AuthResponse.FAILED, "launchFailed", "bob", "bad'room", "it's 'down'");
		// Each quote inside an argument gains a backslash and the arguments are joined by bare
		// quotes, so bad'room becomes bad\'room.
		assertEquals("*launchFailed bob'bad\\'room'it\\'s \\'down\\'", made.getRawResponseMessage());
		assertEquals("Unable to start conference bad'room for bob: it's 'down'", made.getResponseMessage());
		// toString yields the code, a space and the raw text, and parsing that line again gives
		// the same localized message.
		assertEquals(made.getResponseMessage(), new AuthResponse(made.toString()).getResponseMessage());
		// arguments stop at the first null
		assertEquals("*launchFailed bob", new AuthResponse(400, "launchFailed", "bob", null, "lost").getRawResponseMessage());
		// With one argument the template's other places render empty, leaving two spaces after
		// "conference" and nothing after the colon.
		assertEquals("Unable to start conference  for bob: ", new AuthResponse("400 *launchFailed bob").getResponseMessage());
	}

	@Test
	void keyedMessagesThatCannotBeLocalizedStayRaw() {
		// localizing turned off, a key with no arguments, a key the bundle lacks
		assertEquals("*launchFailed a'b'c", new AuthResponse("400 *launchFailed a'b'c", false).getResponseMessage());
		assertEquals("*launchFailed", new AuthResponse("400 *launchFailed").getResponseMessage());
		assertEquals("*noSuchKey a'b'c", new AuthResponse("400 *noSuchKey a'b'c").getResponseMessage());
		// The keyed constructor also falls back to raw text when the bundle lacks the key.
		assertEquals("*noSuchKey a'b'c", new AuthResponse(400, "noSuchKey", "a", "b", "c").getResponseMessage());
	}
}
