package com.tibco.ep.dtm.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class is the base class of all message bundle implementations. Message
 * bundles are collections of human-readable messages that are intended for
 * consumption through log files; the non-final {@code public static String} fields
 * of message bundle classes represent keys to pre-defined messages that are
 * intended to be examined in the log file. Message bundles are defined using
 * runtime type invariants for message bundle implementations and may use
 * special keys for component IDs and message codes.
 */
public abstract class MessageBundle {
	private static final String CODE_RANGE_KEY = "MessageBundle.messageCodeRange";
	private static final String COMPONENT_ID_KEY = "MessageBundle.componentID";
	private static final String MESSAGE_CODE_KEY_SUFFIX = ".messageCode";
	private static final String NEXT_CODE_KEY = "MessageBundle.nextMessageCode";
	private static final String CAUSE_KEY_SUFFIX = ".cause";
	private static final String REMEDIATION_KEY_SUFFIX = ".remediation";
	private static final String RESOURCES_STEM = "MessageBundle";

	private static Pattern RANGE_PATTERN;
	/**
	 * Group 1 is the low bound and group 2 the high bound; " 100 - 199 " matches.
	 */
	private static final String RANGE_PATTERN_STR = "^\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$";

	static {
		try {
			RANGE_PATTERN = Pattern.compile(RANGE_PATTERN_STR);
		} catch(PatternSyntaxException e) {
			throw new IllegalArgumentException(MessageFormat.format(
					LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_RANGE_PATTERN,
					RANGE_PATTERN_STR));
		}
	}
	
