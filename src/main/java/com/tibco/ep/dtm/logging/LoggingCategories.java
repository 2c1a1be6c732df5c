/*
 * Holds the logger names used by the engine in three enums. Each constant's toString returns its
 * dotted logger name, and withChildren appends segments to it.
 */
package com.tibco.ep.dtm.logging;

/**
 * Utility class which contains the available logging categories for the TIBCO Event Processing engine.
 */
public class LoggingCategories {
	/**
	 * Engine categories; the Audit and Deadlock names are the loggers given fixed levels and their
	 * own files by the engine logging state.
	 */
	public enum DTM {
		Administration("com.tibco.ep.dtm.administration"),
		Audit("com.tibco.ep.dtm.audit"),
		Client("com.tibco.ep.dtm.client"),
		Communication("com.tibco.ep.dtm.communication"),
		CommunicationDiscovery("com.tibco.ep.dtm.communication.discovery"),
		CommunicationDistribution("com.tibco.ep.dtm.communication.distribution"),
		CommunicationEngine("com.tibco.ep.dtm.communication.engine"),
		Configuration("com.tibco.ep.dtm.configuration"),
		ConfigurationSerialization("com.tibco.ep.dtm.configuration.serialization"),
		/**
		 * Lies under configuration, not audit, so it is not one of the read-only audit loggers.
		 */
		ConfigurationAudit("com.tibco.ep.dtm.configuration.audit"),
		Deadlock("com.tibco.ep.dtm.deadlock"),
		Debugger("com.tibco.ep.dtm.debugger"),
		Deploy("com.tibco.ep.dtm.deploy"),
		Engine("com.tibco.ep.dtm.engine"),
		HighAvailability("com.tibco.ep.dtm.highavailability"),
		HighAvailabilityZone("com.tibco.ep.dtm.highavailability.availabilityzone"),
		HighAvailabilityDistribution("com.tibco.ep.dtm.highavailability.distribution"),
		HighAvailabilityMapping("com.tibco.ep.dtm.highavailability.mapping"),
		HighAvailabilityPartition("com.tibco.ep.dtm.highavailability.partition"),
		HighAvailabilityQuorum("com.tibco.ep.dtm.highavailability.quorum"),
		HighAvailabilityRouting("com.tibco.ep.dtm.highavailability.routing"),
		InternalError("com.tibco.ep.dtm.internalerror"),
		JavaRuntime("com.tibco.ep.dtm.javaruntime"),
		Lifecycle("com.tibco.ep.dtm.lifecycle"),
		SharedMemory("com.tibco.ep.dtm.sharedmemory"),
		Runtime("com.tibco.ep.dtm.runtime"),
		Security("com.tibco.ep.dtm.security"),
		/**
		 * These names sit directly under com.tibco.ep.dtm, not under the Security name, so a level
		 * set on Security does not reach them through the logger hierarchy.
		 */
		SecurityAuthentication("com.tibco.ep.dtm.authentication"),
		SecurityAuthorization("com.tibco.ep.dtm.authorization"),
		SystemOut("com.tibco.ep.dtm.stdout"),
		SystemErr("com.tibco.ep.dtm.stderr");

		private final String categoryID;
		private DTM(String categoryID) {
			this.categoryID = categoryID;
		}
		
		/**
		 * Returns the category ID rather than the constant name, so DTM.Audit.toString() gives
		 * com.tibco.ep.dtm.audit while name() still gives Audit.
		 */
		@Override
		public String toString() {
			return categoryID;
		}
		
		/**
		 * Joins segments with dots: DTM.Engine.withChildren("a", "b") gives
		 * com.tibco.ep.dtm.engine.a.b. With no arguments or a null array it returns the ID alone;
		 * an empty segment leaves a trailing dot.
		 */
		public String withChildren(String... children) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.categoryID);
			if (children != null)
				for (String child : children ) {
					sb.append('.');
					sb.append(child);
				}
			return sb.toString();
		}
	}

	/**
	 * EventFlow categories, built the same way as DTM.
	 */
	public enum EventFlow {
		Adapter("com.tibco.ep.eventflow.adapter"),
		Client("com.tibco.ep.eventflow.client"),
		Communication("com.tibco.ep.eventflow.communication"),
		Configuration("com.tibco.ep.eventflow.configuration"),
		DataSource("com.tibco.ep.eventflow.datasource"),
		Debugger("com.tibco.ep.eventflow.debugger"),
		Events("com.tibco.ep.eventflow.events"),
		Function("com.tibco.ep.eventflow.function"),
		Operator("com.tibco.ep.eventflow.operator"),
		TypeCheck("com.tibco.ep.eventflow.typecheck");
		
		private final String categoryID;
		private EventFlow(String categoryID) {
			this.categoryID = categoryID;
		}
		
		@Override
		public String toString() {
			return categoryID;
		}
		
		/**
		 * Builds the name the same way as DTM.withChildren, from the EventFlow ID.
		 */
		public String withChildren(String... children) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.categoryID);
			if (children != null)
				for (String child : children ) {
					sb.append('.');
					sb.append(child);
				}
			return sb.toString();
		}
	}
	
	/**
	 * LiveView categories, built the same way as DTM.
	 */
	public enum LiveView {
		Alert("com.tibco.ep.liveview.alert"),
		Client("com.tibco.ep.liveview.client"),
		Communication("com.tibco.ep.liveview.communication"),
		Configuration("com.tibco.ep.liveview.configuration"),
		Compiler("com.tibco.ep.liveview.compiler"),
		Publish("com.tibco.ep.liveview.publish"),
		Query("com.tibco.ep.liveview.query"),
		Table("com.tibco.ep.liveview.table"),
		WebContainer("com.tibco.ep.liveview.webcontainer");
		
		private final String categoryID;
		private LiveView(String categoryID) {
			this.categoryID = categoryID;
		}
		
		@Override
		public String toString() {
			return categoryID;
		}
		
		public String withChildren(String... children) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.categoryID);
			if (children != null)
				for (String child : children ) {
					sb.append('.');
					sb.append(child);
				}
			return sb.toString();
		}
	}

	/**
	 * The private constructor means the class is used only through its nested enums.
	 */
	private LoggingCategories() {
	}
}
