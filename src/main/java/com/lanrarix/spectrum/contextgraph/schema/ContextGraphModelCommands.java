/*
 * Spring Shell commands that turn CLI options into REST calls against the context graph
 * configuration service, using the connection held by the injected CliContext, and turn the
 * replies into console text. Most replies are JSON objects with a boolean "success" flag, then
 * either "result" text or an "Error" message, which the commands return as "Error: ..."; list
 * replies are JSON arrays rendered by the private table helpers through ASCIITableGenerator. Each
 * public command catches any Throwable, logs the stack trace at debug and the message at SEVERE,
 * and returns null. setContext must run before any command, because each command gets its
 * connection from the context.
 */
package com.lanrarix.spectrum.contextgraph.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;

import jakarta.ws.rs.core.MediaType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * CLI class for context graph model commands
 */
@Component
public class ContextGraphModelCommands implements CommandMarker {
	/**
	 * Set only by Spring through setContext; until then it is null and any command fails in its
	 * catch block with a null result.
	 */
	private CliContext context;
	/**
	 * Receives the full exception with stack trace at debug level, while errLogger gets only the
	 * message.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ContextGraphModelCommands.class);
	/**
	 * java.util.logging logger that records a one-line SEVERE message for each failed command.
	 */
	private final java.util.logging.Logger errLogger = java.util.logging.Logger.getLogger(this.getClass().getName());

	/**
	 * Base path for all context graph endpoints; model, query and copy names are appended to it as
	 * raw path segments without encoding.
	 */
	private static final String CONTEXTGRAPH_SERVICE_URL =  "/managers/ContextGraphConfiguration";
	/**
	 * Base path of the metadata insights endpoint, read only by importLogicalModel to fetch a
	 * logical model export.
	 */
	private static final String METADATA_RESOURCE_IMPORT_URL =  "/managers/metadatainsightsConfiguration/configuration/resource/";
	/**
	 * JSON keys read from server replies; the key names must match the server exactly, including
	 * the capital E in "Error".
	 */
	private final String SUCCESS_RESPONSE = "success";
	private final String RESULT_RESPONSE = "result";
	private final String ERROR_RESPONSE = "Error";

