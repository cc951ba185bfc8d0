/*
 * Factories for APIRequest builders. The plain one carries no parameters, as GetCommunity uses.
 * Each typed builder extends APIRequest.Builder and maps setters to the API's snake_case parameter
 * names. Callers still set path ids and metadata through the inherited methods before build().
 */
package com.talnodex.geekchat.core.api.model.request;

/**
 * Builders for the requests that carry parameters.
 */
public final class RequestBuilder {
    private RequestBuilder() {
    }

    public static APIRequest.Builder getBuilder() {
        return new APIRequest.Builder();
    }

    public static GroupBuilder getGroupBuilder() {
        return new GroupBuilder();
    }

    public static UserBuilder getUserBuilder() {
        return new UserBuilder();
    }

    public static DeviceSettingsBuilder getDeviceSettingsBuilder() {
        return new DeviceSettingsBuilder();
    }

    public static SwagBuilder getSwagBuilder() {
        return new SwagBuilder();
    }

    public static MessageBuilder getMessageBuilder() {
        return new MessageBuilder();
    }

    /**
     * Note that setCreatedBy on GroupBuilder and on MessageBuilder write the same created_by key.
     */
    public static class GroupBuilder extends APIRequest.Builder {
        public void setCreatedBy(String userId) {
            setParam("created_by", userId);
        }

        public void setAltId(String altId) {
            setParam("alt_id", altId);
        }

        public void setName(String name) {
            setParam("name", name);
        }

        public void setContentSummary(String contentSummary) {
            setParam("content_summary", contentSummary);
        }

        public void setContentUrl(String contentUrl) {
            setParam("content_url", contentUrl);
        }
    }

    public static class UserBuilder extends APIRequest.Builder {
        public void setUsername(String username) {
            setParam("username", username);
        }

        public void setPassword(String password) {
            setParam("password", password);
        }

        public void setDeviceId(String deviceId) {
            setParam("device_id", deviceId);
        }

        public void setDeviceType(String deviceType) {
            setParam("device_type", deviceType);
        }
    }

    /**
     * The statuses are ints even though UserManager keeps the switches as booleans, so callers
     * convert them.
     */
    public static class DeviceSettingsBuilder extends APIRequest.Builder {
        public void setNotificationToken(String token) {
            setParam("notification_token", token);
        }

        public void setNotificationStatusDms(int status) {
            setParam("notification_status_dms", status);
        }

        public void setNotificationStatusGroups(int status) {
            setParam("notification_status_groups", status);
        }

        public void setNotificationStatusInteraction(int status) {
            setParam("notification_status_interactions", status);
        }
    }

    public static class SwagBuilder extends APIRequest.Builder {
        public void setQuantity(int quantity) {
            setParam("quantity", quantity);
        }

        public void setExpires(String expires) {
            setParam("expires", expires);
        }

        public void setSwag(String swagId) {
            setParam("swag", swagId);
        }

        public void setStatus(int status) {
            setParam("status", status);
        }

        public void setType(int type) {
            setParam("type", type);
        }
    }

    public static class MessageBuilder extends APIRequest.Builder {
        public void setCreatedBy(String userId) {
            setParam("created_by", userId);
        }

        public void setContent(String content) {
            setParam("content", content);
        }

        /**
         * Stored as a long; on a GET it reaches the query as its decimal text.
         */
        public void setBefore(long date) {
            setParam("before", date);
        }
    }
}
