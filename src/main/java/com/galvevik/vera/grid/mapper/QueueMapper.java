/*
 * Builds the request body for queue properties and turns queue payloads into models: queue
 * details, agent statuses and waiting callers. The details parser expects an object keyed by queue
 * uuid. The agent and caller parsers expect one more level, an object per queue holding an object
 * per entry, and flatten it into a single list in iteration order. Agent and caller fields are
 * read with path, so missing fields become empty strings or zero, while queue details read
 * required fields with get and need them present. Every method is static and stateless.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.queue.CallsCounter;
import com.galvevik.vera.grid.queue.QueueAgentStatus;
import com.galvevik.vera.grid.queue.QueueCaller;
import com.galvevik.vera.grid.queue.QueueDetails;
import com.galvevik.vera.grid.queue.Strategy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public class QueueMapper {

    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String ENDPOINT = "endpoint";


    /**
     * A null argument is written as JSON null under its key.
     */
    public static JsonNode mapQueuePropertiesToJsonNode(String from, String to, String endpoint) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();
        parent.put(FROM, from);
        parent.put(TO, to);
        parent.put(ENDPOINT, endpoint);

        return parent;
    }

    /**
     * Each field of the node is a queue, keyed by its uuid.
     */
    public static List<QueueDetails> parseQueueDetails(JsonNode node) {
        // One QueueDetails is added per field, in the node's field order; the node must not be
        // null, because fields() is called on it first.
        List<QueueDetails> queueDetailsList = new LinkedList<>();

        node.fields().forEachRemaining(stringJsonNodeEntry -> {
            String uuid = stringJsonNodeEntry.getKey();

            JsonNode queueDetailNode = stringJsonNodeEntry.getValue();
            QueueDetails queueDetails = parseQueueDetail(queueDetailNode, uuid);
            queueDetailsList.add(queueDetails);

        });

        return queueDetailsList;
    }

    /**
     * Optional parts stay null or empty when absent: strategy and calls_counter are built only
     * when their objects exist, and agents and all_assigned are read only when they are arrays.
     * The fields status, queue_id, name, extension, open_queue and actual_time are read with get,
     * so each must be present.
     */
    public static QueueDetails parseQueueDetail(JsonNode queueDetailNode, String uuid) {
        Strategy strategy = null;
        JsonNode strategyNode = queueDetailNode.get("strategy");
        if (strategyNode != null) {
            // A present strategy object must carry both name and description.
            strategy = new Strategy(strategyNode.get("name").asText(), strategyNode.get("description").asText());
        }


        List<String> agentsString = new ArrayList<>();
        JsonNode agentsNode = queueDetailNode.get("agents");
        if (agentsNode != null && agentsNode.isArray()) {
            // Each element is taken as text, so a numeric agent id such as 12 becomes "12".
            agentsNode.forEach(agent -> agentsString.add(agent.asText()));
        }

        List<String> allAssignedString = new ArrayList<>();
        JsonNode allAssignedNode = queueDetailNode.get("all_assigned");
        if (allAssignedNode != null && allAssignedNode.isArray()) {
            allAssignedNode.forEach(allAssigned -> allAssignedString.add(allAssigned.asText()));
        }

        CallsCounter callsCounter = null;

        JsonNode callsCounterNode = queueDetailNode.get("calls_counter");
        if (callsCounterNode != null) {
            // Both connected and dropped must be present; asInt turns non-numeric text into 0.
            callsCounter = new CallsCounter(callsCounterNode.get("connected").asInt(), callsCounterNode.get("dropped").asInt());
        }

        // CollectionsKt.toMutableList hands both lists over as new mutable copies.
        return new QueueDetails(uuid,
                queueDetailNode.get("status").asText(),
                queueDetailNode.get("queue_id").asText(),
                queueDetailNode.get("name").asText(),
                strategy,
                callsCounter,
                queueDetailNode.get("extension").asText(),
                CollectionsKt.toMutableList(agentsString),
                queueDetailNode.get("open_queue").asInt(),
                queueDetailNode.get("actual_time").asLong(),
                CollectionsKt.toMutableList(allAssignedString)
        );

    }

    /**
     * Walks a two-level object, ignores both sets of keys and parses only the inner values. For
     * example, {"q1":{"a":{...},"b":{...}},"q2":{...}} yields the a and b statuses first, then
     * those under q2. A null or non-object input gives an empty list, and outer values that are
     * not objects are skipped.
     */
    public static List<QueueAgentStatus> parseQueueAgentsDetails(JsonNode agentsDetails) {
        List<QueueAgentStatus> agentStatuses = new LinkedList<>();

        if (agentsDetails == null || !agentsDetails.isObject()) {
            return agentStatuses;
        }

        Iterator<Map.Entry<String, JsonNode>> outerEntries = agentsDetails.fields();

        while (outerEntries.hasNext()) {
            Map.Entry<String, JsonNode> outerEntry = outerEntries.next();
            JsonNode innerAgentsDetails = outerEntry.getValue();

            if (innerAgentsDetails == null || !innerAgentsDetails.isObject()) {
                continue;
            }

            Iterator<Map.Entry<String, JsonNode>> innerEntries = innerAgentsDetails.fields();

            while (innerEntries.hasNext()) {
                Map.Entry<String, JsonNode> innerEntry = innerEntries.next();
                JsonNode jsonNode = innerEntry.getValue();

                QueueAgentStatus agentStatus = parseQueueAgentStatus(jsonNode);
                agentStatuses.add(agentStatus);
            }
        }

        return agentStatuses;
    }

    private static QueueAgentStatus parseQueueAgentStatus(JsonNode jsonNode) {
        // path never returns null, so a missing field falls back to the empty-string default
        // instead of failing.
        String status = jsonNode.path("status").asText("");
        String agentId = jsonNode.path("agent_id").asText("");
        String queueId = jsonNode.path("queue_id").asText("");

        return new QueueAgentStatus(status, agentId, queueId);
    }

    /**
     * Same two-level walk as the agent parser, but here the outer key is kept, and each caller is
     * tagged with the uuid of the queue it sits under. Missing fields read through path become
     * empty strings or zero.
     */
    public static List<QueueCaller> parseQueueCallers(JsonNode queueCallers) {
        List<QueueCaller> queueCallersList = new LinkedList<>();
        if (queueCallers == null || !queueCallers.isObject()) {
            return queueCallersList;
        }

        queueCallers.fields().forEachRemaining(stringJsonNodeEntry -> {
            String queueUuidKey = stringJsonNodeEntry.getKey();
            JsonNode queueCallersNode = stringJsonNodeEntry.getValue();
            if (queueCallersNode == null || !queueCallersNode.isObject()) {
                // This return only leaves the lambda for the current queue; the remaining queues
                // are still processed.
                return;
            }

            queueCallersNode.fields().forEachRemaining(innerEntry -> {
                JsonNode queueCallerNode = innerEntry.getValue();

                QueueCaller queueCaller = new QueueCaller(
                        queueUuidKey,
                        queueCallerNode.path("call_time").asLong(),
                        queueCallerNode.path("position").asInt(),
                        queueCallerNode.path("display_name").asText(),
                        queueCallerNode.path("account_id").asText(),
                        queueCallerNode.path("queue_id").asText(),
                        queueCallerNode.path("channel_uuid").asText(),
                        queueCallerNode.path("caller_id").asText(),
                        queueCallerNode.path("caller_state").asText(),
                        queueCallerNode.path("actual_time").asLong()
                );

                queueCallersList.add(queueCaller);
            });
        });

        return queueCallersList;
    }

}
