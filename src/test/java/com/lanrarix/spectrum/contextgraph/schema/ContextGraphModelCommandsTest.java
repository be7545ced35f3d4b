/*
 * Runs the model, query and schema listing commands through the shell against a fresh in-memory
 * server per test, so each test starts from the same sample models and may change or delete them
 * freely. Tables are checked by single padded rows, so any change to column widths or order breaks
 * these checks. The figures agree across tests: 10 entities, 8 relationships, 3 of them Person, 8
 * name properties and 7 BOUGHT relationships.
 */
package com.lanrarix.spectrum.contextgraph.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.spectrum.contextgraph.ShellTestBase;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextGraphModelCommandsTest extends ShellTestBase {

	@Test
	void listsModelsWithAndWithoutCounts() {
		assertTrue(run("contextgraph model list").contains("| sales      |"));
		// With --c two count columns follow the name: 8 relationships, then 10 entities, the same
		// totals that schema list all shows.
		assertTrue(run("contextgraph model list --c").contains("| sales      | 8          | 10         |"));
	}

	@Test
	void clearZeroesCountsAndKeepsTypes() {
		// Clearing zeroes the model's counts but keeps its types, labels and properties, so Person
		// is still listed, now with 0.
		assertEquals("Model sales cleared", run("contextgraph model clear --m sales"));
		assertTrue(run("contextgraph model list --c").contains("| sales      | 0          | 0          |"));
		assertTrue(run("contextgraph schema list entityTypes --m sales").contains("| Person      | 0          |"));
	}

	@Test
	void deleteRemovesModel() {
		assertEquals("Model sales deleted", run("contextgraph model delete --m sales"));
		// Deleting sales empties the server, because sales is the only model in the sample file.
		assertEquals("No results", run("contextgraph model list"));
	}

	@Test
	void exportToFileImportsBackUnderNewName(@TempDir Path dir) {
		String file = dir.resolve("out.json").toString();
		// --cq false leaves the queries out of the export, and an export always carries zero
		// counts, hence Product 0 and no queries in sales2.
		assertEquals("Model metadata for sales exported", run("contextgraph schema export --m sales --f " + file + " --cq false"));
		assertEquals("Model metadata for sales2 imported", run("contextgraph schema import --m sales2 --f " + file));
		assertTrue(run("contextgraph schema list entityTypes --m sales2").contains("| Product     | 0          |"));
		assertEquals("No results", run("contextgraph query list --m sales2"));
	}

	@Test
	void exportAndImportWithDirectoryUseModelFileName(@TempDir Path dir) {
		run("contextgraph schema export --m sales --f " + dir);
		assertTrue(new File(dir.toFile(), "sales.json").exists());
		// A directory given to --f becomes sales.json inside it for both commands, and importing
		// back over sales replaces its counts with the exported zeros.
		assertEquals("Model metadata for sales imported", run("contextgraph schema import --m sales --f " + dir));
		assertTrue(run("contextgraph model list --c").contains("| sales      | 0          | 0          |"));
	}

	@Test
	void exportAndImportOnServerPathWarnDeprecated(@TempDir Path dir) {
		String file = dir.resolve("server.json").toString();
		// Using --p prints this warning, ended by the platform line separator, ahead of the normal
		// message.
		String warning = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
		assertEquals(warning + "Model metadata for sales exported", run("contextgraph schema export --m sales --p " + file));
		assertEquals(warning + "Model metadata for fromServer imported", run("contextgraph schema import --m fromServer --p " + file));
		// Without --cq the export keeps the model's queries, so topBuyers reaches the new model.
		assertTrue(run("contextgraph query list --m fromServer").contains("| topBuyers      |"));
	}

	@Test
	void importLogicalModelCreatesModel() {
		// The logical model named crm is turned into a new model named by --m.
		assertEquals("Logical model imported into model crmModel", run("contextgraph schema importLogicalModel --m crmModel --n crm"));
		assertTrue(run("contextgraph schema list entityTypes --m crmModel").contains("| Customer    | 0          |"));
	}

	@Test
	void copyKeepsQueriesUnlessAsked() {
		// A copy keeps the queries unless --cq false is given, as the second copy shows.
		assertEquals("Model sales copied to withQueries", run("contextgraph schema copy --m sales --nm withQueries"));
		assertTrue(run("contextgraph query list --m withQueries").contains("| bigSpenders    |"));
		run("contextgraph schema copy --m sales --nm noQueries --cq false");
		assertEquals("No results", run("contextgraph query list --m noQueries"));
	}

	@Test
	void queryListFiltersByKind() {
		String all = run("contextgraph query list --m sales");
		assertTrue(all.contains("topBuyers") && all.contains("personBrowser") && all.contains("boughtTogether") && all.contains("bigSpenders"));
		// --c and --v pick two kinds of query together, and any kind not asked for is left out.
		String customAndVisual = run("contextgraph query list --m sales --c --v");
		assertTrue(customAndVisual.contains("topBuyers") && customAndVisual.contains("boughtTogether"));
		assertFalse(customAndVisual.contains("personBrowser") || customAndVisual.contains("bigSpenders"));
		assertTrue(run("contextgraph query list --m sales --s").contains("| bigSpenders |"));
		assertTrue(run("contextgraph query list --m sales --e").contains("| personBrowser |"));
	}

	@Test
	void queryDeleteRemovesQuery() {
		assertEquals("Query topBuyers deleted from model sales", run("contextgraph query delete --m sales --q topBuyers"));
		assertFalse(run("contextgraph query list --m sales").contains("topBuyers"));
		// A second delete finds no such query, and the server's message comes back after Error: .
		assertEquals("Error: Query topBuyers not found in model sales", run("contextgraph query delete --m sales --q topBuyers"));
	}

	@Test
	void listsEntityTypes() {
		String types = run("contextgraph schema list entityTypes --m sales");
		assertTrue(types.contains("| Person      | 3          |") && types.contains("| Store       | 2          |"));
	}

	@Test
	void listsRelationshipLabelsFilteredWithConnections() {
		assertTrue(run("contextgraph schema list relationshipLabels --m sales").contains("| BOUGHT             | 7          |"));
		// --s and --t keep only labels with a connection from Person and one to Store, which rules
		// out BOUGHT, and --c adds the connection rows.
		String toStore = run("contextgraph schema list relationshipLabels --m sales --s Person --t Store --c");
		assertFalse(toStore.contains("BOUGHT"));
		assertTrue(toStore.contains("| WORKS_AT           |           |         | 1          |"));
		// A connection row leaves the label blank and shows * for the end it does not name: 1 from
		// Person and 1 to Store.
		assertTrue(toStore.contains("|                    | Person    | *       | 1          |"));
		assertTrue(toStore.contains("|                    | *         | Store   | 1          |"));
	}

	@Test
	void listsEntityPropertiesOfTypeAndIndexedOnly() {
		String person = run("contextgraph schema list entityProperties --m sales --e Person");
		// --e keeps to Person's own properties, so Product's price is absent, and email has no
		// index.
		assertTrue(person.contains("| email         | STRING    | NONE       |"));
		assertFalse(person.contains("price"));
		String indexed = run("contextgraph schema list entityProperties --m sales --i");
		// --i keeps only the properties whose index type is not NONE, across all entity types.
		assertTrue(indexed.contains("| city          | STRING    | CASE_INSENSITIVE |"));
		assertFalse(indexed.contains("email") || indexed.contains("price"));
	}

	@Test
	void listsRelationshipPropertiesOfLabel() {
		String bought = run("contextgraph schema list relationshipProperties --m sales --r BOUGHT");
		assertTrue(bought.contains("| quantity      | INTEGER   |"));
		// since belongs to WORKS_AT, not BOUGHT, so it is absent here.
		assertFalse(bought.contains("since"));
	}

	@Test
	void listAllShowsVerboseSections() {
		String brief = run("contextgraph schema list all --m sales");
		// Without --v only the totals are shown, and the section tables appear only with it.
		assertTrue(brief.contains("| Entities      | 10          |") && brief.contains("| Relationships | 8           |"));
		assertFalse(brief.contains("Entity Properties"));
		String verbose = run("contextgraph schema list all --m sales --v");
		assertTrue(verbose.contains("Relationship Properties: ") && verbose.contains("| since         | DATE      |"));
		// The verbose label table also carries connection rows, such as BOUGHT's 7 to Product.
		assertTrue(verbose.contains("Indexed Properties: ") && verbose.contains("|                    | *         | Product | 7          |"));
	}

	@Test
	void countsEntityPropertyInTypeOrAll() {
		assertEquals("8", run("contextgraph schema count entityProperty --m sales --p name"));
		assertEquals("3", run("contextgraph schema count entityProperty --m sales --e Person --p name"));
		// A type name with a space must be quoted, and the count of 3 follows the type through the
		// rename.
		run("contextgraph schema rename entityType --m sales --e Person --ne \"Sales Person\" --w");
		assertEquals("3", run("contextgraph schema count entityProperty --m sales --e \"Sales Person\" --p name"));
	}

	@Test
	void countsRelationshipPropertyInLabelOrAll() {
		assertEquals("7", run("contextgraph schema count relationshipProperty --m sales --p date"));
		assertEquals("1", run("contextgraph schema count relationshipProperty --m sales --r WORKS_AT --p since"));
		run("contextgraph schema rename relationshipLabel --m sales --r WORKS_AT --nr \"WORKS AT\" --w");
		assertEquals("1", run("contextgraph schema count relationshipProperty --m sales --r \"WORKS AT\" --p since"));
		// A property that the named label lacks is an error, not a count of 0.
		assertEquals("Error: Property since not found", run("contextgraph schema count relationshipProperty --m sales --r BOUGHT --p since"));
	}

	@Test
	void unknownModelOrMissingFileIsAnError() {
		assertEquals("Error: Model nope not found", run("contextgraph schema list entityTypes --m nope"));
		assertEquals("Error: Model nope not found", run("contextgraph query list --m nope"));
		assertEquals("Error: Model nope not found", run("contextgraph schema export --m nope"));
		assertEquals("Error: Model nope not found", run("contextgraph schema count entityProperty --m nope --p name"));
		// The missing file is named as given, and the message ends with a period, unlike the
		// server's errors.
		assertEquals("Error: File missing.json not found.", run("contextgraph schema import --m sales --f missing.json"));
	}

	@Test
	void noServerLogsAndReturnsNothing() {
		// Nothing listens on port 1, so the command gets no reply and returns null, and the next
		// test's setup sets the property again.
		System.setProperty("contextgraph.url", "http://localhost:1");
		assertNull(run("contextgraph model list"));
	}
}
