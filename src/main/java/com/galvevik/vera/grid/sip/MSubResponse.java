/*
 * Jackson-bound response holding a status string and a nested Response, which carries a list of
 * msub strings and a map of named Link entries. Every value arrives through a @JsonProperty
 * constructor. The links map is the only value read through the custom LinksDeserializer, and the
 * only one that setLinks can replace afterwards.
 */
package com.galvevik.vera.grid.sip;

import com.galvevik.vera.grid.mapper.LinksDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

public class MSubResponse {

    private final Response response;
    private final String status;

    public MSubResponse(@JsonProperty("response") Response response, @JsonProperty("status") String status) {
        this.response = response;
        this.status = status;
    }

    public Response getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }

    public static class Response {
        /**
         * Not final, unlike the other fields, so setLinks can swap the map after deserialization.
         */
        private Map<String, Link> links;
        private final List<String> msubs;

        public Response(@JsonProperty("links") @JsonDeserialize(using = LinksDeserializer.class) Map<String, Link> links,
                        @JsonProperty("msubs") List<String> msubs) {
            this.links = links;
            this.msubs = msubs;
        }

        public void setLinks(Map<String, Link> links) {
            this.links = links;
        }

        public Map<String, Link> getLinks() {
            return links;
        }

        public List<String> getMsubs() {
            return msubs;
        }
    }

    /**
     * One link entry whose name, strategy and umc_channel are each bound from the JSON key of the
     * same name.
     */
    public static class Link {

        private final String name;
        private final String strategy;
        private final String umc_channel;


        public Link(@JsonProperty("name") String name,
                    @JsonProperty("strategy") String strategy,
                    @JsonProperty("umc_channel") String umc_channel) {
            this.name = name;
            this.strategy = strategy;
            this.umc_channel = umc_channel;
        }

        public String getName() {
            return name;
        }

        public String getStrategy() {
            return strategy;
        }

        /**
         * Named after the JSON key rather than in camel case; it returns the umc_channel value as
         * stored.
         */
        public String getUmc_channel() {
            return umc_channel;
        }
    }

}
