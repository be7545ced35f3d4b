// Stand-in for the host CLI's API: the checked exception its table helpers throw.
package com.pb.spectrum.api.cli;

public class CliException extends Exception {
	public CliException(String message) {
		super(message);
	}
}
