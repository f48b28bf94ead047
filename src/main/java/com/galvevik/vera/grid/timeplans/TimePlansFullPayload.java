/*
 * Holds the time plans join reply as plain mutable beans: a map from site id to Site, where each
 * Site carries its name and number, the ActiveTimePlan in force, and lists of TimePlan and
 * TimePlanHoliday entries. Every field is an object type with no initialiser, so each getter
 * returns null until its setter has been called. The nested types are filled through their
 * no-argument constructors and setters. ActiveTimePlan.type is kept as a String, and TimePlanType
 * holds the one known value to compare it with.
 */
package com.galvevik.vera.grid.timeplans;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The time plans join reply: every site of the account, keyed by site id, with its time plans, its
 * holiday plans and the plan active now.
 */
public class TimePlansFullPayload {

    /**
     * The map key and the Site's own siteId field are separate values, so each must be set
     * separately.
     */
    private Map<UUID, Site> sites;

    public Map<UUID, Site> getSites() {
        return sites;
    }

    public void setSites(Map<UUID, Site> sites) {
        this.sites = sites;
    }

    /**
     * Values of ActiveTimePlan.type.
     */
    public enum TimePlanType {
        /**
         * getValue() returns the lower-case string "permanent", while name() returns "PERMANENT".
         * Compare ActiveTimePlan.type against getValue().
         */
        PERMANENT("permanent");

        private final String value;

        TimePlanType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Site {
        private UUID siteId;
        private String name;
        private String number;
        private ActiveTimePlan activeTimePlan;
        /**
         * A null list means it was never set, which is different from an empty list. Readers must
         * handle both cases.
         */
        private List<TimePlan> timePlans;
        private List<TimePlanHoliday> timePlanHolidays;

        public UUID getSiteId() {
            return siteId;
        }

        public void setSiteId(UUID siteId) {
            this.siteId = siteId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public ActiveTimePlan getActiveTimePlan() {
            return activeTimePlan;
        }

        public void setActiveTimePlan(ActiveTimePlan activeTimePlan) {
            this.activeTimePlan = activeTimePlan;
        }

        public List<TimePlan> getTimePlans() {
            return timePlans;
        }

        public void setTimePlans(List<TimePlan> timePlans) {
            this.timePlans = timePlans;
        }

        public List<TimePlanHoliday> getTimePlanHolidays() {
            return timePlanHolidays;
        }

        public void setTimePlanHolidays(List<TimePlanHoliday> timePlanHolidays) {
            this.timePlanHolidays = timePlanHolidays;
        }
    }

    /**
     * The plan in force for a site; type is "permanent" for an override that stays until unset.
     */
    public static class ActiveTimePlan {
        private String name;
        private String description;
        /**
         * Any string can be stored here. A value other than "permanent" matches no TimePlanType
         * constant.
         */
        private String type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class TimePlan {
        private String name;
        private String description;

        /**
         * Leaves both fields null. The two-argument constructor below sets both at once.
         */
        public TimePlan() {
        }

        public TimePlan(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Has the same fields as TimePlan but is a separate type, so a holiday list and a plan list
     * cannot take each other's entries.
     */
    public static class TimePlanHoliday {
        private String name;
        private String description;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
