/*
 * Checks MessageBundle as a caller sees it: a bundle class's constants come back as coded message
 * texts, causes and remediations are looked up by field name, codes are read from only one place
 * in a text, and a broken bundle is refused with one error listing every broken rule.
 */
package com.tibco.ep.dtm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.MessageFormat;

import org.junit.Test;

import com.example.bundle.ExampleMessages;
import com.example.bundle.bad.BadMessages;

public class MessageBundleTest {

	@Test
	public void callerBundleGetsCodedMessagesCausesAndRemediations() {
		assertEquals("EXAMPLE-00101: Disk {0} is full", ExampleMessages.DISK_FULL);
		assertEquals("Ready", ExampleMessages.READY);
		assertEquals("kept", ExampleMessages.CONSTANT);
		// The digits after "EXAMPLE-" and before the colon, 00101, come back as the number 101,
		// while messageCodeStringFor keeps the leading zeros as text.
		assertEquals(101, MessageBundle.messageCodeFor(ExampleMessages.DISK_FULL));
		assertEquals("00301", MessageBundle.messageCodeStringFor(ExampleMessages.SLOW));
		assertEquals("The disk has no space left", MessageBundle.causeFor(ExampleMessages.class, "DISK_FULL"));
		assertEquals("Wait", MessageBundle.remediationFor(ExampleMessages.class, "SLOW"));
		assertNull(MessageBundle.causeFor(ExampleMessages.class, "READY"));
		assertTrue(MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "x").contains("x"));
	}

	@Test
	public void messageCodesAreReadOnlyFromTheirPlace() {
		assertEquals(-1, MessageBundle.messageCodeFor(ExampleMessages.READY));
		// No code is read without a component before a dash or with a non-number after it; with
		// several dashes and colons, the digits just before the first colon still count.
		assertEquals(-1, MessageBundle.messageCodeFor("00042: no component"));
		assertEquals(-1, MessageBundle.messageCodeFor("EXAMPLE-abc: not a number"));
		assertEquals(42, MessageBundle.messageCodeFor("A-B-00042: text: more"));
	}

	@Test
	public void bundleRulesAreCheckedUnderAssertions() {
		try {
			MessageBundle.initializeMessages(BadMessages.class);
			fail("bad bundle accepted");
		} catch (AssertionError expected) {
			String errors = expected.getMessage();
			// Counts the occurrences of the phrase: split with limit -1 keeps the trailing empty
			// piece, so two occurrences give three pieces.
			assertEquals(errors, 2, errors.split("invalid MessageBundle.messageCodeRange", -1).length - 1);
			assertTrue(errors, errors.contains("fields with no key in com.example.bundle.bad.MessageBundle: FOUR"));
			assertTrue(errors, errors.contains("invalid message codes: ONE.messageCode"));
			assertTrue(errors, errors.contains("duplicate message codes: THREE.messageCode"));
			assertTrue(errors, errors.contains("no cause for: THREE"));
			assertTrue(errors, errors.contains("no remediation for: TWO"));
			assertTrue(errors, errors.contains("keys with no field in " + BadMessages.class.getName() + ": EXTRA"));
		}
		// A class that is no bundle, and a real bundle given a bundle name that does not exist,
		// are both rejected with a message naming the class.
		for (Class<?> notABundle : new Class<?>[] {String.class, ExampleMessages.class}) {
			try {
				MessageBundle.initializeMessages(notABundle, "NoSuchBundle");
				fail(notABundle + " accepted");
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains(notABundle.getName()));
			}
		}
	}
}
