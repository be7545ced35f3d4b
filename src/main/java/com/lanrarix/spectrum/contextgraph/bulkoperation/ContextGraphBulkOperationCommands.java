/*
 * Turns "contextgraph schema" shell commands into POST requests against a schema REST endpoint,
 * each of which starts a background job on the server. Each command builds a URL from its encoded
 * options, posts an empty JSON body and reads the JSON reply. If the reply's "success" flag is
 * true, the command returns either the job id as a hint for 'contextgraph job status' or, when
 * waitForComplete is "true", passes the reply to getResponseStringForWait. That helper polls the
 * job status until the job leaves RUNNING or PENDING. Failures caught in a command or in the
 * helper are logged to two loggers, and the command returns null.
 */
package com.lanrarix.spectrum.contextgraph.bulkoperation;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.RESTConnection;

import jakarta.ws.rs.core.MediaType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ContextGraphBulkOperationCommands implements CommandMarker {

	/**
	 * Set through setContext by Spring and read again by each command and by the polling helper to
	 * get a connection. renameEntityType reads it before entering its try block, so a failure
	 * there is not caught by that method's handler; the other commands read it inside their try
	 * blocks.
	 */
	private CliContext context;

	/**
	 * Gets the full stack trace of a caught failure at debug level, while errLogger below records
	 * only the exception message at severe level.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ContextGraphBulkOperationCommands.class);
	private  final Logger errLogger = Logger.getLogger(getClass().getName());

	/**
	 * Each command appends its operation path to this base, then the URL-encoded model as the
	 * final path segment, then query parameters.
	 */
	private static final String CONTEXTGRAPH_SERVICE_URL = "/managers/ContextGraphConfiguration/schema";
	/**
	 * The job id from a submit reply is concatenated straight onto this path without encoding,
	 * e.g. id 42 gives ".../jobs/status/42".
	 */
	private static final String CONTEXTGRAPH_JOB_STATUS_SERVICE_CALL = "/managers/ContextGraphConfiguration/jobs/status/";
	/**
	 * Milliseconds passed to Thread.sleep between status polls, so a waiting command checks about
	 * every five seconds. No limit is placed on the number of polls.
	 */
	private static final long THREAD_SLEEP_FOR_JOB_STATUS = 5000;

	/**
	 * Keys read from the server's JSON replies: a boolean success flag, the job id under "result"
	 * (also the status object in poll replies), and an error text under "Error" when success is
	 * false.
	 */
	private final String SUCCESS_RESPONSE ="success";
	private final String RESULT_RESPONSE ="result";
	private final String ERROR_RESPONSE ="Error";
	/**
	 * Used as specifiedDefaultValue for the optional type filters. Passing "-e" with no value
	 * yields "_ALL_", which the code turns into no typeName parameter. Leaving the option out
	 * yields null, which also omits it, so both forms target every type.
	 */
	private final String ALL ="_ALL_";

	/**
	 * Setter injection; it must run before any command method, since each of them dereferences the
	 * context.
	 */
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}


	/**
	 * Renames an entity type within a model. The URL carries the model in the path and the old and
	 * new names as query parameters.
	 */
	@CliCommand(value = "contextgraph schema rename entityType", help = "rename a model entity type")
	public String renameEntityType(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "e", "entityType" }, mandatory = true, help = "entity type to be renamed") final String sourceName,
			@CliOption(key = {"ne", "newEntityType" }, mandatory = true, help = "new entity type name") final String targetName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete) {
		RESTConnection connection = context.getConnection();

		try {
			// Every user value is encoded with URLEncoder in UTF-8, which uses form encoding. In the
			// path a "+" would be read literally, so the model "My Model" becomes "My%20Model".
			String url = CONTEXTGRAPH_SERVICE_URL + "/nodes/types/rename/" +
					URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?sourceName="+ URLEncoder.encode(sourceName, StandardCharsets.UTF_8) +
					"&targetName="+URLEncoder.encode(targetName, StandardCharsets.UTF_8);

			// The body is empty because every input travels in the URL; both request and reply are
			// declared as JSON.
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			// getBoolean throws a JSONException if "success" is missing or not boolean-like. The
			// catch below logs that, and the command then returns null.
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				// "-w" alone gives "true" and no "-w" gives "false". The comparison ignores case,
				// so "TRUE" also waits, and any other value returns at once with the job id.
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage= "Entity type rename successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}else {
					// The job id under "result" is printed so the user can poll it manually with
					// the job status command.
					return "Entity type rename successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}

			}
			// Reached when the server reports success=false. If "Error" is absent, getString
			// throws and the catch yields null instead.
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);

		} catch (Throwable e) {
			// Logs the failure twice: the full trace at debug level and only the message at severe
			// level.
			logger.debug("Exception renaming entity type", e);
			errLogger.severe("Exception renaming entity type: " + e.getMessage());

		}
		// Only reached after a caught exception, so null signals failure to the shell instead of
		// an error string.
		return null;
	}



	/**
	 * Renames a relationship label. The optional source and target entity types narrow which edges
	 * are affected.
	 */
	@CliCommand(value = "contextgraph schema rename relationshipLabel", help = "rename a model relationship label")
	public String renameRelationshipLabel(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "r", "relationshipLabel" }, mandatory = true, help = "relationship label to be renamed") final String sourceName,
			@CliOption(key = {"nr", "newRelationshipLabel" }, mandatory = true, help = "new relationship label name") final String targetName,
			@CliOption(key = { "s", "sourceEntityType" }, help = "type of the source entity") final String sourceEntityType,
			@CliOption(key = { "t", "targetEntityType" }, help = "type of the target entity") final String targetEntityType,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete) {
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/edges/types/rename/" +
					URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?sourceName="+ URLEncoder.encode(sourceName, StandardCharsets.UTF_8) +
					"&targetName="+ URLEncoder.encode(targetName, StandardCharsets.UTF_8);

			// Filters are added only when supplied, always after targetName. For example, source
			// "Person" alone gives "...&targetName=x&sourceEntityType=Person".
			if(sourceEntityType !=null)
				url +="&sourceEntityType="+URLEncoder.encode(sourceEntityType, StandardCharsets.UTF_8);
			if(targetEntityType !=null)
				url +="&targetEntityType="+URLEncoder.encode(targetEntityType, StandardCharsets.UTF_8);

			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				if("true".equalsIgnoreCase(waitForComplete)){
					String callSpecificMessage = "Relationship label type rename successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}else{
					return "Relationship label type rename successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e){
			logger.debug("Exception renaming relationship label", e);
			errLogger.severe("Exception renaming relationship label: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Renames a property on one entity type or on every entity type when no type value is given.
	 */
	@CliCommand(value = "contextgraph schema rename entityProperty", help = "rename an entity property of a model")
	public String renameEntityProperty(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "e", "entityType" }, specifiedDefaultValue = ALL, help = "target entity type; all entity types if no value specified") final String entityType,
			@CliOption(key = { "p", "property" }, mandatory = true, help = "property to be renamed") final String sourceName,
			@CliOption(key = {"np", "newProperty" }, mandatory = true, help = "new property name") final String targetName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete){
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/nodes/properties/rename/";

			// Stays empty unless a real type name is supplied; both null and the _ALL_ sentinel
			// leave it empty.
			String typeNameParam = "";
			if (entityType != null){
				typeNameParam = ALL.equals(entityType) ? "" : "&typeName=" + URLEncoder.encode(entityType, StandardCharsets.UTF_8);
			}
			// typeNameParam begins with "&", so it has to come after the "?sourceName" parameter;
			// it is therefore appended last.
			url += URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?sourceName="+ URLEncoder.encode(sourceName, StandardCharsets.UTF_8) +
					"&targetName="+URLEncoder.encode(targetName, StandardCharsets.UTF_8) +
					typeNameParam;
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage="Property rename successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}
				else{
					return "Property rename successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e) {
			logger.debug("Exception renaming property", e);
			errLogger.severe("Exception renaming property: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Same URL building and reply handling as renameEntityProperty, but against the edge property
	 * path, with the relationship label as the type filter.
	 */
	@CliCommand(value = "contextgraph schema rename relationshipProperty", help = "rename a relationship property of a model")
	public String renameRelationshipProperty(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "r", "relationshipLabel" }, specifiedDefaultValue = ALL, help = "target relationship label; all relationship labels if no value specified") final String relationshipLabel,
			@CliOption(key = { "p", "property" }, mandatory = true, help = "property to be renamed") final String sourceName,
			@CliOption(key = {"np", "newProperty" }, mandatory = true, help = "new property name") final String targetName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete){
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/edges/properties/rename/";
			String typeNameParam = "";
			// A null label (option omitted) and the _ALL_ sentinel (option given without a value)
			// both produce no typeName, so the rename applies to all labels.
			if (relationshipLabel != null){
				typeNameParam = ALL.equals(relationshipLabel) ? "" : "&typeName=" + URLEncoder.encode(relationshipLabel, StandardCharsets.UTF_8);
			}
			url += URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?sourceName="+ URLEncoder.encode(sourceName, StandardCharsets.UTF_8) +
					"&targetName="+URLEncoder.encode(targetName, StandardCharsets.UTF_8) +
					typeNameParam;
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage=  "Property rename successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}
				else{
					return "Property rename successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e) {
			logger.debug("Exception renaming property", e);
			errLogger.severe("Exception renaming property: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes an entity type; unlike the rename commands, only a single typeName query parameter
	 * follows the model segment.
	 */
	@CliCommand(value = "contextgraph schema delete entityType", help = "delete a model entity type")
	public String deleteEntityType(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "e", "entityType" }, mandatory = true, help = "entity type to be deleted") final String typeName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete) {
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/nodes/types/delete/" +
					URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?typeName=" + URLEncoder.encode(typeName, StandardCharsets.UTF_8);
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage = "Entity type delete successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}
				else{

					return "Entity type delete successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: " + jsonObject.getString(ERROR_RESPONSE);

		} catch (Throwable e) {
			logger.debug("Exception deleting entity type", e);
			errLogger.severe("Exception deleting entity type: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes a relationship label, optionally restricted by source and/or target entity type.
	 */
	@CliCommand(value = "contextgraph schema delete relationshipLabel", help = "delete a model relationship label")
	public String deleteRelationshipLabel(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "r", "relationshipLabel" }, mandatory = true, help = "relationship label to be deleted") final String typeName,
			@CliOption(key = { "s", "sourceEntityType" }, help = "type of the source entity") final String sourceEntityType,
			@CliOption(key = { "t", "targetEntityType" }, help = "type of the target entity") final String targetEntityType,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete) {
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/edges/types/delete/" +
					URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?typeName="+ URLEncoder.encode(typeName, StandardCharsets.UTF_8);
			// Each filter is independent; giving only the target type sends targetEntityType
			// without sourceEntityType.
			if(sourceEntityType !=null)
				url +="&sourceEntityType="+URLEncoder.encode(sourceEntityType, StandardCharsets.UTF_8);
			if(targetEntityType !=null)
				url +="&targetEntityType="+URLEncoder.encode(targetEntityType, StandardCharsets.UTF_8);

			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage ="Relationship label type delete successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}else{
					return "Relationship label type delete successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e){
			logger.debug("Exception deleting relationship label", e);
			errLogger.severe("Exception deleting relationship label: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes a relationship property by name, on one label or on all labels when no label value
	 * is given.
	 */
	@CliCommand(value = "contextgraph schema delete relationshipProperty", help = "delete a relationship property of a model")
	public String deleteRelationshipProperty(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "r", "relationshipLabel" }, specifiedDefaultValue = ALL, help = "target relationship label; all relationship labels if no value specified") final String relationshipLabel,
			@CliOption(key = { "p", "property" }, mandatory = true, help = "property to be deleted") final String propertyName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete){
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/edges/properties/delete/";
			String typeNameParam = "";
			if (relationshipLabel != null){
				typeNameParam = ALL.equals(relationshipLabel) ? "" : "&typeName=" + URLEncoder.encode(relationshipLabel, StandardCharsets.UTF_8);
			}
			// propertyName is the first query parameter here, so the "&typeName" suffix must still
			// come after it.
			url += URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?propertyName="+ URLEncoder.encode(propertyName, StandardCharsets.UTF_8) +
					typeNameParam;
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage= "Property delete successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}else{
					return "Property delete successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e) {
			logger.debug("Exception deleting property", e);
			errLogger.severe("Exception deleting property: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes an entity property by name, on one entity type or on all of them, following the same
	 * typeName rule as the other property commands.
	 */
	@CliCommand(value = "contextgraph schema delete entityProperty", help = "delete an entity property of a model")
	public String deleteEntityProperty(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "e", "entityType" }, specifiedDefaultValue = ALL, help = "target entity type; all entity types if no value specified") final String entityType,
			@CliOption(key = { "p", "property" }, mandatory = true, help = "property to be deleted") final String propertyName,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete){
		try {
			RESTConnection connection = context.getConnection();
			String url = CONTEXTGRAPH_SERVICE_URL + "/nodes/properties/delete/";
			String typeNameParam="";
			if (entityType != null){
				typeNameParam = ALL.equals(entityType) ? "" : "&typeName=" + URLEncoder.encode(entityType, StandardCharsets.UTF_8);
			}
			url += URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?propertyName="+ URLEncoder.encode(propertyName, StandardCharsets.UTF_8) +
					typeNameParam;
			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)){
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage= "Property delete successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}else{
					return "Property delete successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
		}catch (Throwable e) {
			logger.debug("Exception deleting property", e);
			errLogger.severe("Exception deleting property: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Changes the index type of a property, sending the chosen type to the server as a numeric
	 * code; the request goes only to the node index path.
	 */
	@CliCommand(value = "contextgraph schema modify indexType", help = "change a model property index type")
	public String modifyPropertyIndex(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "model") final String model,
			@CliOption(key = { "p", "property" }, mandatory = true, help = "property to be indexed") final String propertyName,
			@CliOption(key = { "i", "index" }, mandatory = true, help = "new index type; valid values are NONE, EXACT, or CASE_INSENSITIVE ") final String type,
			@CliOption(key = { "w", "waitForComplete" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode")
			final String waitForComplete){
		try {
			// Zero marks an unrecognised value. The switch lowercases the input first, so "Exact"
			// becomes "exact" and maps to 2, "NONE" maps to 1 and "case_insensitive" maps to 3.
			int indexType = 0;
			switch(type.toLowerCase()) {
				case "none" : indexType = 1;
					break;
				case "exact" : indexType = 2;
					break;
				case "case_insensitive" : indexType = 3;
					break;
				default:
					break;
			}
			// The check runs before any connection is made. The exception is caught by the handler
			// below, so its message reaches the severe log and the command returns null instead of
			// that text.
			if (indexType == 0 )
				throw new IllegalArgumentException("Invalid index type specified. Valid options are NONE, EXACT, or CASE_INSENSITIVE");

			RESTConnection connection = context.getConnection();
			// The index type is sent as its integer code, e.g. EXACT becomes "&indexType=2".
			String url = CONTEXTGRAPH_SERVICE_URL + "/nodes/indexes/modify/" +
					URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") +
					"?propertyName=" + URLEncoder.encode(propertyName, StandardCharsets.UTF_8) +
					"&indexType=" + indexType;

			String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if(jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				if("true".equalsIgnoreCase(waitForComplete)) {
					String callSpecificMessage ="Index change successfully submitted. Status=";
					return getResponseStringForWait(callSpecificMessage, jsonObject);
				}
				else{
					return "Index change successfully submitted. \nStatus can be checked using 'contextgraph job status --id "+jsonObject.get(RESULT_RESPONSE)+"'.";
				}
			}
			return  "Error: "+ jsonObject.getString(ERROR_RESPONSE);

		}catch (Throwable e) {
			logger.debug("Exception modifying index type", e);
			errLogger.severe("Exception modifying index type: " + e.getMessage());
		}
		return null;
	}


	/* Polls the job status until the background job is neither running nor pending.
	   Called when waitForComplete = true (default false).
	 */
	private String getResponseStringForWait(String callSpecificMessage, JSONObject jsonObject) {
		// Gets a fresh connection from the shared context instead of receiving the caller's
		// connection.
		RESTConnection connection = context.getConnection();
		String result;
		try {
			// Loops until a terminal status is seen or an exception ends polling; no timeout or
			// retry limit applies.
			while(true) {
				// The job id is taken from the submit reply's "result" value via toString, so
				// numeric and string ids both work.
				result = connection.get(CONTEXTGRAPH_JOB_STATUS_SERVICE_CALL.concat(jsonObject.get(RESULT_RESPONSE).toString()), MediaType.APPLICATION_JSON_TYPE);
				// The status reply nests its fields under "result"; a reply without that object
				// throws and ends polling with null.
				JSONObject resultResp = new JSONObject(result).getJSONObject(RESULT_RESPONSE);
				// Any status other than RUNNING or PENDING counts as finished, including FAILED
				// and any other value the server reports.
				if (!(resultResp.get("status").equals("RUNNING") || resultResp.get("status").equals("PENDING"))) {
					// The cast throws ClassCastException if "messages" is not a JSON object, which
					// the catch below turns into a null result.
					JSONObject messages = (JSONObject) resultResp.get("messages");
					// The Failed Reason is included only for FAILED jobs. For example, status
					// COMPLETED with Description "done" gives "...Status=COMPLETED
					// Messages={Description= done}.", while FAILED with reason "locked" appends ",
					// Failed Reason= locked".
					String descriptionMessage = String.format(" Messages={Description= %s%s}.", messages.get("Description"),
							(resultResp.get("status").equals("FAILED")) ? ", Failed Reason= " + messages.get("Failed Reason") : "");
					return callSpecificMessage+resultResp.get("status") + descriptionMessage;
				} else {
					// An interrupt during this sleep throws InterruptedException, which the catch
					// below handles like any other failure.
					Thread.sleep(THREAD_SLEEP_FOR_JOB_STATUS);
				}
			}
		} catch (Throwable e) {
			// Any polling failure ends in null, which the calling command returns to the shell as
			// its result.
			logger.debug("Exception getting job status for job: ", e);
			errLogger.severe("Exception getting job status for job: " + e.getMessage());
			return null;
		}
	}


}
