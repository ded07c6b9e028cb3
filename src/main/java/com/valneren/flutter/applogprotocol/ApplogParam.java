/*
 * Carries one event's fields from a caller to an AppLogProtocol implementation. These are a name,
 * JSON parameters, category, label, two numbers, an extra JSON string, an extra map and an
 * ExecutionResult. Instances are made only through newApplogParam(), the Builder setters and
 * build(). The fields are public and not final, so they can still be changed after build.
 */
package com.valneren.flutter.applogprotocol;

import com.valneren.flutter.commonprotocol.ExecutionResult;

import java.util.Map;

import org.json.JSONObject;

public class ApplogParam {
    public String event;
    public JSONObject param;
    public String category;
    public String label;
    public Number value;
    public Number extValue;
    public String extJsonStr;
    /**
     * Raw Map type, so its keys and values are not type-checked at compile time.
     */
    public Map extValues;
    public ExecutionResult result;

    /**
     * Copies each Builder field once, so later Builder calls do not change this instance. The
     * JSONObject and Map are still shared by reference.
     */
    private ApplogParam(Builder builder) {
        event = builder.event;
        param = builder.param;
        category = builder.category;
        label = builder.label;
        value = builder.value;
        extValue = builder.extValue;
        extJsonStr = builder.extJsonStr;
        extValues = builder.extValues;
        result = builder.result;
    }

    public static Builder newApplogParam() {
        return new Builder();
    }

    /**
     * The Builder constructor is private, so newApplogParam is the only way in. Every field is
     * optional and stays null unless its setter is called.
     */
    public static final class Builder {
        private String event;
        private JSONObject param;
        private String category;
        private String label;
        private Number value;
        private Number extValue;
        private String extJsonStr;
        private Map extValues;
        private ExecutionResult result;

        private Builder() {
        }

        /**
         * build does no validation, so an event with no name is still built.
         */
        public ApplogParam build() {
            return new ApplogParam(this);
        }

        public Builder event(String event) {
            this.event = event;
            return this;
        }

        public Builder param(JSONObject param) {
            this.param = param;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder value(Number value) {
            this.value = value;
            return this;
        }

        public Builder extValue(Number extValue) {
            this.extValue = extValue;
            return this;
        }

        public Builder extJsonStr(String extJsonStr) {
            this.extJsonStr = extJsonStr;
            return this;
        }

        public Builder extValues(Map extValues) {
            this.extValues = extValues;
            return this;
        }

        public Builder result(ExecutionResult result) {
            this.result = result;
            return this;
        }
    }
}
