package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AuthResponseTest {
	@Test
	void keyedReplyIsLocalizedFromTheBundle() {
		AuthResponse resp = new AuthResponse("400 *launchFailed bob'bad\\'room'busted");
		assertEquals(400, resp.getResponseCode());
		assertTrue(resp.isError());
		assertEquals("*launchFailed bob'bad\\'room'busted", resp.getRawResponseMessage());
		assertEquals("Unable to start conference bad'room for bob: busted", resp.getResponseMessage());
	}
}
