// Stand-in for the context graph server: keeps the models of a JSON file in memory and answers the
// REST calls of the contextgraph commands from them. No authentication.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usage: ContextGraphServer PORT MODELS_FILE. The file holds {"models": {name: model},
 * "logicalModels": {name: model}}, a model being {"entityTypes": [{type, count, properties: [{name,
 * type, indexType, count}]}], "relationshipLabels": [{label, count, connectionCounts: [{fromType or
 * toType, count}], properties: [{name, type, count}]}], "queries": [{name, kind}], "themes": [...]}.
 */
public class ContextGraphServer implements HttpHandler {
	private static final String CONTEXTGRAPH = "/managers/ContextGraphConfiguration";
	private static final String LOGICAL_MODEL_EXPORT = "/managers/metadatainsightsConfiguration/configuration/resource/export/logicalModel/";
	private static final String[] INDEX_TYPES = { null, "NONE", "EXACT", "CASE_INSENSITIVE" };

	private final JSONObject models;
	private final JSONObject logicalModels;
	private final List<JSONObject> jobs = new ArrayList<>();
	private final ExecutorService jobRunner = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "schema-jobs");
		thread.setDaemon(true);
		return thread;
	});

	private ContextGraphServer(JSONObject data) {
		this.models = data.getJSONObject("models");
		this.logicalModels = data.getJSONObject("logicalModels");
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Context graph stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	/** Serves the models of the file on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port, String modelsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ContextGraphServer(new JSONObject(Files.readString(Path.of(modelsFile)))));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query(exchange.getRequestURI().getRawQuery()), body).toString();
			}
		} catch (Exception e) {
			status = 400;
			reply = new JSONObject().put("success", false).put("Error", Objects.toString(e.getMessage(), e.toString())).toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object route(String method, String path, Map<String, String> q, String body) throws IOException {
		String[] m;
		if ((m = match(path, LOGICAL_MODEL_EXPORT + "([^/]+)/false/")) != null) {
			return new JSONObject().put("success", true).put("resource", new JSONObject().put("name", m[0]).put("resourceContent", named(logicalModels, m[0], "Logical model")));
		}
		if (!path.startsWith(CONTEXTGRAPH)) {
			throw new IllegalArgumentException("No such path " + path);
		}
		path = path.substring(CONTEXTGRAPH.length());
		if (path.equals("/streams/graphs")) {
			return new JSONArray(new TreeSet<>(models.keySet()));
		}
		if (path.equals("/streams/graphs/counts")) {
			JSONArray counts = new JSONArray();
			for (String name : new TreeSet<>(models.keySet())) {
				counts.put(new JSONObject().put("graphName", name).put("edgeCount", total(model(name), false)).put("nodeCount", total(model(name), true)));
			}
			return counts;
		}
		if ((m = match(path, "/streams/graphs/exportMetadata/(json|path)/([^/]+)")) != null) {
			String metadata = metadata(model(m[1]), q).toString();
			if (m[0].equals("json")) {
				return ok(metadata);
			}
			Files.writeString(Path.of(q.get("path")), metadata);
			return ok("Model metadata for " + m[1] + " written to " + q.get("path"));
		}
		if ((m = match(path, "/streams/graphs/importMetadata/(json|path)/([^/]+)")) != null) {
			models.put(m[1], new JSONObject(m[0].equals("json") ? body : Files.readString(Path.of(q.get("path")))));
			return ok("Model metadata for " + m[1] + " imported");
		}
		if ((m = match(path, "/streams/graphs/copyMetadata/([^/]+)/([^/]+)")) != null) {
			models.put(m[1], metadata(model(m[0]), q));
			return ok("Model " + m[0] + " copied to " + m[1]);
		}
		if ((m = match(path, "/streams/graphs/clear/([^/]+)")) != null) {
			clear(model(m[0]));
			return ok("Model " + m[0] + " cleared");
		}
		if ((m = match(path, "/streams/graphs/([^/]+)/queries")) != null) {
			JSONArray names = new JSONArray();
			for (Object query : model(m[0]).getJSONArray("queries")) {
				String kind = ((JSONObject) query).getString("kind");
				if (Boolean.parseBoolean(q.get("include" + kind.substring(0, 1).toUpperCase() + kind.substring(1)))) {
					names.put(((JSONObject) query).getString("name"));
				}
			}
			return names;
		}
		if (method.equals("DELETE") && (m = match(path, "/streams/graphs/([^/]+)/queries/([^/]+)")) != null) {
			JSONArray queries = model(m[0]).getJSONArray("queries");
			for (int i = 0; i < queries.length(); i++) {
				if (queries.getJSONObject(i).getString("name").equals(m[1])) {
					queries.remove(i);
					return ok("Query " + m[1] + " deleted from model " + m[0]);
				}
			}
			throw new IllegalArgumentException("Query " + m[1] + " not found in model " + m[0]);
		}
		if (method.equals("DELETE") && (m = match(path, "/streams/graphs/([^/]+)")) != null) {
			model(m[0]);
			models.remove(m[0]);
			return ok("Model " + m[0] + " deleted");
		}
		if ((m = match(path, "/streams/graphs/([^/]+)/counts/(entity|relationship)/(?:([^/]+)/)?property/([^/]+)")) != null) {
			long count = 0;
			boolean found = false;
			for (JSONObject item : items(model(m[0]), m[1].equals("entity"), m[2])) {
				for (Object property : item.getJSONArray("properties")) {
					if (((JSONObject) property).getString("name").equals(m[3])) {
						found = true;
						count += ((JSONObject) property).getLong("count");
					}
				}
			}
			if (!found) {
				throw new IllegalArgumentException("Property " + m[3] + " not found");
			}
			return count;
		}
		if ((m = match(path, "/schema/nodes/list/([^/]+)")) != null) {
			return ok(entityTypes(model(m[0])));
		}
		if ((m = match(path, "/schema/edges/list/([^/]+)")) != null) {
			return ok(labels(model(m[0]), q.get("sourceEntityType"), q.get("targetEntityType")));
		}
		if ((m = match(path, "/schema/nodes/properties/list/([^/]+)")) != null) {
			return ok(properties(model(m[0]), true, q.get("entityType"), Boolean.parseBoolean(q.get("indexedOnly"))));
		}
		if ((m = match(path, "/schema/edges/properties/list/([^/]+)")) != null) {
			return ok(properties(model(m[0]), false, q.get("relationshipLabel"), false));
		}
		if ((m = match(path, "/schema/all/list/([^/]+)")) != null) {
			JSONObject model = model(m[0]);
			return ok(new JSONObject().put("entityCount", total(model, true)).put("relationshipCount", total(model, false))
					.put("entityTypes", entityTypes(model)).put("entityProperties", properties(model, true, null, false))
					.put("relationshipLabels", labels(model, null, null)).put("relationshipProperties", properties(model, false, null, false))
					.put("indexedProperties", properties(model, true, null, true)));
		}
		if ((m = match(path, "/schema/graphs/metadata/logicalModel/import/([^/]+)")) != null) {
			models.put(m[0], new JSONObject(body));
			return ok("Logical model imported into model " + m[0]);
		}
		if ((m = match(path, "/schema/(nodes|edges)/(types|properties|indexes)/(rename|delete|modify)/([^/]+)")) != null) {
			model(m[3]);
			return ok(submit(m, q));
		}
		if ((m = match(path, "/jobs/status/([0-9]+)")) != null) {
			return ok(jobs.get(Integer.parseInt(m[0]) - 1));
		}
		throw new IllegalArgumentException("No such path " + CONTEXTGRAPH + path);
	}

	/** Queues the schema change of a bulk request and returns its job id. */
	private int submit(String[] m, Map<String, String> q) {
		JSONObject job = new JSONObject().put("status", "PENDING")
				.put("messages", new JSONObject().put("Description", m[2] + " " + m[0] + " " + m[1] + " " + subject(m, q) + " in model " + m[3]));
		jobs.add(job);
		jobRunner.execute(() -> {
			synchronized (this) {
				job.put("status", "RUNNING");
				try {
					change(m, q);
					job.put("status", "COMPLETED");
				} catch (RuntimeException e) {
					job.put("status", "FAILED");
					job.getJSONObject("messages").put("Failed Reason", e.getMessage());
				}
			}
		});
		return jobs.size();
	}

	/**
	 * m is {nodes|edges, types|properties|indexes, rename|delete|modify, model}. A type or label
	 * change applies where the label connects the source and target types given; a property
	 * change applies in the one type or label given, else in all of them.
	 */
	private void change(String[] m, Map<String, String> q) {
		JSONObject model = model(m[3]);
		boolean entity = m[0].equals("nodes");
		String key = entity ? "type" : "label";
		String name = subject(m, q);
		boolean found = false;
		if (m[1].equals("types")) {
			JSONArray items = model.getJSONArray(entity ? "entityTypes" : "relationshipLabels");
			for (int i = items.length() - 1; i >= 0; i--) {
				JSONObject item = items.getJSONObject(i);
				if (item.getString(key).equals(name) && connects(item, q.get("sourceEntityType"), q.get("targetEntityType"))) {
					found = true;
					if (m[2].equals("delete")) {
						items.remove(i);
					} else {
						item.put(key, q.get("targetName"));
					}
				}
			}
			if (!found) {
				throw new IllegalArgumentException((entity ? "Entity type " : "Relationship label ") + name + " not found in model " + m[3]);
			}
			if (entity && m[2].equals("rename")) {
				for (JSONObject label : items(model, false, null)) {
					for (Object connection : label.optJSONArray("connectionCounts", new JSONArray())) {
						for (String end : new String[] { "fromType", "toType" }) {
							if (name.equals(((JSONObject) connection).optString(end, null))) {
								((JSONObject) connection).put(end, q.get("targetName"));
							}
						}
					}
				}
			}
			return;
		}
		for (JSONObject item : items(model, entity, q.get("typeName"))) {
			JSONArray properties = item.getJSONArray("properties");
			for (int i = properties.length() - 1; i >= 0; i--) {
				JSONObject property = properties.getJSONObject(i);
				if (property.getString("name").equals(name)) {
					found = true;
					if (m[2].equals("rename")) {
						property.put("name", q.get("targetName"));
					} else if (m[2].equals("delete")) {
						properties.remove(i);
					} else {
						property.put("indexType", INDEX_TYPES[Integer.parseInt(q.get("indexType"))]);
					}
				}
			}
		}
		if (!found) {
			throw new IllegalArgumentException("Property " + name + " not found in model " + m[3]);
		}
	}

	/** The type, label or property that a bulk request changes. */
	private static String subject(String[] m, Map<String, String> q) {
		return q.getOrDefault("sourceName", q.get(m[1].equals("types") ? "typeName" : "propertyName"));
	}

	private JSONObject model(String name) {
		return named(models, name, "Model");
	}

	private static JSONObject named(JSONObject map, String name, String what) {
		if (!map.has(name)) {
			throw new IllegalArgumentException(what + " " + name + " not found");
		}
		return map.getJSONObject(name);
	}

	/** The entity types (or relationship labels) of a model, or only the one named. */
	private static List<JSONObject> items(JSONObject model, boolean entity, String name) {
		List<JSONObject> items = new ArrayList<>();
		for (Object item : model.getJSONArray(entity ? "entityTypes" : "relationshipLabels")) {
			if (name == null || ((JSONObject) item).getString(entity ? "type" : "label").equals(name)) {
				items.add((JSONObject) item);
			}
		}
		if (name != null && items.isEmpty()) {
			throw new IllegalArgumentException((entity ? "Entity type " : "Relationship label ") + name + " not found");
		}
		return items;
	}

	private static long total(JSONObject model, boolean entity) {
		long total = 0;
		for (JSONObject item : items(model, entity, null)) {
			total += item.getLong("count");
		}
		return total;
	}

	private static JSONArray entityTypes(JSONObject model) {
		JSONArray types = new JSONArray();
		for (JSONObject type : items(model, true, null)) {
			types.put(pick(type, "type", "count"));
		}
		return types;
	}

	private static JSONArray labels(JSONObject model, String sourceEntityType, String targetEntityType) {
		JSONArray labels = new JSONArray();
		for (JSONObject label : items(model, false, null)) {
			if (connects(label, sourceEntityType, targetEntityType)) {
				labels.put(pick(label, "label", "count", "connectionCounts"));
			}
		}
		return labels;
	}

	/** Each property name once, the first type (label) holding it giving its type and index. */
	private static JSONArray properties(JSONObject model, boolean entity, String name, boolean indexedOnly) {
		JSONArray properties = new JSONArray();
		Set<String> seen = new HashSet<>();
		for (JSONObject item : items(model, entity, name)) {
			for (Object p : item.getJSONArray("properties")) {
				JSONObject property = (JSONObject) p;
				if ((!indexedOnly || !"NONE".equals(property.optString("indexType", "NONE"))) && seen.add(property.getString("name"))) {
					properties.put(pick(property, "name", "type", "indexType"));
				}
			}
		}
		return properties;
	}

	/** True when the label has a connection from the source type and one to the target type, each if given. */
	private static boolean connects(JSONObject label, String sourceEntityType, String targetEntityType) {
		return hasConnection(label, "fromType", sourceEntityType) && hasConnection(label, "toType", targetEntityType);
	}

	private static boolean hasConnection(JSONObject label, String end, String type) {
		if (type == null) {
			return true;
		}
		for (Object connection : label.optJSONArray("connectionCounts", new JSONArray())) {
			if (type.equals(((JSONObject) connection).optString(end, null))) {
				return true;
			}
		}
		return false;
	}

	/** Zeroes every count of the model, keeping its types, labels and properties. */
	private static void clear(JSONObject model) {
		for (String key : new String[] { "entityTypes", "relationshipLabels" }) {
			for (Object item : model.getJSONArray(key)) {
				((JSONObject) item).put("count", 0);
				for (String part : new String[] { "properties", "connectionCounts" }) {
					for (Object counted : ((JSONObject) item).optJSONArray(part, new JSONArray())) {
						((JSONObject) counted).put("count", 0);
					}
				}
			}
		}
	}

	/** A model's schema without its data, queries and themes kept only where asked. */
	private static JSONObject metadata(JSONObject model, Map<String, String> q) {
		JSONObject metadata = new JSONObject(model.toString());
		clear(metadata);
		for (String part : new String[] { "Queries", "Themes" }) {
			if (!Boolean.parseBoolean(q.get("copy" + part))) {
				metadata.put(part.toLowerCase(), new JSONArray());
			}
		}
		return metadata;
	}

	private static JSONObject pick(JSONObject from, String... keys) {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.putOpt(key, from.opt(key));
		}
		return to;
	}

	private static JSONObject ok(Object result) {
		return new JSONObject().put("success", true).put("result", result);
	}

	private static String[] match(String path, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(path);
		if (!matcher.matches()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i + 1) == null ? null : URLDecoder.decode(matcher.group(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		return groups;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				q.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}
}
