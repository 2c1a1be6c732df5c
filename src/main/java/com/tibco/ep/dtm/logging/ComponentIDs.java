package com.tibco.ep.dtm.logging;

/**
 * Constants for the Component ID field used in the log entries.
 */
public class ComponentIDs {
	
	/**
	 * Holds only constants; the private constructor keeps it from being instantiated.
	 */
	private ComponentIDs() {
	}
	
	public static final String TIBCO_EP_DTM = "TIBCO-EP-DTM";
	public static final String TIBCO_EP_SB = "TIBCO-EP-SB";
	public static final String TIBCO_EP_LDM = "TIBCO-EP-LDM";
	public static final String TIBCO_EP_TCS = "TIBCO-EP-TCS";
}
