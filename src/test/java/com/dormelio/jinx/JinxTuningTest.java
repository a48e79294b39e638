/*
 * Checks tuning values read from system properties named "jinx." plus the setting's name. Each
 * setting has a default, and some also have per-key defaults; an override is taken only if it
 * parses and falls within the setting's range or allowed values, and otherwise the default stays.
 * Debug and log flags are switched on by their own keys.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JinxTuningTest {
	/** Runs body with the system property name set to value, then clears it. */
	private static void with(String name, String value, Runnable body) {
		System.setProperty(name, value);
		try {
			body.run();
		} finally {
			System.clearProperty(name);
		}
	}

	@Test
	void defaultsApplyWithoutOverrides() {
		assertEquals(Boolean.FALSE, JinxTuning.UseAsyncIO.getValue());
		assertEquals(128000, JinxTuning.TransceiverStack.getIntValue());
		assertEquals("2.0", JinxTuning.AuthVersion.getValue());
		assertEquals((1L << 30) - 1, JinxTuning.MaxRecordingSize.getLongValue());
	}

	@Test
	void perKeyDefaultsReplaceTheGeneralOneUntilOverridden() {
		// Keys 1 and 2 each have their own default (64 and 256); a set override replaces the keyed
		// default, turning 64 into 128.
		assertEquals(64, JinxTuning.AsyncIdleQueueLength.getIntValue(1));
		assertEquals(256, JinxTuning.AsyncIdleQueueLength.getIntValue(2));
		with("jinx.AsyncIdleQueueLength", "128", () -> assertEquals(128, JinxTuning.AsyncIdleQueueLength.getIntValue(1)));
	}

	@Test
	void overridesWithinRangeOrAllowedAreTakenOthersRefused() {
		String stack = "jinx.TransceiverStack";
		with(stack, "0", () -> assertEquals(0, JinxTuning.TransceiverStack.getIntValue()));
		// Hex is parsed; 0x100000 is 1048576, the top of the range, since 1048577 is refused
		// below.
		with(stack, "0x100000", () -> assertEquals(1 << 20, JinxTuning.TransceiverStack.getIntValue()));
		for (String bad : new String[] { "-1", "1048577", "big" })
			with(stack, bad, () -> assertEquals(128000, JinxTuning.TransceiverStack.getIntValue(), bad));
		// The value is beyond the int range, so it is read as a long: 4294967296 is 2 to the 32nd.
		with("jinx.MaxRecordingSize", "4294967296", () -> assertEquals(1L << 32, JinxTuning.MaxRecordingSize.getLongValue()));
		with("jinx.AuthVersion", "1.0", () -> assertEquals("1.0", JinxTuning.AuthVersion.getValue()));
		// 3.0 is not an accepted version, so the default 2.0 is kept.
		with("jinx.AuthVersion", "3.0", () -> assertEquals("2.0", JinxTuning.AuthVersion.getValue()));
		with("jinx.UseAsyncIO", "true", () -> assertEquals(Boolean.TRUE, JinxTuning.UseAsyncIO.getValue()));
		// A text that is not true yields FALSE.
		with("jinx.UseAsyncIO", "maybe", () -> assertEquals(Boolean.FALSE, JinxTuning.UseAsyncIO.getValue()));
	}

	@Test
	void flagsAreSwitchedOnByTheirKeys() {
		assertFalse(DebugFlags.LOCKS.show());
		with("debug.jinx.locks", "true", () -> {
			assertTrue(DebugFlags.LOCKS.show());
			assertFalse(DebugFlags.HELLO.show());
		});
		// LogFlags keys differ from some field names
		with("debug.log.launch", "true", () -> assertTrue(LogFlags.START_STOP.show()));
	}
}
