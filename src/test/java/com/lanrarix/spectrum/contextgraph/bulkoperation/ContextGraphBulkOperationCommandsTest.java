/*
 * Exercises the schema rename, delete and index commands through the shell against a fresh
 * in-memory server per test. Each request becomes a job that the server applies later on its
 * single job thread. Job ids count up from 1 for each server, so every test sees its own
 * numbering. A job that finds nothing to change ends FAILED with a reason, while an unknown model
 * is refused at once and no job is made.
 */
package com.lanrarix.spectrum.contextgraph.bulkoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.spectrum.contextgraph.ShellTestBase;

import org.junit.jupiter.api.Test;

/**
 * Each command waits with --w so that the listing after it sees the job's change.
 */
class ContextGraphBulkOperationCommandsTest extends ShellTestBase {

	@Test
	void renameEntityType() {
		// Human keeps Person's count of 3, so the rename moves the existing type rather than
		// adding an empty one.
		assertTrue(run("contextgraph schema rename entityType --m sales --e Person --ne Human --w").startsWith("Entity type rename successfully submitted. Status=COMPLETED"));
		String types = run("contextgraph schema list entityTypes --m sales");
		assertTrue(types.contains("| Human       | 3          |"));
		assertFalse(types.contains("Person"));
	}

	@Test
	void renameRelationshipLabelWhereConnected() {
		// BOUGHT runs from Person to Product, so naming both ends selects it, and the renamed
		// label keeps its count of 7.
		run("contextgraph schema rename relationshipLabel --m sales --r BOUGHT --nr PURCHASED --s Person --t Product --w");
		assertTrue(run("contextgraph schema list relationshipLabels --m sales").contains("| PURCHASED          | 7          |"));
		// WORKS_AT has no connection to Product, so the job finds no matching label and ends
		// FAILED instead of renaming it.
		assertTrue(run("contextgraph schema rename relationshipLabel --m sales --r WORKS_AT --nr EMPLOYED --t Product --w").contains("Status=FAILED"));
	}

	@Test
	void renameEntityPropertyInAllTypes() {
		// An --e with no value leaves the type open, so every entity type is renamed and title
		// then counts the 8 that name counted across all types.
		assertTrue(run("contextgraph schema rename entityProperty --m sales --e --p name --np title --w").startsWith("Property rename successfully submitted. Status=COMPLETED"));
		assertEquals("8", run("contextgraph schema count entityProperty --m sales --p title"));
	}

	@Test
	void renameRelationshipPropertyInLabel() {
		// Only BOUGHT's date is renamed, and its DATE type carries over to boughtOn.
		run("contextgraph schema rename relationshipProperty --m sales --r BOUGHT --p date --np boughtOn --w");
		String properties = run("contextgraph schema list relationshipProperties --m sales --r BOUGHT");
		assertTrue(properties.contains("| boughtOn      | DATE      |"));
	}

	@Test
	void deleteEntityType() {
		assertTrue(run("contextgraph schema delete entityType --m sales --e Store --w").startsWith("Entity type delete successfully submitted. Status=COMPLETED"));
		assertFalse(run("contextgraph schema list entityTypes --m sales").contains("Store"));
	}

	@Test
	void deleteRelationshipLabelWhereConnected() {
		// --t Store picks WORKS_AT, the label that connects to Store, while BOUGHT, which does
		// not, is left in place.
		run("contextgraph schema delete relationshipLabel --m sales --r WORKS_AT --t Store --w");
		String labels = run("contextgraph schema list relationshipLabels --m sales");
		assertFalse(labels.contains("WORKS_AT"));
		assertTrue(labels.contains("BOUGHT"));
	}

	@Test
	void deleteEntityPropertyOfType() {
		assertTrue(run("contextgraph schema delete entityProperty --m sales --e Person --p name --w").startsWith("Property delete successfully submitted. Status=COMPLETED"));
		// Person held 3 of the 8 name properties, so 8 - 3 = 5 remain in the other types.
		assertEquals("5", run("contextgraph schema count entityProperty --m sales --p name"));
	}

	@Test
	void deleteRelationshipPropertyInAllLabels() {
		// With no --r the delete reaches every label that has since.
		run("contextgraph schema delete relationshipProperty --m sales --p since --w");
		assertFalse(run("contextgraph schema list relationshipProperties --m sales").contains("since"));
	}

	@Test
	void modifyIndexType() {
		// The index type is given in mixed case as Exact and still accepted, and the listing then
		// shows it as EXACT.
		assertTrue(run("contextgraph schema modify indexType --m sales --p price --i Exact --w").startsWith("Index change successfully submitted. Status=COMPLETED"));
		assertTrue(run("contextgraph schema list entityProperties --m sales --i").contains("| price         | DOUBLE    | EXACT            |"));
	}

	@Test
	void waitReportsFailedReason() {
		// Description is built from operation, node kind, change kind, subject and model, and
		// Failed Reason is added only when the job fails.
		assertEquals("Entity type rename successfully submitted. Status=FAILED Messages={Description= rename nodes types Nobody in model sales, Failed Reason= Entity type Nobody not found in model sales}.",
				run("contextgraph schema rename entityType --m sales --e Nobody --ne Human --w"));
		// An unknown model is refused as the request arrives, so no job exists and the error comes
		// back even without --w.
		assertEquals("Error: Model nope not found", run("contextgraph schema delete entityType --m nope --e Store"));
	}

	@Test
	void unknownIndexTypeSendsNothing() {
		// FUZZY is not a known index type, so the command prints nothing.
		assertNull(run("contextgraph schema modify indexType --m sales --p price --i FUZZY"));
		// No job was made for it, so the next one is job 1.
		assertEquals("Index change successfully submitted. \nStatus can be checked using 'contextgraph job status --id 1'.",
				run("contextgraph schema modify indexType --m sales --p price --i NONE"));
	}
}
