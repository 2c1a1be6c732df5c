package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.reflect.Method;

/**
 * Logback pattern converter for the following conversion words:
 * <ul>
 * <li>transaction</li>
 * </ul>
 */
public class TransactionConverter extends ClassicConverter {

	static final String CONVERSION_WORD = "transaction"; //$NON-NLS-1$

	static final String NO_TX = "none"; //$NON-NLS-1$

	static final String UNKNOWN_TX = "unavailable"; //$NON-NLS-1$

	private static final String TX_CLASS_NAME = "com.kabira.platform.Transaction"; //$NON-NLS-1$
	private static final String TX_GET_ID_METHOD_NAME = "getIdentifier"; //$NON-NLS-1$
	private static final String TX_IS_ACTIVE_METHOD_NAME = "isActive"; //$NON-NLS-1$

	private static Class<?> txClass;
	private static Method isActiveMethod;
	private static Method getIdentifierMethod;

	static {

		// Looked up reflectively once, so this class runs without the transaction class present.
		// If any lookup fails, all three stay null and convert reports none.
		try {
			txClass = Class.forName(TX_CLASS_NAME);
			isActiveMethod = txClass.getDeclaredMethod(TX_IS_ACTIVE_METHOD_NAME);
			getIdentifierMethod = txClass.getDeclaredMethod(TX_GET_ID_METHOD_NAME);
		} catch (Exception ignore) {
			txClass = null;
			isActiveMethod = null;
			getIdentifierMethod = null;
		}
	}

	/*
	 * White box unit test-only support.
	 */
	static String whiteBoxTXID = null;

	@Override
	public String convert(ILoggingEvent event) {
		/*
		 * The only time we know we cannot obtain the current transaction (from
		 * Java) is when this converter is handling messages from other process
		 * as those messages originate from Native logging. In which case we
		 * report the transaction as being unavailable.
		 */
		if (event instanceof SBLoggingEvent)
			return UNKNOWN_TX;

		if (txClass == null || isActiveMethod == null || getIdentifierMethod == null)
			return NO_TX;

		try {
			// Both methods are invoked without a receiver, so they must be static. A non-Boolean
			// or null result, or a null identifier, ends in the catch and yields none.
			Object isActive = isActiveMethod.invoke(null);
			if (!(Boolean) isActive)
				return NO_TX;

			Object txID = getIdentifierMethod.invoke(null);

			/*
			 * Invoke toString on the transaction identifier.
			 */
			return txID.toString();
		} catch (Exception ignore) {
		}

		return NO_TX;
	}

	/*
	 * White box unit test API only... needed so that UTs can test against
	 * methods named whiteBoxTestingXXX.
	 */
	static void setWhiteBoxTesting(boolean enable) {

		// Enabling points the lookups at this class's whiteBoxTesting methods, where a null
		// whiteBoxTXID reads as no transaction. Disabling clears all three rather than restoring
		// the class-load lookups, so non-native events then report none.
		if (enable) {
			try {
				txClass = TransactionConverter.class;
				isActiveMethod = txClass.getDeclaredMethod("whiteBoxTestingIsActive"); //$NON-NLS-1$
				getIdentifierMethod = txClass.getDeclaredMethod("whiteBoxTestingGetIdentifier"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new RuntimeException();
			}
		} else {
			txClass = null;
			isActiveMethod = null;
			getIdentifierMethod = null;
		}
	}

	/*
	 * White box unit test API only.
	 */
	static boolean whiteBoxTestingIsActive() {

		return whiteBoxTXID != null;
	}

	/*
	 * White box unit test API only.
	 */
	static String whiteBoxTestingGetIdentifier() {

		return whiteBoxTXID;
	}
}
