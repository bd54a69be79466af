// Stand-in for Firebase App Indexing's Action (Google's app indexing service): a user action on a named page.
package com.google.firebase.appindexing;

public class Action {
    public final String type, name, url, webUrl;

    private Action(Builder builder) {
        type = builder.type;
        name = builder.name;
        url = builder.url;
        webUrl = builder.webUrl;
    }

    @Override
    public String toString() {
        return type + " " + name + " " + url + " " + webUrl;
    }

    public static class Builder {
        public static final String VIEW_ACTION = "ViewAction";
        private final String type;
        private String name, url, webUrl;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(String name, String url, String webUrl) {
            this.name = name;
            this.url = url;
            this.webUrl = webUrl;
            return this;
        }

        /**
         * This builds even without setObject, leaving name, url and webUrl null, while the
         * library's build throws in that case.
         */
        public Action build() {
            return new Action(this);
        }
    }
}
