/*
 * Holds in-app message campaign definitions and decides whether a campaign's targeting fits the
 * caller's values. A campaign matches on attributes when each attribute dimension finds its key
 * with an allowed string value. It matches on metrics when each metric dimension finds a numeric
 * or boolean value that passes its comparison. Both checks treat an empty dimension map as
 * matching everything.
 */
package csdk.glumarketing;

import java.util.List;
import java.util.Map;

public  class PinpointIAMCampaigns {
    public class AttributeDimension
    {
        String attributeType;
        List<String> values;

        public String getAttributeType() {
            return attributeType;
        }

        public List<String> getValues() {
            return values;
        }
    }

    public class MetricDimension {
        String comparisonOperator;
        double value;

        public String getComparisonOperator() {
            return comparisonOperator;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing PinpointIAMCampaigns;
     * its fields are package-private and read through the getters.
     */
    public class PinpointIAMCampaign {
        String campaignId;
        int dailyCap;
        int totalCap;
        int sessionCap;
        String treatmentId;
        int priority;
        String type;
        String eventName;
        String contentHash;
        String contentUrl;
        Map<String, AttributeDimension> attributes;
        Map<String, MetricDimension> metrics;
        long kickoffTime;
        int frequencyPeriod;

        public String getCampaignId() {
            return campaignId;
        }

        public int getDailyCap() {
            return dailyCap;
        }

        public int getTotalCap() {
            return totalCap;
        }

        public int getSessionCap() {
            return sessionCap;
        }

        public String getTreatmentId() {
            return treatmentId;
        }

        public int getPriority() {
            return priority;
        }

        public String getType() {
            return type;
        }

        public String getEventName() {
            return eventName;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public Map<String, AttributeDimension> getAttributes() {
            return attributes;
        }

        public Map<String, MetricDimension> getMetrics() {
            return metrics;
        }

        public String getContentHash() {
            return contentHash;
        }

        public int getFrequencyPeriod() {
            return frequencyPeriod;
        }

        public long getKickoffTime() {
            return kickoffTime;
        }

        /**
         * Every dimension must pass, and the first missing key, non-string value or value outside
         * the dimension's list returns false. Example: a dimension country with values US and CA
         * accepts a map holding country as CA, and rejects one holding it as the number 5.
         */
        public boolean matchesAttributes(Map<String, Object>campaignAttributes) {

            if ( attributes.isEmpty())
                return true;

            // This is reached only when the campaign has dimensions, so an absent or empty map
            // cannot satisfy it.
            if ( campaignAttributes == null || campaignAttributes.isEmpty() )
                return false;

            for( Map.Entry<String, AttributeDimension> entry : attributes.entrySet()) {
                if ( !campaignAttributes.containsKey(entry.getKey())) {
                    return false;
                }
                Object value = campaignAttributes.get(entry.getKey());
                if ( !(value instanceof String) )
                    return false;

                if ( !entry.getValue().getValues().contains((String)value))
                    return false;
            }

            return true;
        }

        public boolean matchesMetrics(Map<String, Object> campaignMetrics) {

            if ( metrics.isEmpty())
                return true;

            if ( campaignMetrics == null || campaignMetrics.isEmpty() )
                return false;

            for( Map.Entry<String, PinpointIAMCampaigns.MetricDimension> entry : metrics.entrySet()) {
                if ( !campaignMetrics.containsKey(entry.getKey())) {
                    return false;
                }
                Object value = campaignMetrics.get(entry.getKey());

                // Values are compared as doubles: a Long is widened, a Boolean becomes 1.0 or 0.0,
                // and any other type, Integer included, fails the match.
                Double doubleValue;
                if ( value instanceof Double)
                    doubleValue = (Double)value;
                else if ( value instanceof Long)
                    doubleValue = Double.valueOf((Long)value);
                else if ( value instanceof Boolean)
                    doubleValue = ((Boolean)value).booleanValue() ? 1.0 : 0.0;
                else
                    return false;

                if ( !evaluateMetric(entry.getValue(), doubleValue) )
                    return false;
            }

            return true;
        }

        /**
         * The dimension's value is the threshold on the left of each test, so GREATER_THAN passes
         * when the metric exceeds it: threshold 3 with metric 5 gives 3 < 5, which is true. EQUAL
         * uses exact double equality, and an unknown operator never matches.
         */
        private boolean evaluateMetric( MetricDimension dimension, Double metricValue) {
            String op = dimension.getComparisonOperator();
            Double value = dimension.getValue();

            switch (op) {
                case "EQUAL":
                    return value.doubleValue() == metricValue.doubleValue();
                case "GREATER_THAN":
                    return value < metricValue;
                case "LESS_THAN":
                    return value > metricValue;
                case "LESS_THAN_OR_EQUAL":
                    return value >= metricValue;
                case "GREATER_THAN_OR_EQUAL":
                    return value <= metricValue;
                default:
                    return false;
            }
        }
    }
    /**
     * No code in this class assigns it, and getCampaigns returns the list itself, not a copy.
     */
    List<PinpointIAMCampaign> campaigns;

    public List<PinpointIAMCampaign> getCampaigns() {
        return campaigns;
    }
}
