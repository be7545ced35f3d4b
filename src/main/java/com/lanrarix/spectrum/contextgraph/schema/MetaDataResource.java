/*
 * Binds the JSON of a logical model export with Jackson, keeping resourceContent as an untyped
 * tree so the model can be passed on unchanged as text.
 */
package com.lanrarix.spectrum.contextgraph.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The logical model export reply, {"resource": {"resourceContent": {...}}}. Other fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDataResource {
	@JsonProperty
	private Resource resource;

	public Resource getResource() {
		return resource;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Resource {
		@JsonProperty
		private JsonNode resourceContent;

		/**
		 * The resource's content as JSON text.
		 */
		public String getResourceContentAsJSON() {
			// Throws NullPointerException if the reply carried no resourceContent at all.
			return resourceContent.toString();
		}
	}
}
