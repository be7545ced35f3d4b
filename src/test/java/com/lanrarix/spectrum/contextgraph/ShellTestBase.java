/*
 * Gives every test class one Spring Shell loaded with the plug-ins, and every test its own server
 * read from stubs/models.json, so changes made by one test never reach the next. The server takes
 * a free port, which is written to the contextgraph.url system property that the commands'
 * connection is built from, so the property is always set before a test's first command.
 */
package com.lanrarix.spectrum.contextgraph;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

import server.ContextGraphServer;

/**
 * Loads the plug-ins into Spring Shell as its Bootstrap does, and starts the stand-in server with
 * the sample models on a free port for each test.
 */
public abstract class ShellTestBase {
	private static JLineShellComponent shell;
	private HttpServer server;

	@BeforeAll
	static void startShell() throws IOException {
		shell = new Bootstrap(new String[0]).getJLineShellComponent();
	}

	@BeforeEach
	void startServer() throws IOException {
		server = ContextGraphServer.start(0, "stubs/models.json");
		System.setProperty("contextgraph.url", "http://localhost:" + server.getAddress().getPort());
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/** The command's returned text, the line parsed by the shell as typed. */
	protected static String run(String line) {
		// Null when the command gives no result.
		return (String) shell.executeCommand(line).getResult();
	}
}