	/**
	 * Return the message code associated with the specified message.
	 * If {@code msg} does not contain a valid message code then -1 is
	 * returned.
	 */
	public static int messageCodeFor(String msg) {
		String s = messageCodeStringFor(msg);
		if (s != null) {
			try {
				// Leading zeros parse away: "00042" gives 42. Any non-numeric text between the '-'
				// and ": " gives -1.
				return Integer.parseInt(s);
			} catch (NumberFormatException ignore) {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Return the message code (as a string) associated with the specified
	 * message. If {@code msg} does not contain a valid message code then
	 * {@code null} is returned.
	 */
	public static String messageCodeStringFor(String msg) {
		// The code is the text between the last '-' before the first ": " and that ": ". For
		// "ABC-00042: Disk full" it is "00042". A message built without a component ID ("00042:
		// text") has no '-' there, so it yields null. msg must not be null.
		int codeEnd = msg.indexOf(": ");
		if (codeEnd == -1) return null;
		int codeStart = msg.lastIndexOf('-', codeEnd);
		if (codeStart == -1) return null;
		return msg.substring(codeStart+1, codeEnd);
	}
	
	/**
	 * Returns the cause associated with the specified error message. The
	 * cause information is obtained from the current locale's message bundle,
	 * or the default locale if the current locale is not defined.
	 *
	 * @param clazz Derived type of {@code MessageBundle}. Must not be null.
	 * @param fieldName Error message of interest. Must not be null.
	 * @return {@code String} describing cause of error. If a description is not
	 * known then {@code null} is returned.
	 */
	public static String causeFor(Class<?> clazz, String fieldName) {
		return causeFor(clazz, Locale.getDefault(), fieldName);
	}

	/**
	 * Returns the cause associated with the specified error message. The
	 * cause information is obtained from the specified locale's message bundle.
	 *
	 * @param clazz Derived type of {@code MessageBundle}. Must not be null.
	 * @param locale Locale used to acquire the resource. Must not be null.
	 * @param fieldName Error message of interest. Must not be null.
	 * @return {@code String} describing cause of error. If a description is not
	 * known then {@code null} is returned.
	 */
	public static String causeFor(Class<?> clazz, Locale locale, String fieldName) {
		// Looks up the "<fieldName>.cause" entry in the bundle beside clazz.
		final ResourceBundle resourceBundle = resourceBundleFor(clazz, RESOURCES_STEM, locale);
		if(resourceBundle != null && resourceBundle.containsKey(fieldName + CAUSE_KEY_SUFFIX)) {
			return resourceBundle.getString(fieldName + CAUSE_KEY_SUFFIX);
		} else {
			return null;
		}
	}

	/**
	 * Returns the remediation associated with the specified error message. The
	 * remediation information is obtained from the current locale's message bundle,
	 * or the default locale if the current locale is not defined.
	 *
	 * @param clazz Derived type of {@code MessageBundle}. Must not be null.
	 * @param fieldName Error message of interest. Must not be null.
	 * @return {@code String} describing remediation for error. If a description is not
	 * known then {@code null} is returned.
	 */
	public static String remediationFor(Class<?> clazz, String fieldName) {
		return remediationFor(clazz, Locale.getDefault(), fieldName);
	}

	/**
	 * Returns the remediation associated with the specified error message. The
	 * remediation information is obtained from the specified locale's message bundle.
	 *
	 * @param clazz Derived type of {@code MessageBundle}. Must not be null.
	 * @param locale Locale used to acquire the resource. Must not be null.
	 * @param fieldName Error message of interest. Must not be null.
	 * @return {@code String} describing remediation for error. If a description is not
	 * known then {@code null} is returned.
	 */
	public static String remediationFor(Class<?> clazz, Locale locale, String fieldName) {
		// Looks up the "<fieldName>.remediation" entry in the bundle beside clazz.
		final ResourceBundle resourceBundle = resourceBundleFor(clazz, RESOURCES_STEM, locale);
		if(resourceBundle != null && resourceBundle.containsKey(fieldName + REMEDIATION_KEY_SUFFIX)) {
			return resourceBundle.getString(fieldName + REMEDIATION_KEY_SUFFIX);
		} else {
			return null;
		}
	}

	/**
	 * Initialize non-final {@code public static String} fields of the specified type, for the locale
	 * fetched via {@link Locale#getDefault()}, with messages read from the resource bundle
	 * <code>MessageBundle</code> in the same package as the specified class.
	 *
	 * @throws IllegalArgumentException If {@code clazz} is not a type that derives from
	 * {@code MessageBundle}; If {@code clazz} does not represent a valid message bundle type.
	 * @param clazz Derived type of {@code MessageBundle}. Must not be null.
	 */
	public static void initializeMessages(Class<?> clazz) throws IllegalArgumentException {
		initializeMessages(clazz, RESOURCES_STEM);
	}


	static void initializeMessages(Class<?> clazz, String resourcesStem)
	throws IllegalArgumentException {
		ResourceBundle resourceBundle;
		StringBuilder errors = new StringBuilder();
		// The default locale selects the bundle and also supplies the language reported in error
		// messages.
		final Locale locale = Locale.getDefault();

		// Reject non-MessageBundle types before any resource lookup.
		if(!MessageBundle.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException(
					MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_CLASS, clazz.getName(), MessageBundle.class.getName()));
		} else {
			try {
				resourceBundle = resourceBundleFor(clazz, resourcesStem, locale);
				if(resourceBundle == null) {
					throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_BUNDLE, clazz.getName(), clazz.getPackage().getName() + "." + resourcesStem));
				}
			} catch(MissingResourceException e) {
				throw new IllegalArgumentException(MessageFormat.format(
						LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_BUNDLE,
						clazz.getName(),
						clazz.getPackage().getName() + "." + resourcesStem), e);
			}
		}

		String componentID;
		if(resourceBundle.containsKey(COMPONENT_ID_KEY)) {
			componentID = resourceBundle.getString(COMPONENT_ID_KEY);
		} else {
			componentID = null;
		}

		List<int[]> ranges = new ArrayList<int[]>();

		if(resourceBundle.containsKey(CODE_RANGE_KEY)) {
			String rangeListStr = resourceBundle.getString(CODE_RANGE_KEY);
			// Ranges are comma-separated, for example "100-199, 300-399". Whitespace around each
			// bound is tolerated by RANGE_PATTERN.
			String[] rangeStrs = rangeListStr.split(",");

			for(String rangeStr : rangeStrs) {
				Matcher m = RANGE_PATTERN.matcher(rangeStr);
				if(!m.matches()) {
					appendErrorsIfPresent(null,
							MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_KEY,
									resourceBundle.getBaseBundleName(),
									locale.getLanguage(),
									CODE_RANGE_KEY, rangeStr),
									errors);
				} else {
					int rangeLow = Integer.parseInt(m.group(1));
					int rangeHigh = Integer.parseInt(m.group(2));
					// The low bound must be positive and not above the high bound. A failing entry
					// is reported and left out of the range list.
					if(rangeLow <= 0 || rangeLow > rangeHigh) {
						appendErrorsIfPresent(null,
								MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_KEY,
										resourceBundle.getBaseBundleName(),
										locale.getLanguage(),
										CODE_RANGE_KEY, rangeStr),
										errors);
					} else {
						ranges.add(new int[] { rangeLow, rangeHigh });
					}
				}
			}
		}

		// -1 means nextMessageCode gave no upper bound, which disables the ">= nextCode" check
		// below.
		int nextCode = -1;
		if(resourceBundle.containsKey(NEXT_CODE_KEY)) {
			String nextCodeStr = resourceBundle.getString(NEXT_CODE_KEY).trim();
			try {
				nextCode = Integer.parseInt(nextCodeStr);
				// With no range key the range list is empty, so any nextMessageCode is reported as
				// invalid.
				if(!inRange(nextCode, ranges)) {
					appendErrorsIfPresent(null,
							MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_KEY,
									resourceBundle.getBaseBundleName(),
									locale.getLanguage(),
									NEXT_CODE_KEY, nextCodeStr),
									errors);
				}
			} catch(NumberFormatException e) {
				appendErrorsIfPresent(null,
						MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_KEY,
								resourceBundle.getBaseBundleName(),
								locale.getLanguage(),
								NEXT_CODE_KEY, nextCodeStr),
								errors);
			}
		}

		// now set all string fields of this class that are defined in the resource
		// bundle
		Field[] fields = clazz.getDeclaredFields();
		Set<String> fieldNames = new HashSet<String>();

		Map<String, String> usedMessageCodes = new HashMap<String, String>();

		StringBuilder missingKeys = new StringBuilder();
		StringBuilder invalidMessageCodes = new StringBuilder();
		StringBuilder missingCauseProps = new StringBuilder();
		StringBuilder missingRemediationProps = new StringBuilder();
		StringBuilder duplicateMessageCodes = new StringBuilder();

		for(int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			// Every declared field name is recorded before filtering, so a bundle key naming any
			// field counts as a member in the check below.
			fieldNames.add(field.getName());

			// Only non-final public static String fields receive messages; all other fields are
			// left untouched.
			if(!(String.class.isAssignableFrom(field.getType()))
					|| (field.getModifiers() & Modifier.STATIC) != Modifier.STATIC
					|| (field.getModifiers() & Modifier.PUBLIC) != Modifier.PUBLIC
					|| (field.getModifiers() & Modifier.FINAL) != 0) {
				continue;
			}

			String resourceKey = field.getName();

			if(!resourceBundle.containsKey(resourceKey)) {
				missingKeys.append(resourceKey);
				missingKeys.append(", ");
			} else {
				String messageCodeKey = resourceKey + MESSAGE_CODE_KEY_SUFFIX;
				String messageCodeStr = null;

				if(resourceBundle.containsKey(messageCodeKey)) {
					try {
						int messageCode = Integer.parseInt(resourceBundle.getString(messageCodeKey).trim());
						// A valid code must lie in a declared range and, when nextMessageCode is
						// set, be below it. An invalid code is only recorded here; it is still
						// formatted into the field value.
						if(!inRange(messageCode, ranges)
								|| (nextCode != -1 && messageCode >= nextCode)) {
							invalidMessageCodes.append(messageCodeKey);
							invalidMessageCodes.append(", ");
						}

						// Codes are zero-padded to five digits, so 42 becomes "00042". Codes above
						// 99999 keep all their digits. Duplicates are detected on this padded
						// form, so "42" and "042" in the properties file collide.
						messageCodeStr = String.format(Locale.ROOT, "%05d", messageCode);

						// check that the message code is not already used
						String duplicateCodeOwner = usedMessageCodes.get(messageCodeStr);
						if(duplicateCodeOwner == null) {
							usedMessageCodes.put(messageCodeStr, messageCodeKey);
						} else {
							duplicateMessageCodes.append(messageCodeKey);
							duplicateMessageCodes.append(", ");
						}
					} catch(NumberFormatException e) {
						invalidMessageCodes.append(messageCodeKey);
						invalidMessageCodes.append(", ");
					}

					// message has a defined message code; check that cause and remediation
					// properties are also defined
					if(!resourceBundle.containsKey(resourceKey + CAUSE_KEY_SUFFIX)) {
						missingCauseProps.append(resourceKey);
						missingCauseProps.append(", ");
					}

					if(!resourceBundle.containsKey(resourceKey + REMEDIATION_KEY_SUFFIX)) {
						missingRemediationProps.append(resourceKey);
						missingRemediationProps.append(", ");
					}
				}

				String resourceValue = resourceBundle.getString(resourceKey);
				String fieldValue;

				if(messageCodeStr != null) {
					if(componentID != null) {
						// This produces "COMP-00042: text". messageCodeStringFor relies on exactly
						// this '-' and ": " layout.
						fieldValue = String.format("%s-%s: %s", componentID, messageCodeStr, resourceValue);
					} else {
						fieldValue = String.format("%s: %s", messageCodeStr, resourceValue);
					}
				} else {
					fieldValue = resourceValue;
				}

				try {
					// The target is null because the field is static.
					field.set(null, fieldValue);
				} catch(IllegalAccessException e) {
					throw new IllegalArgumentException(
							MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_ILLEGAL_ACCESS, clazz.getName(), field.getName()), e
					);
				}
			}
		}

		{
			StringBuilder missingMembers = new StringBuilder();

			// Metadata keys and the .messageCode, .cause and .remediation entries are exempt.
			// Every other key must name a declared field.
			for(String key : resourceBundle.keySet()) {
				if(key.equals(COMPONENT_ID_KEY) || key.equals(CODE_RANGE_KEY) ||
						key.equals(NEXT_CODE_KEY) || key.endsWith(MESSAGE_CODE_KEY_SUFFIX) ||
						key.endsWith(CAUSE_KEY_SUFFIX) || key.endsWith(REMEDIATION_KEY_SUFFIX)) {
					continue;
				} else if(!fieldNames.contains(key)) {
					missingMembers.append(key);
					missingMembers.append(", ");
				}
			}

			// Once any message declares a code, both nextMessageCode and messageCodeRange become
			// mandatory.
			if(usedMessageCodes.size() > 0) {
				// if there are any defined message codes then the nextCode and ranges meta-
				// data must also exist
				if(!resourceBundle.containsKey(NEXT_CODE_KEY)) {
					appendErrorsIfPresent(null, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_CODE_META_DATA,
							resourceBundle.getBaseBundleName(), locale.getLanguage(), NEXT_CODE_KEY), errors);
				}

				if(!resourceBundle.containsKey(CODE_RANGE_KEY)) {
					appendErrorsIfPresent(null, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_CODE_META_DATA,
							resourceBundle.getBaseBundleName(), locale.getLanguage(), CODE_RANGE_KEY), errors);
				}
			}

			appendErrorsIfPresent(missingKeys, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_KEYS, clazz.getName(), resourceBundle.getBaseBundleName()), errors);
			appendErrorsIfPresent(invalidMessageCodes, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_INVALID_CODES,
					resourceBundle.getBaseBundleName(), locale.getLanguage()), errors);
			appendErrorsIfPresent(duplicateMessageCodes, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_DUPLICATE_CODES,
					resourceBundle.getBaseBundleName(), locale.getLanguage()), errors);
			appendErrorsIfPresent(missingCauseProps, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_CAUSES,
					resourceBundle.getBaseBundleName(), locale.getLanguage()), errors);
			appendErrorsIfPresent(missingRemediationProps, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_REMEDIATIONS,
					resourceBundle.getBaseBundleName(), locale.getLanguage()), errors);
			appendErrorsIfPresent(missingMembers, MessageFormat.format(LoggingMessageBundle.MESSAGE_BUNDLE_MISSING_MEMBERS,
					resourceBundle.getBaseBundleName(), locale.getLanguage(), clazz.getName()), errors);

			// Every accumulated problem surfaces only through this assert. With assertions
			// disabled, a malformed bundle is accepted and the fields are still assigned.
			assert errors.length() == 0 : errors.toString();
		}
	}

	/**
	 * An empty range list matches no code. Both bounds are inclusive.
	 */
	private static boolean inRange(int messageCode, List<int[]> ranges) {
		for(int[] rangeElt : ranges) {
			int rangeLow = rangeElt[0];
			int rangeHigh = rangeElt[1];

			if(messageCode >= rangeLow && messageCode <= rangeHigh) {
				return true;
			}
		}

		return false;
	}

	private static ResourceBundle resourceBundleFor(Class<?> clazz, String resourcesStem, Locale locale) {
		String bundleName = clazz.getPackage().getName() + "." + resourcesStem;
		// Only .properties files are considered. They are loaded through the class's own loader
		// from the class's package, for example "com.example.MessageBundle".
		Control propertyControl = Control.getControl(Control.FORMAT_PROPERTIES);
		return ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader(), propertyControl);
	}

	/**
	 * If {@code listBuffer} is either null or has non-zero length then append to
	 * {@code errorBuffer} a message describing the elements of {@code listBuffer}.
	 */
	private static void appendErrorsIfPresent(StringBuilder listBuffer, String errorText, StringBuilder errorBuffer) {
		// A null list means the error is unconditional. Otherwise the error is added only when
		// items were collected. Errors are joined with ". ", and the trailing ", " of the item
		// list is dropped.
		if(listBuffer == null || listBuffer.length() > 0) {
			if(errorBuffer.length() > 0) {
				errorBuffer.append(". ");
			}

			errorBuffer.append(errorText);
			if(listBuffer != null) {
				String s = listBuffer.toString();
				errorBuffer.append(s, 0, s.length()-(s.endsWith(", ") ? 2 : 0));
			}
		}
	}
}
