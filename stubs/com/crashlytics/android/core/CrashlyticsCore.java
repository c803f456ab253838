// Stand-in for Crashlytics' core kit (outside crash-reporting service, not served): holds whether
// reporting is disabled; nothing is reported.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
