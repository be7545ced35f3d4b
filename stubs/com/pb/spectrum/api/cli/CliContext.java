// Stand-in for the host CLI's API: the context that the host CLI hands to its plug-in commands.
package com.pb.spectrum.api.cli;

/**
 * Gives a connection to the server whose base URL is the system property contextgraph.url, else
 * the environment variable CONTEXTGRAPH_URL, else http://localhost:8080.
 */
public class CliContext {
	public RESTConnection getConnection() {
		String url = System.getProperty("contextgraph.url", System.getenv("CONTEXTGRAPH_URL"));
		return new RESTConnection(url != null ? url : "http://localhost:8080");
	}
}
