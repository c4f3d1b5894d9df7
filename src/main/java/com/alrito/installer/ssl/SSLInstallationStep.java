/*
 * Contract for an SSL setup step: persist fields in properties and run its work.
 */
package com.alrito.installer.ssl;

import java.util.Properties;

public interface SSLInstallationStep {
    void loadState(Properties properties);

    void saveState(Properties properties);

    default boolean doChecksAndPerformActions() {
        return true;
    }
}