	/**
	 * Setter injection by Spring; the one place the shared context is assigned.
	 */
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}

	/**
	 * Has two modes. With the deprecated --p the server writes the export itself to a server-side
	 * path and only reports success. Otherwise the server returns the metadata as a string in
	 * "result", which is written to a local file. For model "sales": no --f writes ./sales.json,
	 * an existing directory "out" writes out/sales.json, and any other value such as "out/x.json"
	 * is used as the file path unchanged.
	 */
	@CliCommand (value = "contextgraph schema export", help = "export metadata, queries and themes")
	public String exportMetadata(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
			                     @CliOption(key = { "p", "path"}, mandatory = false, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "DEPRECATED: output file path relative to server") final String serverPath,
			                     @CliOption(key = { "f", "file"}, mandatory = false, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "output file path relative to CLI") String localPath,
			                     @CliOption(key = { "cq", "copyqueries"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "whether to copy queries") String copyqueries,
			                     @CliOption(key = { "ct", "copythemes"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "whether to copy themes") String copythemes) {

		try {
			RESTConnection connection = context.getConnection();
			String deprecationMsg = "";
			JSONObject jsonObject;
			// The value is trimmed, so a path of only spaces counts as unset and the local file
			// mode is used.
			if (!"".equals(serverPath.trim())) {
				deprecationMsg = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
				// Only the server path is URL-encoded; the model and the two copy flags go into
				// the URL as typed.
				String json = connection.get( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/exportMetadata/path/"+model+"?copyQueries="+copyqueries+"&copyThemes="+copythemes+"&path="+ URLEncoder.encode(serverPath, "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
				jsonObject = new JSONObject(json);
			} else {
				String json = connection.get( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/exportMetadata/json/"+model+"?copyQueries="+copyqueries+"&copyThemes="+copythemes, MediaType.APPLICATION_JSON_TYPE);
				jsonObject = new JSONObject(json);
				// The file is written only on success; on failure control falls through to the
				// shared check below, which returns the error text.
				if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
					File file = new File(localPath);
					// An empty --f means the current working directory, with the file named after
					// the model.
					if ("".equals(localPath.trim())) {
						file = new File("." + File.separator + model + ".json");
					} else if (file.exists() && file.isDirectory()) {

						file = new File(localPath + File.separator + model + ".json");
					}

					// FileOutputStream creates or truncates the file but not missing parent
					// directories; that failure is caught below and gives null. The
					// try-with-resources closes the file before the success message is built.
					try (BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8.name()))) {
						bWriter.write(jsonObject.getString(RESULT_RESPONSE));
					}
				}
			}
			// Both modes end here, so the deprecation warning is put in front of the message only
			// when --p was used.
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return deprecationMsg + "Model metadata for " + model + " exported";
			}
			// getString throws JSONException when the reply has no "Error" key; the catch then
			// turns that into a null result.
			return "Error: "+jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception exporting metadata", e);
			errLogger.severe("Exception exporting metadata: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Mirror of exportMetadata. With --p the server reads the file from its own path; otherwise a
	 * local file is read, checked as JSON and posted to the server. The local file is resolved
	 * exactly as export resolves it, so the same --f and model values round-trip.
	 */
	@CliCommand (value = "contextgraph schema import", help = "import metadata, queries and themes")
	public String importMetadata(@CliOption(key = { "m", "model"}, mandatory = true, help = "new target model") final String model,
			                     @CliOption(key = { "p", "path"}, mandatory = false, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "DEPRECATED: input metadata file path relative to server") final String serverPath,
			                     @CliOption(key = { "f", "file"}, mandatory = false, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "input metadata file path relative to CLI") final String localPath) {

		try {
			RESTConnection connection = context.getConnection();
			String deprecationMsg = "";
			String json;
			// Unlike export, the path is compared without trimming, so a value of only spaces
			// still takes the server path branch.
			if (!serverPath.equals("")) {
				deprecationMsg = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
				json = connection.get(CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/importMetadata/path/"+model+"?path="+URLEncoder.encode(serverPath, "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
			} else {
				File file = new File(localPath);
				// Empty --f means ./<model>.json; an existing directory means <dir>/<model>.json;
				// anything else is used as given.
				if("".equals(localPath.trim())) {
					file = new File("." + File.separator + model + ".json");
				} else if (file.exists() && file.isDirectory()) {
					file = new File(localPath + File.separator + model + ".json");
				}
				// A missing file gives a readable error string rather than the null that thrown
				// exceptions produce.
				if (!file.exists()) {
					return "Error: File "+file.getPath()+" not found.";
				}
				String contents = FileUtils.readFileToString(file, StandardCharsets.UTF_8.name());

				// Parsing first rejects malformed JSON on the client (JSONException, caught below
				// as null); the re-serialized object is what gets posted, so its key order and
				// spacing may differ from the file.
				JSONObject metadataObj = new JSONObject(contents);
				// Sent as text/json in UTF-8, unlike importLogicalModel, which posts
				// application/json.
				json = connection.post(CONTEXTGRAPH_SERVICE_URL +"/streams/graphs/importMetadata/json/" + model, metadataObj.toString(), new MediaType("text", "json", "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
			}
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				// The server's result text is shown as is, after any deprecation warning.
				return deprecationMsg + jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: "+jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception importing metadata", e);
			errLogger.severe("Exception importing metadata: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Imports a logical model into a context graph model.
	 */
	@CliCommand (value = "contextgraph schema importLogicalModel", help = "Import logical model into the context graph")
	public String importLogicalModel(@CliOption(key = {"m", "model"}, mandatory = true, help = "New target model") final String model,
									 @CliOption(key = {"n", "logicalModelName"}, mandatory = true, help = "Name of the logical model to import") String logicalModelName) {

		// Two round trips: the logical model is fetched from the metadata insights service, its
		// embedded content JSON is taken out of the Jackson-mapped MetaDataResource, and that JSON
		// is posted to the context graph import endpoint for the target model. A failure in either
		// step is caught below.
		try {
			RESTConnection connection = context.getConnection();

			// A new ObjectMapper is built on each call; it is used only to map this one response.
			ObjectMapper om = new ObjectMapper();
			// The logical model name is put into the path without encoding.
			String resource = connection.get(METADATA_RESOURCE_IMPORT_URL+"export/logicalModel/"+logicalModelName+"/false/", MediaType.APPLICATION_JSON_TYPE);
			MetaDataResource metaDataResource = om.readValue(resource, MetaDataResource.class);
			String metadataJSON = metaDataResource.getResource().getResourceContentAsJSON();

			// The body is the extracted content JSON string, forwarded without any local parsing.
			String json = connection.post(CONTEXTGRAPH_SERVICE_URL + "/schema/graphs/metadata/logicalModel/import/" + model, metadataJSON, new MediaType("application", "json", "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: " + jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception importing metadata", e);
			errLogger.severe("Exception importing metadata: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph model list", help = "List all models")
	public String listModels(@CliOption(key = {"c", "counts"}, mandatory = false, help = "edge and node counts", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") final Boolean printCounts) {

		// The counts flag selects between two different endpoints and table layouts; without it
		// only names are fetched.
		try {
			if (printCounts) {
				// listModelsWithCounts catches its own failures and returns null, so nothing from
				// that path reaches the catch below.
				return this.listModelsWithCounts();
			} else {
				List<String> modelNames = getModelList();
				// An empty model list gives "No results" instead of an empty table.
				if (modelNames.isEmpty()) {
					return "No results";
				}

				ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
				tableGenerator.addHeader("Model Name", "name");
				// This overload takes a column title and a list of plain strings rather than a
				// JSON array.
				return tableGenerator.generateTable("Model Name", modelNames);
			}
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of models", e);
			errLogger.severe("Exception getting list of models: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Copy the schema of the context graph model.
	 */
	@CliCommand (value = "contextgraph schema copy", help = "Copy context graph schema")
	public String copySchema(@CliOption(key = {"m", "model"}, mandatory = true, help = "Name of the model") String model,
							 @CliOption(key = {"nm", "newmodel"}, mandatory = true, help = "Name for the new model") String newmodel,
							 @CliOption(key = {"cq", "copyqueries"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "Whether to copy queries") String copyqueries,
							 @CliOption(key = {"ct", "copythemes"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "Whether to copy themes") String copythemes) {

		try {
			// The copy is started by a GET; both model names are raw path segments and the copy
			// flags are passed on unchecked.
			RESTConnection connection = context.getConnection();

			String baseURL = CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/copyMetadata/" + model + "/" + newmodel;
			String responseJSON = connection.get(baseURL + "?copyQueries="+copyqueries+ "&copyThemes="+copythemes, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(responseJSON);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: " + jsonObject.getString(ERROR_RESPONSE);

		}
		catch (Throwable e) {
			logger.debug("Exception copying model " + model, e);
			errLogger.severe("Exception copying model " + model + ": " + e.getMessage());
			return null;
		}
	}

	@CliCommand (value = "contextgraph model clear", help = "Clear the context graph model")
	public String clearModel(@CliOption(key = { "m", "model"}, mandatory = true, help = "Name of the model") String model) {

		try {
			// Clearing is also a GET request, to the clear endpoint for the named model.
			RESTConnection connection = context.getConnection();

			String modelsJSONStr = connection.get( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/clear/"+model, MediaType.APPLICATION_JSON_TYPE);

			JSONObject jsonObject =  new JSONObject(modelsJSONStr);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: "+jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception clearing model " + model, e);
			errLogger.severe("Exception clearing model " + model + ": " + e.getMessage());
			return null;
		}
	}

	@CliCommand (value = "contextgraph model delete", help = "Delete the context graph model")
	public String deleteModel(@CliOption(key = { "m", "model"}, mandatory = true, help = "Name of the model") String model) {

		try {
			// Deletion uses HTTP DELETE on the model's own path; the reply carries the same
			// success, result and Error keys.
			RESTConnection connection = context.getConnection();

			String response = connection.delete( CONTEXTGRAPH_SERVICE_URL + "/streams/graphs/" + model);
			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: "+jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception deleting model " + model, e);
			errLogger.severe("Exception deleting model " + model + ": " + e.getMessage());
			return null;
		}
	}

	@CliCommand (value = "contextgraph query list", help = "List queries of a model")
	public String listQueries(@CliOption(key = { "m", "model"}, mandatory = true, help = "Name of the model") String model,
							  @CliOption(key = { "c", "custom"}, mandatory = false, help = "custom script queries", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean includeCustom,
							  @CliOption(key = { "e", "entity"}, mandatory = false, help = "entity browser queries", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean includeEntity,
							  @CliOption(key = { "s", "shared"}, mandatory = false, help = "shared queries", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean includeRule,
							  @CliOption(key = { "v", "visual"}, mandatory = false, help = "visual queries", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean includePattern) {
		// The four flags map to server parameters as custom to includeCustom, entity to
		// includeEntity, shared to includeRule and visual to includePattern. When no flag is given
		// all four are sent as true; given only -c, includeCustom is true and the other three are
		// false.
		try {
			RESTConnection connection = context.getConnection();
			// Comparing the Boolean values with == false unboxes them.
			boolean includeAll =  includeCustom == false && includeEntity == false && includePattern == false && includeRule == false;
			includeCustom = includeAll ? true: includeCustom;
			includeEntity = includeAll ? true: includeEntity;
			includePattern = includeAll ? true: includePattern;
			includeRule = includeAll ? true: includeRule;
			String response = connection.get(CONTEXTGRAPH_SERVICE_URL + "/streams/graphs/" + model + "/queries?includeCustom=" + includeCustom + "&includeEntity=" + includeEntity + "&includePattern=" + includePattern + "&includeRule=" + includeRule, MediaType.APPLICATION_JSON_TYPE);
			// JSONTokener.nextValue accepts either reply shape: a JSON array of query names or a
			// JSON object carrying an error.
			Object json = new JSONTokener(response).nextValue();
			String results = null;
			if (json instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) json;
				List<String> queryNames = new ArrayList<>();
				for (int i=0; i<jsonArray.length(); i++) {
					queryNames.add(jsonArray.getString(i));
				}
				// An empty array gives "No results"; otherwise the names are shown in a single
				// "Query Name" column.
				if (queryNames.size() == 0)
					results = "No results";
				else {
					ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
					results = tableGenerator.generateTable("Query Name", queryNames);
				}
			} else if (json instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) json;
				// org.json get throws JSONException when the key is missing, so an object without
				// "Error" ends in the catch and returns null; a reply that is neither array nor
				// object leaves results null.
				if (jsonObject.get(ERROR_RESPONSE) != null) {
					results = "Error: "+jsonObject.getString(ERROR_RESPONSE);
				}
			}

			return results;
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of queries for model " + model, e);
			errLogger.severe("Exception getting list of queries for model " + model + ": " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph query delete", help = "Delete a query of a model")
	public String deleteQuery(@CliOption(key = { "m", "model"}, mandatory = true, help = "Name of the model") String model,
							  @CliOption(key = { "q", "query" }, mandatory = true, help = "Name of the query") String query) {
		try {
			RESTConnection connection = context.getConnection();

			// The model and query names are raw path segments, so a name containing '/' or spaces
			// changes the URL.
			String response =  connection.delete(CONTEXTGRAPH_SERVICE_URL +"/streams/graphs/" + model + "/queries/" + query);
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}

			return "Error: "+jsonObject.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception deleting query " + query + " from model " + model, e);
			errLogger.severe("Exception deleting query " + query + " from model " + model + ": " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema list entityTypes", help = "list all of the entity types for the model")
	public String listEntityTypes(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model) {

		try {
			// Only this group of schema list commands trims the model name before it is appended
			// to the URL.
			RESTConnection connection = context.getConnection();
			String results = connection.get(CONTEXTGRAPH_SERVICE_URL+"/schema/nodes/list/"+model.trim(), MediaType.APPLICATION_JSON_TYPE);

			JSONObject response = new JSONObject(results);
			if (response.getBoolean(SUCCESS_RESPONSE)) {
				// Each element needs "type" and "count" keys, the two columns getEntityTypeTable
				// reads.
				JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
				if (ja.length() == 0) return "No results";
				return this.getEntityTypeTable(ja);
			}
			return "Error: "+response.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of entity types", e);
			errLogger.severe("Exception getting list of entity types: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema list relationshipLabels", help = "list all of the relationship labels for the model")
	public String listRelationshipLabels(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
										 @CliOption(key = { "s", "sourceEntityType"}, help = "type of the source entity") final String sourceEntityType,
										 @CliOption(key = { "t", "targetEntityType"}, help = "type of the target entity") final String targetEntityType,
										 @CliOption(key = { "c", "showConnections"}, specifiedDefaultValue = "true", help = "whether to show source and target entity types") final String showConnections) {

		try {
			// Filters are appended as query parameters only when given, joined by '&' only between
			// present ones. Source "Person" with target "Company" gives
			// ?sourceEntityType=Person&targetEntityType=Company; target alone gives
			// ?targetEntityType=Company.
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL+"/schema/edges/list/"+model.trim();
			String params = "";
			if (sourceEntityType != null) {
				params += "sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
			}
			if (targetEntityType != null) {
				if (params.length() > 0) {
					params += "&";
				}
				params += "targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
			}
			if (params.length() > 0) {
				url += "?" + params;
			}

			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			JSONObject response = new JSONObject(results);
			if (response.getBoolean(SUCCESS_RESPONSE)) {
				JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
				if (ja.length() == 0) return "No results";
				// showConnections has no unspecified default, so it is null when -c is omitted and
				// the plain two-column label table is used.
				return this.getRelationshipLabelTable(ja, showConnections);
			}
			return "Error: "+response.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of relationship labels", e);
			errLogger.severe("Exception getting list of relationship labels: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema list entityProperties", help = "list the entity properties for the model")
	public String listEntityProperties(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
									   @CliOption(key = { "e", "entityType"}, help = "results filtered to specified entity type") final String entityType,
									   @CliOption(key = { "i", "indexedOnly"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "results filtered to indexed properties only") final String indexedOnly) {

		try {
			// indexedOnly always has a value ("false" by default), so that parameter is always
			// sent. For -e Person the query is ?entityType=Person&indexedOnly=false.
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL+"/schema/nodes/properties/list/"+model.trim();
			String params = "";
			if (entityType != null) {
				params += "entityType=" + URLEncoder.encode(entityType, "UTF-8");
			}
			if (indexedOnly != null) {
				if (params.length() > 0) {
					params += "&";
				}
				params += "indexedOnly=" + URLEncoder.encode(indexedOnly, "UTF-8");
			}
			if (params.length() > 0) {
				url += "?" + params;
			}
			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

			JSONObject response = new JSONObject(results);
			if (response.getBoolean(SUCCESS_RESPONSE)) {
				JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
				if (ja.length() == 0) return "No results";
				return this.getEntityPropertyTable(ja);
			}
			return "Error: "+response.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of entity types", e);
			errLogger.severe("Exception getting list of entity types: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema list relationshipProperties", help = "list the relationship properties for the model")
	public String listRelationshipProperties(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
											 @CliOption(key = { "r", "relationshipLabel"}, help = "results filtered to specified relationship label") final String relationshipLabel) {

		try {
			// The single optional filter is appended only when given, so without -r the unfiltered
			// list is asked for.
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL+"/schema/edges/properties/list/"+model.trim();
			if (relationshipLabel != null) {
				url += "?relationshipLabel="+URLEncoder.encode(relationshipLabel, "UTF-8");
			}
			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

			JSONObject response = new JSONObject(results);
			if (response.getBoolean(SUCCESS_RESPONSE)) {
				JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
				if (ja.length() == 0) return "No results";
				return this.getRelationshipPropertyTable(ja);
			}
			return "Error: "+response.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of entity types", e);
			errLogger.severe("Exception getting list of entity types: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema list all", help = "list all of the schema information for the model")
	public String listAllMetadata(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
								  @CliOption(key = { "v", "verbose"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "verbose output") final String verbose) {

		try {
			// verbose defaults to "false", so the verbose parameter is always sent and the server
			// decides how much detail to return.
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL+"/schema/all/list/"+model.trim();
			if (verbose != null) {
				url += "?verbose="+URLEncoder.encode(verbose, "UTF-8");
			}
			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

			JSONObject response = new JSONObject(results);
			if (response.getBoolean(SUCCESS_RESPONSE)) {
				JSONObject jo = response.getJSONObject(RESULT_RESPONSE);
				// An empty result object gives "No results" before any of the keys below are read.
				if (jo.length() == 0) return "No results";

				// Builds a two-row summary array by hand, an Entities row and a Relationships row,
				// from the totals in the result object.
				JSONArray ja = new JSONArray();
				JSONObject entities = new JSONObject();
				entities.put("type", "Entities");
				entities.put("count", jo.getLong("entityCount"));
				ja.put(entities);
				JSONObject relationships = new JSONObject();
				relationships.put("type", "Relationships");
				relationships.put("count", jo.getLong("relationshipCount"));
				ja.put(relationships);

				// print report
				ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
				tableGenerator.addHeader("Type", "type");
				tableGenerator.addHeader("Total Count", "count");

				// Report order is name, summary table, entity types, then either the verbose
				// sections (entity properties, labels with connections, relationship properties,
				// indexed properties) or labels alone.
				StringBuilder sb = new StringBuilder("Name: " + model + "\n");
				sb.append(tableGenerator.generateTable(ja));

				sb.append("\nEntity Types: \n");
				JSONArray entityTypes = jo.getJSONArray("entityTypes");
				sb.append(this.getEntityTypeTable(entityTypes));

				// equalsIgnoreCase means "TRUE" also counts; any other value such as "yes" is
				// treated as non-verbose here even though the raw text was still sent to the
				// server.
				if (verbose != null && verbose.equalsIgnoreCase("true")) {
					sb.append("\nEntity Properties: \n");
					JSONArray entityProperties = jo.getJSONArray("entityProperties");
					sb.append(this.getEntityPropertyTable(entityProperties));
				}

				if (verbose != null && verbose.equalsIgnoreCase("true")) {
					sb.append("\nRelationship Labels: \n");
					JSONArray relationshipLabels = jo.getJSONArray("relationshipLabels");
					sb.append(this.getRelationshipLabelTable(relationshipLabels, "true"));

					sb.append("\nRelationship Properties: \n");
					JSONArray relationshipProperties = jo.getJSONArray("relationshipProperties");
					sb.append(this.getRelationshipPropertyTable(relationshipProperties));

					sb.append("\nIndexed Properties: \n");
					JSONArray indexedProperties = jo.getJSONArray("indexedProperties");
					// Indexed properties share the entity property layout, so each element needs
					// name, type and indexType keys.
					sb.append(this.getEntityPropertyTable(indexedProperties));
				} else {
					sb.append("\nRelationship Labels: \n");
					JSONArray relationshipLabels = jo.getJSONArray("relationshipLabels");
					sb.append(this.getRelationshipLabelTable(relationshipLabels, "false"));
				}

				return sb.toString();
			}
			return "Error: "+response.getString(ERROR_RESPONSE);
		}
		catch (Throwable e) {
			logger.debug("Exception getting list of entity types", e);
			errLogger.severe("Exception getting list of entity types: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema count entityProperty", help = "count an entity property of a model")
	public String countEntityProperty(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
									  @CliOption(key = { "e", "entityType"}, help = "results filtered to specified entity type") final String entityType,
									  @CliOption(key = { "p", "property"}, mandatory = true, help = "property to be counted") final String propertyName) {

		try {
			// Builds /streams/graphs/{model}/counts/entity/[{entityType}/]property/{property},
			// where the entity type segment is present only when given. The reply is either a bare
			// number or a JSON object with an error.
			RESTConnection connection = context.getConnection();

			StringBuilder urlBuff = new StringBuilder();
			urlBuff.append(CONTEXTGRAPH_SERVICE_URL);
			urlBuff.append("/streams/graphs/");
			urlBuff.append(model);
			urlBuff.append("/counts/entity/");
			if (entityType != null) {
				// The entity type becomes a path segment encoded with URLEncoder. Its form encoding
				// gives "+" for a space, which a path reads literally, so that is sent as "%20".
				// The property name is appended without encoding.
				urlBuff.append(URLEncoder.encode(entityType, StandardCharsets.UTF_8).replace("+", "%20"));
				urlBuff.append("/");
			}
			urlBuff.append("property/");
			urlBuff.append(propertyName);

			String results = connection.get(urlBuff.toString(), MediaType.APPLICATION_JSON_TYPE);

			try {
				// Used only as a test; the parsed value is discarded and the reply text is
				// returned unchanged, so "42" is returned as "42".
				Long.parseLong(results);
				return results;
			} catch (NumberFormatException e) {
				// A reply that is neither a number nor JSON throws JSONException here, which the
				// outer catch turns into null.
				JSONObject jsonObject = new JSONObject(results);
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
			}
		}
		catch (Throwable e) {
			logger.debug("Exception counting entity property", e);
			errLogger.severe("Exception counting entity property: " + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "contextgraph schema count relationshipProperty", help = "count an relationship property of a model")
	public String countRelationshipProperty(@CliOption(key = { "m", "model"}, mandatory = true, help = "model") final String model,
											@CliOption(key = { "r", "relationshipLabel"}, help = "results filtered to specified relationship label") final String relationshipLabel,
											@CliOption(key = { "p", "property"}, mandatory = true, help = "property to be counted") final String propertyName) {

		try {
			// Same URL scheme as countEntityProperty, with /counts/relationship/ and an optional
			// relationship label segment.
			RESTConnection connection = context.getConnection();

			StringBuilder urlBuff = new StringBuilder();
			urlBuff.append(CONTEXTGRAPH_SERVICE_URL);
			urlBuff.append("/streams/graphs/");
			urlBuff.append(model);
			urlBuff.append("/counts/relationship/");
			if (relationshipLabel != null) {
				// Same encoding as the entity branch: form-encoded, then "+" is changed to "%20"
				// so a space survives in the path.
				urlBuff.append(URLEncoder.encode(relationshipLabel, StandardCharsets.UTF_8).replace("+", "%20"));
				urlBuff.append("/");
			}
			urlBuff.append("property/");
			urlBuff.append(propertyName);

			String results = connection.get(urlBuff.toString(), MediaType.APPLICATION_JSON_TYPE);

			try {
				// Only a reply that parses as a long is treated as a count; anything else is read
				// as a JSON error object.
				Long.parseLong(results);
				return results;
			} catch (NumberFormatException e) {
				JSONObject jsonObject = new JSONObject(results);
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
			}
		}
		catch (Throwable e) {
			logger.debug("Exception counting relationship property", e);
			errLogger.severe("Exception counting relationship property: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Every table helper returns "No results" for an empty array, which listAllMetadata depends
	 * on, since it does not check its section arrays itself.
	 */
	private String getEntityTypeTable(JSONArray ja) throws CliException {
		if (ja.length() == 0) return "No results";

		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		tableGenerator.addHeader("Entity Type", "type");
		tableGenerator.addHeader("Node Count", "count");
		return tableGenerator.generateTable(ja);
	}

	/**
	 * Rows need "name" and "type" keys; the header's second argument is the JSON key each column
	 * reads.
	 */
	private String getRelationshipPropertyTable(JSONArray ja) throws CliException {
		if (ja.length() == 0) return "No results";

		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();


		tableGenerator.addHeader("Property Name", "name");
		tableGenerator.addHeader("Data Type", "type");

		return tableGenerator.generateTable(ja);
	}

	/**
	 * Same as the relationship property table plus an Index Type column read from "indexType".
	 */
	private String getEntityPropertyTable(JSONArray ja) throws CliException {
		if (ja.length() == 0) return "No results";

		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();


		tableGenerator.addHeader("Property Name", "name");
		tableGenerator.addHeader("Data Type", "type");
		tableGenerator.addHeader("Index Type", "indexType");

		return tableGenerator.generateTable(ja);
	}

	/**
	 * With connections shown, each label yields a summary row with blank from and to cells and its
	 * total. If its count is above zero, one row follows for every connection with a fromType (to
	 * shown as "*"), then one for every connection with a toType (from shown as "*"). Label OWNS
	 * with count 5 and connections [{fromType:Person,count:3},{toType:Company,count:5}] gives:
	 * OWNS, blank, blank, 5; blank, Person, *, 3; blank, *, Company, 5.
	 */
	private String getRelationshipLabelTable(JSONArray ja, String showConnections) throws CliException {
		if (ja.length() == 0) return "No results";

		if (showConnections != null && showConnections.equalsIgnoreCase("true")) {
			JSONArray ja2 = new JSONArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				JSONObject label = new JSONObject();
				label.put("label",jo.getString("label"));
				// The single-space placeholders give every row all four keys, so each row fills
				// every column.
				label.put("fromType", " ");
				label.put("toType", " ");
				label.put("count", jo.getLong("count"));
				ja2.put(label);
				// connectionCounts is read only when the count is positive, so a label with a zero
				// count may omit that key.
				if (jo.getLong("count") > 0) {
					JSONArray connections = jo.getJSONArray("connectionCounts");
					// Two separate passes put all from-side rows before all to-side rows; an entry
					// with both keys shows up in both passes.
					for (int j = 0; j < connections.length(); j++) {
						JSONObject jo2 = connections.getJSONObject(j);
						JSONObject connCounts = new JSONObject();
						connCounts.put("label", " ");
						if (jo2.has("fromType")) {
							connCounts.put("fromType", jo2.getString("fromType"));
							connCounts.put("toType", "*");
							connCounts.put("count", jo2.getLong("count"));
							ja2.put(connCounts);
						}
					}
					for (int j = 0; j < connections.length(); j++) {
						JSONObject jo2 = connections.getJSONObject(j);
						JSONObject connCounts = new JSONObject();
						connCounts.put("label", " ");
						if (jo2.has("toType")) {
							connCounts.put("toType", jo2.getString("toType"));
							connCounts.put("fromType", "*");
							connCounts.put("count", jo2.getLong("count"));
							ja2.put(connCounts);
						}
					}
				}
			}

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Relationship Label", "label");
			tableGenerator.addHeader("From Type", "fromType");
			tableGenerator.addHeader("To Type", "toType");
			tableGenerator.addHeader("Edge Count", "count");
			return tableGenerator.generateTable(ja2);
		}
		else {
			// Without connections the server array is rendered directly, reading only "label" and
			// "count".
			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Relationship Label", "label");
			tableGenerator.addHeader("Edge Count", "count");
			return tableGenerator.generateTable(ja);
		}
	}

	/**
	 * The names endpoint returns a JSON array of model name strings; any failure is wrapped in a
	 * new Throwable and surfaces in listModels' catch.
	 */
	private List<String> getModelList() throws Throwable {
		try {
			RESTConnection connection = context.getConnection();
			List<String> modelNames = new ArrayList<>();

			String modelsJSONStr = connection.get( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs", MediaType.APPLICATION_JSON_TYPE);

			JSONArray jsonArray =  new JSONArray(modelsJSONStr);
			// An empty array returns the empty list, which listModels reports as "No results".
			if (jsonArray.length() == 0) return modelNames;

			for (int i=0; i<jsonArray.length(); i++) {
				modelNames.add(jsonArray.getString(i));
			}
			return modelNames;
		}
		catch (Throwable e) {
			throw new Throwable(e);
		}
	}

	private String listModelsWithCounts() {
		try {
			RESTConnection connection = context.getConnection();
			logger.debug( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs");
			// The counts endpoint returns one object per model, with graphName, edgeCount and
			// nodeCount keys read by the table below.
			String rowData = connection.get( CONTEXTGRAPH_SERVICE_URL+"/streams/graphs/counts", MediaType.APPLICATION_JSON_TYPE);
			JSONArray ja = new JSONArray(rowData);

			if (ja.length() == 0) return "No results";

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Model Name", "graphName");
			tableGenerator.addHeader("Edge Count", "edgeCount");
			tableGenerator.addHeader("Node Count", "nodeCount");
			return tableGenerator.generateTable(ja);
		}
		catch (Throwable e) {
			// This method catches and logs its own failures, so listModels receives null rather
			// than an exception.
			logger.debug("Exception getting list of models", e);
			errLogger.severe("Exception getting list of models: " + e.getMessage());
			return null;
		}
	}
}
